/*
 * Hosts the trainer web portal in a full-screen WebView behind an animated splash overlay, and
 * lets the portal's JavaScript schedule class reminders on the device. onCreate configures the
 * WebView, loads the login page (or an inline offline page) and starts the splash animations in
 * parallel. The overlay fades out only after both the first page finish and the car animation end
 * have set their flags, so tryRemoveOverlay is called from both paths. File uploads pass a pending
 * callback from onShowFileChooser to onActivityResult under request code 100. The page calls
 * syncSlots through the "Android" bridge, which sets one alarm per student per day aimed at
 * NotificationReceiver.
 */
package com.evtevex.trainer;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single activity whose state is shared between its WebView callbacks, its animator listeners and
 * the pull-to-refresh handlers, all of which run on the main thread.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Start page, loaded at launch and on refresh whenever there is no portal page to reload; it
     * contains "login.php", so the scroll listener keeps pull-to-refresh off while it is shown.
     */
    private static final String BASE_URL = "https://trainer-portal.example/trainer/login.php";
    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * At most one pending file-chooser callback; it is set in onShowFileChooser and cleared after
     * onActivityResult delivers a result.
     */
    private ValueCallback<Uri[]> mUploadMessage;

    // Splash overlay
    private View splashOverlay;
    /**
     * Set before the fade starts, so a later onPageFinished (any navigation, including the offline
     * page) cannot start a second fade.
     */
    private boolean overlayRemoved = false;
    /**
     * Set by every page finish, including the data: offline page, so the splash also leaves when
     * there is no network.
     */
    private boolean pageLoaded = false;
    /**
     * Set only by the end listener of the car drive animator, about 2.6 s after the splash starts.
     */
    private boolean carFinished = false;
    /**
     * Read once, when the car's end position is computed in startSplashAnimations.
     */
    private int screenWidth;

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Get screen width
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;

        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progressBar);
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        splashOverlay = findViewById(R.id.splashOverlay);

        // WebView Settings
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on both for the portal itself and for the "Android" bridge registered
        // below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(false);

        // Match WebView and window background to the page
        webView.setBackgroundColor(Color.parseColor("#f8fafc"));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#f8fafc")));

        // Hardware layer for the WebView
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        // Cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView only.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // JavaScript interface for slot reminder scheduling
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        // WebViewClient — page events & external links
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Hidden at start and again at finish; onProgressChanged only updates the bar's
                // value and never changes its visibility.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                pageLoaded = true;
                // Writes the session cookies to persistent storage after each page, so a login
                // survives the app being killed.
                CookieManager.getInstance().flush();
                tryRemoveOverlay();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                    SslError error) {
                // Any certificate error stops that load; the page is not shown.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Hosts that match stay inside the WebView (return false). String.matches must
                // match the whole host, so "app.driving-school.example" stays in, while
                // "driving-school.example.org" goes to an external app.
                String url = request.getUrl().toString();
                // A URL without a host, such as a mailto: or tel: link, gives the string "null",
                // matches no pattern and is handed to the system.
                String host = String.valueOf(request.getUrl().getHost());
                if (host.matches("(.+\\.)?driving-school\\.example") ||
                        host.matches("(.+\\.)?trainer-portal\\.example") ||
                        host.equals("localhost") ||
                        host.equals("127.0.0.1") ||
                        host.matches("192\\.168\\.\\d+\\.\\d+") ||
                        host.matches("10\\.\\d+\\.\\d+\\.\\d+")) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app opens this link; the current page stays
                }
                // True tells the WebView not to load the URL itself, even when no app could open
                // it.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // A failed load replaces whatever was showing with the inline offline page.
                showNoConnectionPage();
            }
        });

        // WebChromeClient — progress bar + file upload
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100 and is written straight into the bar.
                progressBar.setProgress(newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // A chooser that is still open gets null first, so the WebView is not left waiting
                // on a callback that would otherwise be dropped.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    // Request code 100 must match the check in onActivityResult, or the callback
                    // is never answered.
                    startActivityForResult(intent, 100);
                } catch (Exception e) {
                    // Returning false tells the WebView that no chooser opened, so the callback is
                    // cleared here and not answered again.
                    mUploadMessage = null;
                    return false;
                }
                return true;
            }
        });

        // Pull-to-refresh
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.primary, null));
        // Offline, the spinner is stopped at once and the offline page is shown again.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (isConnected()) {
                // Reload only the portal: the offline page is a data: URL, and before a load there is none
                String currentUrl = webView.getUrl();
                // Reloading the data: offline page would only redraw it, so the portal start page
                // is loaded in its place.
                if (currentUrl == null || currentUrl.startsWith("data:")) {
                    webView.loadUrl(BASE_URL);
                } else {
                    webView.reload();
                }
            } else {
                swipeRefreshLayout.setRefreshing(false);
                showNoConnectionPage();
            }
        });

        // Enable pull-to-refresh ONLY at top of WebView
        webView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            String currentUrl = webView.getUrl();
            if (currentUrl != null && currentUrl.contains("login.php")) {
                swipeRefreshLayout.setEnabled(false);
            } else if (webView.getScrollY() == 0) {
                swipeRefreshLayout.setEnabled(true);
            } else {
                swipeRefreshLayout.setEnabled(false);
            }
        });

        // Start disabled (splash screen is showing)
        swipeRefreshLayout.setEnabled(false);

        // Check connection
        if (isConnected()) {
            // Loading starts before the animations, so the page and the splash proceed together
            // and either may finish first.
            webView.loadUrl(BASE_URL);
        } else {
            showNoConnectionPage();
        }

        // Request notification permission (Android 13+)
        requestNotificationPermission();

        // Start animations
        startSplashAnimations();
    }

    // === SPLASH SCREEN ANIMATIONS ===

    private void startSplashAnimations() {
        CardView logoCard = findViewById(R.id.logoCard);
        View goldGlow = findViewById(R.id.goldGlow);
        View welcomeTitle = findViewById(R.id.welcomeTitle);
        View goldDivider = findViewById(R.id.goldDivider);
        View welcomeSubtitle = findViewById(R.id.welcomeSubtitle);
        View welcomeTagline = findViewById(R.id.welcomeTagline);
        View featurePills = findViewById(R.id.featurePills);
        View bottomInfo = findViewById(R.id.bottomInfo);
        ImageView carImage = findViewById(R.id.carImage);
        View headlightBeam = findViewById(R.id.headlightBeam);

        // Particles
        View p1 = findViewById(R.id.particle1);
        View p2 = findViewById(R.id.particle2);
        View p3 = findViewById(R.id.particle3);
        View p4 = findViewById(R.id.particle4);
        View p5 = findViewById(R.id.particle5);

        // Generate road dashes
        generateRoadDashes();

        // Gold Glow — fade in + pulse
        ObjectAnimator glowFade = ObjectAnimator.ofFloat(goldGlow, "alpha", 0f, 0.5f);
        glowFade.setDuration(800);
        glowFade.setStartDelay(100);

        // Pulses 1 → 1.1 → 1 every 2 s with no end; X and Y use separate animators with equal
        // durations, so the glow grows evenly.
        ObjectAnimator glowPulse = ObjectAnimator.ofFloat(goldGlow, "scaleX", 1f, 1.1f, 1f);
        glowPulse.setDuration(2000);
        glowPulse.setRepeatCount(ValueAnimator.INFINITE);

        ObjectAnimator glowPulseY = ObjectAnimator.ofFloat(goldGlow, "scaleY", 1f, 1.1f, 1f);
        glowPulseY.setDuration(2000);
        glowPulseY.setRepeatCount(ValueAnimator.INFINITE);

        // Logo Card — slide in from bottom
        AnimatorSet logoAnim = new AnimatorSet();
        // The logo rises 30 dp while it fades in; at density 2.0 that is 60 px down to 0 over 500
        // ms.
        logoAnim.playTogether(
                ObjectAnimator.ofFloat(logoCard, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(logoCard, "translationY", dpToPx(30), 0f)
        );
        logoAnim.setDuration(500);
        logoAnim.setStartDelay(100);
        logoAnim.setInterpolator(new DecelerateInterpolator(1.5f));

        // Title — slide up fade
        AnimatorSet titleAnim = new AnimatorSet();
        titleAnim.playTogether(
                ObjectAnimator.ofFloat(welcomeTitle, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(welcomeTitle, "translationY", dpToPx(20), 0f)
        );
        titleAnim.setDuration(400);
        titleAnim.setStartDelay(300);
        titleAnim.setInterpolator(new DecelerateInterpolator());

        // Gold Divider — scale in
        AnimatorSet dividerAnim = new AnimatorSet();
        // scaleX from 0 makes the divider grow outward from its pivot point.
        dividerAnim.playTogether(
                ObjectAnimator.ofFloat(goldDivider, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(goldDivider, "scaleX", 0f, 1f)
        );
        dividerAnim.setDuration(400);
        dividerAnim.setStartDelay(500);

        // Subtitle + Tagline
        AnimatorSet subtitleAnim = new AnimatorSet();
        subtitleAnim.playTogether(
                ObjectAnimator.ofFloat(welcomeSubtitle, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(welcomeSubtitle, "translationY", dpToPx(15), 0f),
                ObjectAnimator.ofFloat(welcomeTagline, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(welcomeTagline, "translationY", dpToPx(15), 0f)
        );
        subtitleAnim.setDuration(400);
        subtitleAnim.setStartDelay(650);
        subtitleAnim.setInterpolator(new DecelerateInterpolator());

        // Feature Pills
        ObjectAnimator pillsFade = ObjectAnimator.ofFloat(featurePills, "alpha", 0f, 1f);
        pillsFade.setDuration(400);
        pillsFade.setStartDelay(850);

        // Bottom info
        ObjectAnimator bottomFade = ObjectAnimator.ofFloat(bottomInfo, "alpha", 0f, 1f);
        bottomFade.setDuration(400);
        bottomFade.setStartDelay(900);

        // Particles — float up and fade
        animateParticle(p1, 200, 1800);
        animateParticle(p2, 500, 2200);
        animateParticle(p3, 800, 2000);
        animateParticle(p4, 1100, 2400);
        animateParticle(p5, 400, 1900);

        // Start all parallel animations
        glowFade.start();
        glowPulse.start();
        glowPulseY.start();
        logoAnim.start();
        titleAnim.start();
        dividerAnim.start();
        subtitleAnim.start();
        pillsFade.start();
        bottomFade.start();

        // === CAR DRIVING ANIMATION ===
        float carStartX = dpToPx(-120);
        // On a 1080 px screen at density 2.75, 50 dp truncates to 137, giving an end of 1217 px,
        // past the right edge.
        float carEndX = screenWidth + dpToPx(50);

        // Main car translation
        ObjectAnimator carDrive = ObjectAnimator.ofFloat(carImage, "translationX",
                carStartX, carEndX);
        carDrive.setDuration(2200);
        carDrive.setStartDelay(400);
        // A factor of 0.8 makes the car start slowly and speed up toward the right edge.
        carDrive.setInterpolator(new AccelerateInterpolator(0.8f));
        // The only place carFinished is set; whichever of this and onPageFinished comes second
        // removes the overlay.
        carDrive.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                carFinished = true;
                tryRemoveOverlay();
            }
        });

        // Headlight beam — follows car
        ObjectAnimator beamDrive = ObjectAnimator.ofFloat(headlightBeam, "translationX",
                carStartX + dpToPx(90), carEndX + dpToPx(90));
        beamDrive.setDuration(2200);
        beamDrive.setStartDelay(400);
        beamDrive.setInterpolator(new AccelerateInterpolator(0.8f));

        // Beam visibility — fade in, full glow, then fade with car
        ObjectAnimator beamAlpha = ObjectAnimator.ofFloat(headlightBeam, "alpha",
                0f, 0.5f, 0.5f, 0f);
        beamAlpha.setDuration(2200);
        beamAlpha.setStartDelay(400);

        // Slight bounce while driving
        ObjectAnimator carBounce = ObjectAnimator.ofFloat(carImage, "translationY",
                0f, -2f, 0f, -1.5f, 0f);
        carBounce.setDuration(350);
        // Six repeats mean seven runs of 350 ms, 2450 ms in all, so the bounce ends slightly after
        // the 2200 ms drive.
        carBounce.setRepeatCount(6);
        carBounce.setStartDelay(400);

        AnimatorSet carSet = new AnimatorSet();
        // Each child keeps its own 400 ms start delay inside the set.
        carSet.playTogether(carDrive, beamDrive, beamAlpha, carBounce);
        carSet.start();
    }

    /**
     * Fades the overlay only once, after both the page and the car animation are done; a call with
     * either flag still false does nothing.
     */
    private void tryRemoveOverlay() {
        if (carFinished && pageLoaded && !overlayRemoved) {
            overlayRemoved = true;
            splashOverlay.animate()
                    .alpha(0f)
                    .setDuration(400)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // GONE, not just transparent, so the overlay no longer takes touches
                            // meant for the WebView.
                            splashOverlay.setVisibility(View.GONE);
                            swipeRefreshLayout.setEnabled(true);
                        }
                    })
                    .start();
        }
    }

    /**
     * Each particle rises 80 dp while its alpha goes 0 → 0.5 → 0; at the end of each cycle it
     * jumps back to the start, hidden, because alpha is 0 there.
     */
    private void animateParticle(View particle, long delay, long duration) {
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(particle, "alpha", 0f, 0.5f, 0f);
        fadeIn.setDuration(duration);
        fadeIn.setStartDelay(delay);
        fadeIn.setRepeatCount(ValueAnimator.INFINITE);

        ObjectAnimator floatUp = ObjectAnimator.ofFloat(particle, "translationY", 0f, dpToPx(-80));
        floatUp.setDuration(duration);
        floatUp.setStartDelay(delay);
        floatUp.setRepeatCount(ValueAnimator.INFINITE);
        floatUp.setInterpolator(new LinearInterpolator());

        fadeIn.start();
        floatUp.start();
    }

    /**
     * Appends 14 dashes of 28 × 3 dp with 13 spacers of 24 dp between them, 392 + 312 = 704 dp in
     * all; each call adds a new set to the container.
     */
    private void generateRoadDashes() {
        LinearLayout dashContainer = findViewById(R.id.roadDashes);
        int dashCount = 14;
        for (int i = 0; i < dashCount; i++) {
            View dash = new View(this);
            int width = dpToPx(28);
            int height = dpToPx(3);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            dash.setLayoutParams(lp);
            // Semi-transparent slate dashes
            dash.setBackgroundColor(0x30475569);

            dashContainer.addView(dash);

            if (i < dashCount - 1) {
                Space spacer = new Space(this);
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(3));
                spacer.setLayoutParams(sp);
                dashContainer.addView(spacer);
            }
        }
    }

    /**
     * Truncates toward zero: 3 dp at density 1.5 gives (int)4.5 = 4 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Float version that keeps the fraction: 3 dp at density 1.5 gives 4.5 px.
     */
    private float dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * Shown as a data: URL, which the refresh listener checks for; its finish also sets pageLoaded
     * like any other page.
     */
    private void showNoConnectionPage() {
        String html = "<html><body style='background:#f8fafc;display:flex;"
                + "align-items:center;justify-content:center;height:100vh;margin:0;"
                + "font-family:sans-serif;'><div style='text-align:center;color:#0f172a;"
                + "padding:32px;'><div style='font-size:64px;margin-bottom:16px;'>📡</div>"
                + "<h2 style='color:#b07d2e;font-size:22px;margin-bottom:8px;'>No Connection</h2>"
                + "<p style='color:#64748b;font-size:14px;margin-bottom:24px;'>"
                + "Check your WiFi/network<br>and pull down to retry</p></div></body></html>";
        webView.loadData(html, "text/html", "UTF-8");
    }

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network getActiveNetworkInfo returns null, and the result is false.
        return ni != null && ni.isConnected();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; only at its start does it ask whether to close the
        // app.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Exit App")
                    .setMessage("Kya aap Drive Academy Trainer App band karna chahte hain?")
                    .setPositiveButton("Haan", (d, w) -> finish())
                    .setNegativeButton("Nahi", null)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the file-chooser request is handled; the callback is answered exactly once and then
        // cleared.
        if (requestCode == 100) {
            if (mUploadMessage == null) return;
            Uri[] results = null;
            // A cancelled picker leaves results null, which the WebView takes as no file chosen.
            if (resultCode == RESULT_OK && data != null) {
                // A single pick comes back as the data URI; a multi-select with no data URI comes
                // back as ClipData, e.g. three images give an array of length 3.
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                } else if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                }
            }
            mUploadMessage.onReceiveValue(results);
            mUploadMessage = null;
        }
    }

    @Override
    protected void onResume() { super.onResume(); webView.onResume(); }

    @Override
    protected void onPause() { super.onPause(); webView.onPause(); }

    // === JavaScript Interface ===
    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) { mContext = c; }

        @JavascriptInterface
        public void syncSlots(String slotsJson) {
            if (slotsJson == null || slotsJson.isEmpty()) return;
            try {
                JSONArray slots = new JSONArray(slotsJson);
                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager == null) return;

                // Notification channels exist only from Android 8; the channel is created again on
                // every sync, and creating an existing one keeps it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(
                        "sai_rudra_reminders", "Training Reminders",
                        NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("10-minute session reminders for trainers");
                    NotificationManager nm = (NotificationManager)
                        mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) nm.createNotificationChannel(channel);
                }

                long nowMs = System.currentTimeMillis();
                // A reminder must lie at least one minute ahead. With slot_time "14:30" the
                // reminder is 14:20; at 14:19:30 the limit is 14:20:30, so that slot is skipped.
                long minFutureMs = nowMs + 60000;

                SharedPreferences prefs = mContext.getSharedPreferences("sai_rudra_alarms", Context.MODE_PRIVATE);
                // The date key follows the device's local date, so the per-student flags start
                // again each day.
                String todayStr = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

                for (int i = 0; i < slots.length(); i++) {
                    JSONObject slot = slots.getJSONObject(i);
                    int studentId = slot.getInt("id");
                    String studentName = slot.getString("name");
                    String studentPhone = slot.getString("phone");
                    String slotTime = slot.getString("slot_time");
                    String slotLabel = slot.getString("slot_label");

                    // One reminder per student per day
                    String alarmKey = "alarm_" + todayStr + "_" + studentId;
                    if (prefs.getBoolean(alarmKey, false)) continue;

                    String[] timeParts = slotTime.split(":");
                    // A value such as "9" with no colon is skipped; "14:30:00" works, and its
                    // seconds are ignored.
                    if (timeParts.length < 2) continue;
                    int classHour = Integer.parseInt(timeParts[0]);
                    int classMin = Integer.parseInt(timeParts[1]);

                    // Uses today's date; subtracting 10 minutes from "00:05" lands on the day
                    // before, which is in the past and so is skipped.
                    Calendar reminderCal = Calendar.getInstance();
                    reminderCal.set(Calendar.HOUR_OF_DAY, classHour);
                    reminderCal.set(Calendar.MINUTE, classMin);
                    reminderCal.set(Calendar.SECOND, 0);
                    reminderCal.set(Calendar.MILLISECOND, 0);
                    reminderCal.add(Calendar.MINUTE, -10);
                    long reminderMs = reminderCal.getTimeInMillis();

                    if (reminderMs <= minFutureMs) continue;

                    Intent alarmIntent = new Intent(mContext, NotificationReceiver.class);
                    alarmIntent.putExtra("student_id", studentId);
                    alarmIntent.putExtra("student_name", studentName);
                    alarmIntent.putExtra("student_phone", studentPhone);
                    alarmIntent.putExtra("slot_label", slotLabel);
                    alarmIntent.putExtra("message", "Class starts in 10 minutes at " + slotLabel);
                    alarmIntent.putExtra("offset_mins", 10);

                    // Student 7 gets code 710. The same student always gets the same code, so
                    // FLAG_UPDATE_CURRENT updates the existing PendingIntent's extras, and setting
                    // an alarm with it replaces the earlier one.
                    int requestCode = 10 + (studentId * 100);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        mContext, requestCode, alarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    try {
                        // From Android 6, setExactAndAllowWhileIdle fires even while the device is
                        // in Doze.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setExactAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP, reminderMs, pendingIntent);
                        } else {
                            alarmManager.setExact(
                                AlarmManager.RTC_WAKEUP, reminderMs, pendingIntent);
                        }
                        // The student is marked only after an alarm has been set, so a slot
                        // skipped as too close or failing to parse stays unmarked for the next
                        // sync.
                        prefs.edit().putBoolean(alarmKey, true).apply();
                        Log.d("DriveAcademy", "Quietly scheduled 10-min reminder for " + studentName);
                    } catch (SecurityException e) {
                        // Exact alarms not permitted; fall back to an inexact alarm
                        alarmManager.set(AlarmManager.RTC_WAKEUP, reminderMs, pendingIntent);
                        prefs.edit().putBoolean(alarmKey, true).apply();
                    }
                }
            } catch (Exception e) {
                // Only the message is logged, and the exception is not passed on to the page.
                Log.e("DriveAcademy", "syncSlots error: " + e.getMessage());
            }
        }
    }

    /**
     * On Android 13 and later, notifications need runtime consent; the prompt appears only if it
     * is not yet granted, and the call returns at once.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }
}
