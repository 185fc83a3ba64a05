/*
 * Runs an animated welcome sequence on the activity_welcome layout, then opens MainActivity and
 * closes itself. onCreate binds the views, lays out the dashed road and starts staggered entrances
 * for the logo and text plus looping glow and particle effects. It starts the car last, once
 * screenWidth is known. The end listener on carDrive is the one place carFinished becomes true,
 * and it then calls goToMainActivity, which launches MainActivity once thanks to navigated. A
 * drive that ends while the screen is stopped is completed by onResume when the user comes back.
 */
package com.evtevex.trainer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Lifecycle;

public class WelcomeActivity extends AppCompatActivity {

    private ImageView carImage;
    private View headlightBeam;
    /**
     * Width in pixels taken in onCreate. startCarAnimation uses it to place the car's end point
     * off the right edge.
     */
    private int screenWidth;
    /**
     * Flips to true just before MainActivity is launched. Every later goToMainActivity call then
     * stops at its first check.
     */
    private boolean navigated = false;
    /** Set when the drive ends, so that a screen that was away then opens MainActivity on return. */
    private boolean carFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout has to be in place before the view lookups and generateRoadDashes run.
        setContentView(R.layout.activity_welcome);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;

        carImage = findViewById(R.id.carImage);
        headlightBeam = findViewById(R.id.headlightBeam);
        CardView logoCard = findViewById(R.id.logoCard);
        View goldGlow = findViewById(R.id.goldGlow);
        View welcomeTitle = findViewById(R.id.welcomeTitle);
        View goldDivider = findViewById(R.id.goldDivider);
        View welcomeSubtitle = findViewById(R.id.welcomeSubtitle);
        View welcomeTagline = findViewById(R.id.welcomeTagline);
        View featurePills = findViewById(R.id.featurePills);
        View bottomInfo = findViewById(R.id.bottomInfo);
        View p1 = findViewById(R.id.particle1);
        View p2 = findViewById(R.id.particle2);
        View p3 = findViewById(R.id.particle3);
        View p4 = findViewById(R.id.particle4);
        View p5 = findViewById(R.id.particle5);

        // Generate road dashes dynamically
        generateRoadDashes();

        // Gold Glow pulse
        ObjectAnimator glowFade = ObjectAnimator.ofFloat(goldGlow, "alpha", 0f, 0.5f);
        // The glow reaches half opacity in 800 ms. Its X and Y scales then breathe between 1 and
        // 1.1 every 2 seconds forever, matched because their durations are equal.
        glowFade.setDuration(800);
        glowFade.setStartDelay(100);
        ObjectAnimator glowPulse = ObjectAnimator.ofFloat(goldGlow, "scaleX", 1f, 1.1f, 1f);
        glowPulse.setDuration(2000);
        glowPulse.setRepeatCount(ObjectAnimator.INFINITE);
        ObjectAnimator glowPulseY = ObjectAnimator.ofFloat(goldGlow, "scaleY", 1f, 1.1f, 1f);
        glowPulseY.setDuration(2000);
        glowPulseY.setRepeatCount(ObjectAnimator.INFINITE);

