/*
 * Drives MainActivity under Robolectric and checks how it wraps the web portal: the first load,
 * the splash overlay, the offline page, pull to refresh, link routing, SSL errors, file upload,
 * back handling and the notification permission request. Each test calls open() first, which
 * builds a fresh resumed activity and rebinds the webView and swipe fields, so helpers that read
 * those fields only work after it. WebView client callbacks are called directly on the shadow's
 * clients instead of coming from a real engine. Time moves only when the main looper is idled, so
 * the activity's delayed steps run at predictable points.
 */
package com.evtevex.trainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The exact URL the activity is expected to load first when a network is present; load checks
     * compare against it with equals.
     */
    private static final String LOGIN = "https://trainer-portal.example/trainer/login.php";

    private MainActivity activity;
    private WebView webView;
    private SwipeRefreshLayout swipe;
    /**
     * Collects every Uri array handed to a file chooser callback, in arrival order, with null
     * marking a cancel. JUnit makes a new instance per test, so it starts empty in each test.
     */
    private final List<Uri[]> received = new ArrayList<>();

    private void open() {
        // create, start and resume run the whole launch, so the initial load and the permission
        // request have already happened when the views are read.
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        webView = activity.findViewById(R.id.webview);
        swipe = activity.findViewById(R.id.swipeRefresh);
        // Drops intents started during launch, so later getNextStartedActivity checks see only
        // what the test itself triggers.
        shadowOf(activity).clearNextStartedActivities();
    }

    private ShadowWebView page() {
        return shadowOf(webView);
    }

    /**
     * Replaces the active network that ConnectivityManager reports and returns the previous one so
     * a test can put it back; passing null simulates having no network.
     */
    private static NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(network);
        return before;
    }

    private void pullToRefresh() throws Exception {
        // Reads SwipeRefreshLayout's private listener field by reflection and calls onRefresh
        // directly, standing in for a pull gesture; getDeclaredField throws NoSuchFieldException
        // if the field name does not match.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private void assertShowsNoConnection() {
        // Reads the last loadData call rather than a loaded URL, because the offline page is shown
        // as inline HTML data.
        assertTrue(page().getLastLoadData().data.contains("No Connection"));
    }

    @Test
    public void onlineLoadsThePortalAndDropsTheSplashOnlyWhenPageAndCarHaveFinished() {
        open();
        assertEquals(LOGIN, page().getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Android is the name under which the bridge object is exposed to page JavaScript;
        // SlotRemindersTest fetches the bridge by the same name.
        assertTrue(page().getJavascriptInterface("Android") instanceof MainActivity.WebAppInterface);
        View overlay = activity.findViewById(R.id.splashOverlay);

        // page first: the overlay waits for the car, a frame at a time for the first second
        page().getWebViewClient().onPageFinished(webView, LOGIN);
        // runOneTask moves the paused clock to each task's scheduled time, so the loop ends once
        // queued work has carried uptime a second past start; at that point the overlay must still
        // be fully opaque.
        long start = SystemClock.uptimeMillis();
        while (SystemClock.uptimeMillis() - start < 1000) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(1f, overlay.getAlpha(), 0f);
        // Pull to refresh stays off while the overlay covers the page.
        assertFalse(swipe.isEnabled());
        // Four more seconds lets the car finish and the fade-out end, after which the overlay is
        // gone and refresh is turned back on.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(swipe.isEnabled());

        // car first: the overlay waits for the page
        open();
        overlay = activity.findViewById(R.id.splashOverlay);
        // Here the page has not finished yet, so four seconds lets the car finish alone and the
        // overlay must stay.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        page().getWebViewClient().onPageFinished(webView, LOGIN);
        // With the car already done, one second after the page finishes is enough for the overlay
        // to disappear.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void offlineShowsTheNoConnectionPage() throws Exception {
        open();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, the failure a missing network produces when the
        // host name cannot be resolved.
        page().getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", LOGIN);
        assertShowsNoConnection();

        // Removes the network and keeps the old one, which is restored at the end of the test.
        NetworkInfo online = setNetwork(null);
        pullToRefresh();
        // With no network a pull must not reload, so the offline page stays in place.
        assertEquals(0, page().getReloadInvocations());
        assertShowsNoConnection();

        open();
        // An activity created while offline never loads the portal URL and shows the offline page
        // at once.
        assertNull(page().getLastLoadedUrl());
        assertShowsNoConnection();

        // the network comes back: a pull loads the portal instead of reloading the offline page
        setNetwork(online);
        pullToRefresh();
        assertEquals(LOGIN, page().getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloadsAndIsOnlyOnAtTheTopOffTheLoginPage() throws Exception {
        open();
        // On the login page a pull still reloads exactly once, because the listener is called
        // directly and the swipe's enabled state does not gate that call.
        pullToRefresh();
        assertEquals(1, page().getReloadInvocations());

        // Forced on so the next scroll event can be seen turning it off while the login page is
        // showing.
        swipe.setEnabled(true);
        scrolled();
        assertFalse(swipe.isEnabled());

        // After leaving the login URL, a scroll event at the top re-enables pull to refresh, and
        // scrolling down 200 pixels disables it again.
        webView.loadUrl("https://trainer-portal.example/trainer/dashboard.php");
        scrolled();
        assertTrue(swipe.isEnabled());
        webView.scrollTo(0, 200);
        scrolled();
        assertFalse(swipe.isEnabled());
    }

    private void scrolled() throws Exception {
        // Calls ViewTreeObserver's non-public dispatchOnScrollChanged by reflection, so scroll
        // listeners registered on the WebView's observer run as they would after a real scroll.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(webView.getViewTreeObserver());
    }

    private boolean overrides(String url) {
        // A dynamic proxy stands in for WebResourceRequest: whatever method is called, its handler
        // answers with Uri.parse(url), which is the value getUrl needs.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> Uri.parse(url));
        // true means the activity handled the link itself and the WebView will not load it; false
        // lets the WebView load it in place.
        return page().getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    @Test
    public void portalSchoolAndLocalLinksStayInsideOthersOpenOutside() {
        open();
        // The portal, the school site, localhost and a private LAN address all return false, and
        // no intent is started for any of them.
        assertFalse(overrides("https://trainer-portal.example/trainer/slots.php"));
        assertFalse(overrides("https://www.driving-school.example/about"));
        assertFalse(overrides("http://localhost:8080/"));
        assertFalse(overrides("http://192.168.1.5/trainer/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other host returns true and starts an ACTION_VIEW intent carrying the same URL.
        assertTrue(overrides("https://maps.example.com/place"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maps.example.com/place", view.getDataString());

        // only the host counts, and a link that no installed app opens leaves the page as it is
        assertTrue(overrides("https://news.example.com/2026/10.html?from=trainer-portal.example"));
        // With activity checking on, Robolectric throws when an intent resolves to no app; the
        // custom scheme still returns true without an exception reaching the test, so the activity
        // absorbs that failure.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(overrides("whatsapp://send?phone=919800000000"));
    }

    @Test
    public void sslErrorCancelsTheLoad() {
        open();
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // The SslError argument is null, so this also shows the client cancels without reading the
        // error.
        page().getWebViewClient().onReceivedSslError(webView, handler, null);
        assertTrue(cancelled[0]);
    }

    private IntentForResult chooseFiles() {
        // Minimal params for a single-file open of any MIME type, with capture off and no title or
        // filename hint.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        };
        // Each delivery is appended to received, so the tests read results in order with
        // remove(0).
        ValueCallback<Uri[]> callback = received::add;
        // true tells the WebView the app has taken over the chooser and will answer through the
        // callback.
        assertTrue(page().getWebChromeClient().onShowFileChooser(webView, callback, params));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 100 is the request code the activity starts the picker with; receiveResult below routes
        // results back under it.
        assertEquals(100, started.requestCode);
        return started;
    }

    @Test
    public void fileUploadHandsPickedFilesOrACancelToThePage() {
        open();
        Uri one = Uri.parse("content://docs/1");
        Uri two = Uri.parse("content://docs/2");

        IntentForResult chooser = chooseFiles();
        // A single picked file arrives as the result intent's data and comes back as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[] {one}, received.remove(0));

        chooser = chooseFiles();
        ClipData clip = ClipData.newRawUri("files", one);
        clip.addItem(new ClipData.Item(two));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Several files arrive as ClipData items and come back in clip order.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {one, two}, received.remove(0));

        chooser = chooseFiles();
        // A cancel with no data still calls back, with null, which releases the page's file input
        // so it can open again.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(received.remove(0));

        // Opening a second chooser while the first is pending answers the first with null; only
        // that one delivery is recorded, because the second is still waiting.
        chooseFiles();
        chooseFiles();
        assertEquals(1, received.size());
        assertNull(received.get(0));
    }

    @Test
    public void backGoesBackInHistoryElseAsksBeforeExiting() {
        open();
        // With history available, back navigates inside the WebView and no dialog appears.
        page().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page().getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        page().setCanGoBack(false);
        // Without history, back shows a confirmation dialog instead of finishing; confirming
        // finishes the activity once the main looper runs the click.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationPermissionIsRequestedOnlyWhenNotGranted() {
        open();
        // 101 is the request code for POST_NOTIFICATIONS; the first open, without the grant, asks
        // for it.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Once the permission is granted, a newly created activity makes no request at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
