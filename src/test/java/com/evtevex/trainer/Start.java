/*
 * Walks the real launch sequence under Robolectric and prints each step instead of asserting. It
 * asks the package manager for the launch intent, starts the resolved activity, advances three
 * seconds, and builds whatever activity the first one started, passing on that same intent. It
 * then reports whether the WebView got a URL or offline HTML, simulates the page finishing,
 * advances three more seconds and reports the splash overlay state.
 */
package com.evtevex.trainer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of starting the app under Robolectric: launches the activity that the manifest
 * marks MAIN/LAUNCHER, follows it into the next screen and prints what the user would see.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        // setup runs the full lifecycle to a visible, resumed activity in one call, using the
        // launch intent as the activity's intent.
        Activity first = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("Launcher screen: " + first.getClass().getSimpleName());

        // Three seconds covers the intro screens' delay before they start the next activity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(first).getNextStartedActivity();
        // Passing the started intent gives the second activity the same extras and data the first
        // one sent.
        Activity second = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Then: " + second.getClass().getSimpleName()
                + (first.isFinishing() ? " (" + first.getClass().getSimpleName() + " finished)" : ""));

        WebView webView = second.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(webView);
        // A null last URL means the activity loaded HTML data instead, which is the offline page.
        System.out.println(page.getLastLoadedUrl() != null
                ? "WebView loaded: " + page.getLastLoadedUrl()
                : "WebView shows the offline page: " + page.getLastLoadData().data);
        // The page's engine reports the load finished
        page.getWebViewClient().onPageFinished(webView, webView.getUrl());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        View overlay = second.findViewById(R.id.splashOverlay);
        // Prints gone or still showing instead of asserting, so a slow car animation shows up in
        // the output without failing the run.
        System.out.println("Splash overlay after the page finished: "
                + (overlay.getVisibility() == View.GONE ? "gone" : "still showing"));
    }
}