        // Logo card fade in
        AnimatorSet logoAnim = new AnimatorSet();
        logoAnim.playTogether(
            ObjectAnimator.ofFloat(logoCard, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(logoCard, "translationY", dpToPx(30), 0)
        );
        // The logo slides up 30 dp while it becomes opaque over 500 ms, starting at 100 ms. The
        // 1.5 factor gives a curve of 1 - (1 - t)^3.
        logoAnim.setDuration(500);
        logoAnim.setStartDelay(100);
        logoAnim.setInterpolator(new DecelerateInterpolator(1.5f));

        // Title fade in
        AnimatorSet titleAnim = new AnimatorSet();
        titleAnim.playTogether(
            ObjectAnimator.ofFloat(welcomeTitle, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(welcomeTitle, "translationY", dpToPx(20), 0)
        );
        // The title follows 200 ms after the logo and rises 20 dp.
        titleAnim.setDuration(400);
        titleAnim.setStartDelay(300);
        titleAnim.setInterpolator(new DecelerateInterpolator());

        // Divider grows
        AnimatorSet dividerAnim = new AnimatorSet();
        dividerAnim.playTogether(
            ObjectAnimator.ofFloat(goldDivider, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(goldDivider, "scaleX", 0f, 1f)
        );
        dividerAnim.setDuration(400);
        // The divider starts at 500 ms and widens from scale 0 to 1 as it appears.
        dividerAnim.setStartDelay(500);

        // Subtitle + tagline fade in
        AnimatorSet subtitleAnim = new AnimatorSet();
        subtitleAnim.playTogether(
            ObjectAnimator.ofFloat(welcomeSubtitle, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(welcomeSubtitle, "translationY", dpToPx(15), 0),
            ObjectAnimator.ofFloat(welcomeTagline, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(welcomeTagline, "translationY", dpToPx(15), 0)
        );
        // The subtitle and tagline enter together at 650 ms, each lifting 15 dp.
        subtitleAnim.setDuration(400);
        subtitleAnim.setStartDelay(650);
        subtitleAnim.setInterpolator(new DecelerateInterpolator());

        // Feature pills fade in
        ObjectAnimator pillsFade = ObjectAnimator.ofFloat(featurePills, "alpha", 0f, 1f);
        pillsFade.setDuration(400);
        // The pills at 850 ms and the bottom info at 900 ms are the last entrances, both done by
        // 1300 ms.
        pillsFade.setStartDelay(850);

        // Bottom info fade in
        ObjectAnimator bottomFade = ObjectAnimator.ofFloat(bottomInfo, "alpha", 0f, 1f);
        bottomFade.setDuration(400);
        bottomFade.setStartDelay(900);

        // Floating particles
        animateParticle(p1, 200, 1800);
        // Different delays and loop lengths per particle, from 1800 to 2400 ms, keep their cycles
        // from lining up.
        animateParticle(p2, 500, 2200);
        animateParticle(p3, 800, 2000);
        animateParticle(p4, 1100, 2400);
        animateParticle(p5, 400, 1900);

        // Start text/effect animations
        glowFade.start();
        // Each animator's delay is measured from its own start call here.
        glowPulse.start();
        glowPulseY.start();
        logoAnim.start();
        titleAnim.start();
        dividerAnim.start();
        subtitleAnim.start();
        pillsFade.start();
        bottomFade.start();

        // Car driving animation
        startCarAnimation();
    }

    private void startCarAnimation() {
        // The car travels from 120 dp left of its layout spot to 50 dp beyond the screen width. A
        // 1440 px screen at density 4 gives -480 px to 1640 px.
        float startX = dpToPx(-120);
        float endX = screenWidth + dpToPx(50);

        ObjectAnimator carDrive = ObjectAnimator.ofFloat(carImage, "translationX", startX, endX);
        carDrive.setDuration(2200);
        carDrive.setStartDelay(400);
        // The 0.8 factor gives position t^1.6, so the car speeds up across 2200 ms and arrives at
        // about 2600 ms.
        carDrive.setInterpolator(new AccelerateInterpolator(0.8f));

        // Only the car's own end leads away from this screen; the beam and bounce have no
        // listener.
        carDrive.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                carFinished = true;
                goToMainActivity();
            }
        });

        // The beam is offset 90 dp from the car at both ends and timed identically, so the gap
        // between them never changes.
        ObjectAnimator beamDrive = ObjectAnimator.ofFloat(headlightBeam, "translationX", startX + dpToPx(90), endX + dpToPx(90));
        beamDrive.setDuration(2200);
        beamDrive.setStartDelay(400);
        beamDrive.setInterpolator(new AccelerateInterpolator(0.8f));

        // The beam fades in over the first third of the drive, holds 0.5 through the middle third
        // and fades out in the last.
        ObjectAnimator beamAlpha = ObjectAnimator.ofFloat(headlightBeam, "alpha", 0f, 0.5f, 0.5f, 0f);
        beamAlpha.setDuration(2200);
        beamAlpha.setStartDelay(400);

        // The bounce is in plain pixels and plays seven times at 350 ms, 2450 ms total, ending at
        // 2850 ms.
        ObjectAnimator carBounce = ObjectAnimator.ofFloat(carImage, "translationY", 0, -2, 0, -1.5f, 0);
        carBounce.setDuration(350);
        carBounce.setRepeatCount(6);
        carBounce.setStartDelay(400);

        AnimatorSet carSet = new AnimatorSet();
        // The set gives no shared duration, so each child animator keeps the timing set above.
        carSet.playTogether(carDrive, beamDrive, beamAlpha, carBounce);
        carSet.start();
    }

    private void goToMainActivity() {
        // Not after the user has left or a recreation replaced this screen; a return goes on in onResume
        if (navigated || isFinishing()
                || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
        // Marking navigated before launching makes a second call, from onResume or another end
        // event, do nothing.
        navigated = true;

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Called right after startActivity so the switch uses the platform fade-in and fade-out.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing drops this screen from the back stack, so MainActivity's Back does not return
        // here.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This has no effect until the drive has ended, since carFinished starts false.
        if (carFinished) goToMainActivity();
    }

    private void animateParticle(View particle, long startDelay, long duration) {
        // The alpha goes 0, 0.5, 0 across each loop while the particle climbs 80 dp. It is hidden
        // at both ends, so the reset to the bottom is not visible.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(particle, "alpha", 0f, 0.5f, 0f);
        fadeIn.setDuration(duration);
        // The start delay runs once; after it the loops repeat without a pause.
        fadeIn.setStartDelay(startDelay);
        fadeIn.setRepeatCount(ObjectAnimator.INFINITE);
        ObjectAnimator floatUp = ObjectAnimator.ofFloat(particle, "translationY", 0, dpToPx(-80));
        floatUp.setDuration(duration);
        floatUp.setStartDelay(startDelay);
        floatUp.setRepeatCount(ObjectAnimator.INFINITE);
        // The climb is linear, and the fade uses the default ease-in-out curve.
        floatUp.setInterpolator(new LinearInterpolator());
        fadeIn.start();
        floatUp.start();
    }

    private void generateRoadDashes() {
        LinearLayout dashContainer = findViewById(R.id.roadDashes);
        // With 14 dashes of 28 dp and 24 dp gaps between them the strip totals 704 dp.
        int dashCount = 14;
        for (int i = 0; i < dashCount; i++) {
            View dash = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(28), dpToPx(3));
            dash.setLayoutParams(params);
            dash.setBackgroundColor(0x30475569);
            dashContainer.addView(dash);

            // The check skips the gap after the 14th dash, so 13 gaps are added.
            if (i < dashCount - 1) {
                Space space = new Space(this);
                LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(3));
                space.setLayoutParams(spaceParams);
                dashContainer.addView(space);
            }
        }
    }

    private int dpToPx(int dp) {
        // The cast drops the fraction: 3 dp at density 2.625 is 7.875 and becomes 7 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    private float dpToPx(float dp) {
        // This version returns the exact scaled value with no truncation.
        return dp * getResources().getDisplayMetrics().density;
    }
}
