/*
 * Robolectric tests that drive MainActivity, its WebView, the alert service
 * ClaseParaEjecutarEnSegundoPlano and ActionReceiver through shadows, checking loaded URLs,
 * permission requests, started activities and services, notifications and log lines. The helpers
 * stand in for the page: answerPoll waits for the activity's JavaScript poll and replies with user
 * data, and finishPage fires the page-finished callback and replies with an empty value. Some
 * tests sleep in real time because the activity's poll and the service's worker run on their own
 * schedule, off the main looper. The alert tests run a local AlertApiServer and set the service's
 * MainURL to it after create and before startCommand, so the worker posts there.
 */
package com.belrino.Deblex.casilleros;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import api.AlertApiServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CasillerosTest {
    /**
     * Every URL checked as loaded is this base plus a hash route, such as the default
     * "#/login/1///1".
     */
    private static final String SITE = "https://app.example/lockers/";
    /**
     * Box "7" matches the two alerts the alert test adds for that box, and userId "42" is the
     * value checked in the push log and in the service's Data1 extra.
     */
    private static final String USER = "{\"userName\":\"ana\",\"userPoboxId\":\"7\",\"userId\":\"42\",\"n\":0}";
    private final Application app = RuntimeEnvironment.getApplication();

    private static MainActivity start(Intent intent) {
        // setup() runs create, start, resume and visible; a null intent gives the default start
        // with no DataUrl extra.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Waits for the app's poll of the page and answers it as the page does, JSON-quoted. */
    private static void answerPoll(MainActivity activity, String user) throws InterruptedException {
        // Polls at most 50 times, 100 ms apart (about 5 s), idling the main looper each round so
        // that tasks the activity posted can run and evaluate their script.
        ShadowWebView web = shadowOf(activity.mWebView);
        for (int i = 0; i < 50 && web.getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        // evaluateJavascript hands back a JSON-encoded string, so the user object arrives quoted
        // and escaped, and the activity has to decode it twice.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(user));
    }

    private static void finishPage(MainActivity activity) {
        ShadowWebView web = shadowOf(activity.mWebView);
        // The shadow's getUrl returns the last URL passed to loadUrl, so this reports whatever
        // page the test loaded last.
        web.getWebViewClient().onPageFinished(activity.mWebView, activity.mWebView.getUrl());
        // The two-character JSON empty string stands for a page that has no stored user data.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        shadowOf(getMainLooper()).idle();
    }

    /** A worker tells that its loop has ended by stopSelf with its start id. */
    private static void assertWorkerEnded(ClaseParaEjecutarEnSegundoPlano service, int startId) throws InterruptedException {
        // Waits at most 20 × 100 ms, without idling the looper; if the id never matches, the
        // assertEquals below reports the last id seen.
        for (int i = 0; i < 20 && shadowOf(service).getStopSelfId() != startId; i++) {
            Thread.sleep(100);
        }
        assertEquals(startId, shadowOf(service).getStopSelfId());
    }

    private static boolean logged(String tag, String msg) {
        // Needs an exact match on the whole message, so a message with a suffix, such as a
        // trailing line separator, has to be given in full.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startLoadsTheLoginPageOrTheGivenOneAndAsksForWhatItNeeds() {
        MainActivity activity = start(null);
        assertEquals(SITE + "#/login/1///1", shadowOf(activity.mWebView).getLastLoadedUrl());
        assertTrue(activity.mWebView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.mWebView.getSettings().getDatabaseEnabled());
        assertTrue(activity.mWebView.getSettings().getDomStorageEnabled());
        // The first start asks for storage alone; once that permission is granted, a second start
        // asks for nothing, so the request depends on the current grant.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        shadowOf(app).grantPermissions(asked);
        assertNull(shadowOf(start(null)).getLastRequestedPermission());
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.belrino.Deblex.casilleros", battery.getDataString());
        // The OneSignal builder logs "init" under this tag when init() is called, so this shows
        // that the push setup ran to its end.
        assertTrue(logged("OneSignal", "init"));

        // A DataUrl extra replaces the default login route, giving the base URL plus that route.
        Intent toPackages = new Intent(app, MainActivity.class).putExtra("DataUrl", "#/pobox/my-packages");
        assertEquals(SITE + "#/pobox/my-packages", shadowOf(start(toPackages).mWebView).getLastLoadedUrl());
    }

    @Test
    public void startExplainsThePermissionWhenAndroidSaysSo() {
        // While Android says a rationale should be shown, the activity shows a dialog first, and
        // only its positive button sends the request, with code 1.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        MainActivity activity = start(null);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void permissionAnswerIsToldInAToast() {
        MainActivity activity = start(null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Uses request code 1, the code the rationale test sees, and each grant result gives its
        // own toast.
        activity.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Permiso Aceptado", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permiso Denegado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullToRefreshReloadsUntilThePageHasFinished() {
        MainActivity activity = start(null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // SwipeRefreshLayout has no public getter for its listener, so the private mListener field
        // is read by reflection and called as a swipe would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(1, shadowOf(activity.mWebView).getReloadInvocations());
        // The spinner stays on after the reload until onPageFinished turns it off.
        assertTrue(swipe.isRefreshing());
        finishPage(activity);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void popUpOpensItsLinkInTheBrowserOrANewWebView() {
        MainActivity activity = start(null);
        WebView web = activity.mWebView;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // An anchor hit that carries a URL makes onCreateWindow return false and open that URL in
        // an ACTION_VIEW activity instead of a window.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://app.example/guia.pdf"));
        assertFalse(chrome.onCreateWindow(web, false, true, null));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.example/guia.pdf", browser.getDataString());

        // With no usable hit, the activity has to put a new JavaScript-enabled WebView into the
        // transport carried by the message, and returns true.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(getMainLooper()), 0, transport)));
        assertTrue(transport.getWebView().getSettings().getJavaScriptEnabled());
    }

    @Test
    public void pageFinishedStopsAlertsClearsUserDataAndClosesOnlyOnTheExitPage() {
        MainActivity activity = start(null);
        finishPage(activity);
        // The first finished page stops the alert service and runs a script that removes the
        // page's stored data key.
        assertEquals(ClaseParaEjecutarEnSegundoPlano.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(activity.mWebView).getLastEvaluatedJavascript().contains("localStorage.removeItem(\"lsmisilAppPobox.Data\")"));
        // On any page other than the exit page, no task is due later on the main looper, so no
        // close timer was set.
        assertFalse(shadowOf(getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        // The exit page sets a 3 s CountDownTimer going (then System.exit): its next tick waits on the main looper.
        activity.mWebView.loadUrl(SITE + "#/login/20/%20/exit/1");
        finishPage(activity);
        assertTrue(shadowOf(getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
    }

    @Test
    public void downloadGoesToTheDownloadManager() {
        MainActivity activity = start(null);
        // guessFileName takes "guia.pdf" from the content disposition, and that name becomes the
        // file name in the public Downloads folder.
        shadowOf(activity.mWebView).getDownloadListener().onDownloadStart("https://app.example/guia.pdf", "agent", "attachment; filename=guia.pdf", "application/pdf", 100);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("https://app.example/guia.pdf", request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/guia.pdf"));
    }

    @Test
    public void backStepsBackInTheHistoryOrLeaves() {
        MainActivity activity = start(null);
        // While there is history the activity steps back and stays open; with none, back finishes
        // it.
        shadowOf(activity.mWebView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.mWebView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.mWebView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upkeepReachesTheWebView() {
        // Stops at start() so that the check can show the WebView's onResume is called by the
        // activity's resume and not earlier.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity activity = controller.get();
        ShadowWebView web = shadowOf(activity.mWebView);
        assertFalse(web.wasOnResumeCalled());
        controller.resume().pause();
        assertTrue(web.wasOnResumeCalled());
        assertTrue(web.wasOnPauseCalled());
        final Uri[][] picked = new Uri[1][];
        // The callback stores what it gets in picked[0], and the activity's onActivityResult has
        // to pass the picker's result on to it.
        web.getWebChromeClient().onShowFileChooser(activity.mWebView, uris -> picked[0] = uris, null);
        Uri file = Uri.parse("content://files/guia.pdf");
        // The result is given for the very intent the activity started for result, as Android
        // would return it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked[0]);
        controller.stop().destroy();
        assertTrue(web.wasDestroyCalled());
    }

    @Test
    public void loginPickUpHandsTheUserToThePushSdkAndStartsAlerts() throws Exception {
        MainActivity activity = start(null);
        // Once the poll gets a user with a PO box, the activity is expected to hand userId to the
        // push SDK, keep the data in Data1, cancel the poll timer and start the alert service.
        answerPoll(activity, USER);
        assertTrue(logged("OneSignal", "external user id 42"));
        assertEquals("7", activity.Data1.getString("userPoboxId"));
        assertTrue(logged("TIMER", "timer canceled"));
        Intent alerts = shadowOf(activity).getNextStartedService();
        assertEquals(ClaseParaEjecutarEnSegundoPlano.class.getName(), alerts.getComponent().getClassName());
        // The service gets the user as a JSON string in the "Data1" extra.
        assertEquals("42", new JSONObject(alerts.getStringExtra("Data1")).getString("userId"));
    }

    @Test
    public void loginPickUpWaitsForAPoBoxUntilTheActivityEnds() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A userPoboxId of "0" counts as no box: no service starts, Data1 stays empty and the poll
        // keeps running.
        answerPoll(activity, USER.replace("\"7\"", "\"0\""));
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(logged("TIMER", "timer canceled"));
        assertEquals(0, activity.Data1.length());
        // If the poll kept running after destroy, a new evaluation would replace this callback, so
        // assertSame shows that destroy stopped it.
        ValueCallback<String> lastPoll = shadowOf(activity.mWebView).getLastEvaluatedJavascriptCallback();
        controller.pause().stop().destroy();
        Thread.sleep(3500); // past the poll's 3 s period
        shadowOf(getMainLooper()).idle();
        assertSame(lastPoll, shadowOf(activity.mWebView).getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void alertServicePostsOneNotificationPerAlertOfTheUserOnce() throws Exception {
        // Box 9's alert G-3 is there to show that only the polled user's box (7) is asked for and
        // shown.
        AlertApiServer site = new AlertApiServer();
        site.addAlert("7", "1000", "G-1", "En bodega", "Recibido", "20261216");
        site.addAlert("7", "2000", "G-2", "En ruta", "Despachado", "20261216");
        site.addAlert("9", "3000", "G-3", "Entregado", "Cerrado", "20261216");
        MainActivity activity = start(null);
        answerPoll(activity, USER);
        // Building from the intent the activity started passes the same Data1 extra on to the
        // service.
        ServiceController<ClaseParaEjecutarEnSegundoPlano> controller =
                Robolectric.buildService(ClaseParaEjecutarEnSegundoPlano.class, shadowOf(activity).getNextStartedService()).create();
        ClaseParaEjecutarEnSegundoPlano service = controller.get();
        // Must be set after create and before startCommand, because the worker starts its requests
        // on startCommand.
        service.MainURL = site.url();
        controller.startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        for (int i = 0; i < 450 && notifications.size() < 2; i++) {
            Thread.sleep(100); // the service's own 30 s wait
        }
        site.stop();
        Set<String> shown = new HashSet<>();
        for (Notification notification : notifications.getAllNotifications()) {
            assertEquals("Belrino_Notifications", notification.getChannelId());
            assertEquals("Webview", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("action"));
            shown.add(notification.extras.getString(Notification.EXTRA_TITLE) + "|" + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // The title is "Historial  Guia " (two spaces) plus the guide code, and the text is the
        // detail, a colon and the description.
        assertEquals(new HashSet<>(Arrays.asList("Historial  Guia G-1|Recibido:En bodega", "Historial  Guia G-2|Despachado:En ruta")), shown);
        // Posting G-1 again with its id 1000 must replace the shown notification, not add one, so
        // the count stays at 2.
        service.CreateNotification("Recibido", "G-1", "En bodega", 1000, "20261216");
        assertEquals(2, notifications.size());
        controller.startCommand(0, 2);
        assertWorkerEnded(service, 1); // the new start's worker takes over from the first
        controller.destroy(); // as stopService on a page load
        assertWorkerEnded(service, 2);
    }

    @Test
    public void alertServiceRestartedWithoutItsDataReadsItBack() throws Exception {
        AlertApiServer site = new AlertApiServer();
        ServiceController<ClaseParaEjecutarEnSegundoPlano> first =
                Robolectric.buildService(ClaseParaEjecutarEnSegundoPlano.class, new Intent().putExtra("Data1", USER)).create();
        first.get().MainURL = site.url();
        first.startCommand(0, 1);
        ClaseParaEjecutarEnSegundoPlano restarted = Robolectric.buildService(ClaseParaEjecutarEnSegundoPlano.class).create().get();
        restarted.MainURL = site.url();
        // A null intent is how Android restarts a sticky service; the service has to read back the
        // user data the first one stored and log it, followed by the platform line separator.
        restarted.onStartCommand(null, 0, 1);
        site.stop();
        assertTrue(logged("msg", "Servicio reiniciado" + USER + System.getProperty("line.separator")));
    }

    @Test
    public void notificationTapReopensMyPackages() throws Exception {
        MainActivity activity = start(null);
        answerPoll(activity, USER);
        // A "Webview" action is expected to start MainActivity with the my-packages route in
        // DataUrl.
        new ActionReceiver().onReceive(app, new Intent().putExtra("action", "Webview"));
        Intent reopen = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals("#/pobox/my-packages", reopen.getStringExtra("DataUrl"));
        shadowOf(getMainLooper()).idle();
        // After idling, the activity that is already running must also show the my-packages page
        // with JavaScript still on.
        assertEquals(SITE + "#/pobox/my-packages", shadowOf(activity.mWebView).getLastLoadedUrl());
        assertTrue(activity.mWebView.getSettings().getJavaScriptEnabled());

        new ActionReceiver().onReceive(app, new Intent().putExtra("action", "Otra"));
        // Any other action opens the battery-optimization settings from the application context
        // and logs the action under TIMER.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).peekNextStartedActivity().getAction());
        assertTrue(logged("TIMER", "Otra"));
    }
}
