/*
 * The app's start under Robolectric, which plays Android here (see README). MainActivity is
 * launched, the service it asked for is started with that intent, and once the WebView has loaded
 * the UI this prints what it loaded, the notification and the recordings folder, then keeps the
 * main thread and the engine running for -Dlaunch.seconds, so the UI can be opened at
 * http://127.0.0.1:8766/ in a browser meanwhile. It runs only when named: -Dtest=Launch.
 */
package ai.stepon.maestro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    ActivityController<MainActivity> controller;
    ServiceController<MaestroService> serviceController;
    MainActivity activity;
    MaestroService service;
    WebView web;

    /** Launches the app and waits (up to 70 s) until the WebView has loaded something. */
    static Launch start() throws InterruptedException {
        Launch app = new Launch();
        // A device has its primary shared storage; Robolectric starts with none.
        ShadowEnvironment.addExternalDir("emulated/0");
        app.controller = Robolectric.buildActivity(MainActivity.class).setup();
        app.activity = app.controller.get();
        Intent svc = shadowOf(app.activity).getNextStartedService();
        app.serviceController = Robolectric.buildService(MaestroService.class, svc).create()
                .startCommand(0, 1);
        app.service = app.serviceController.get();
        ViewGroup content = app.activity.findViewById(android.R.id.content);
        app.web = (WebView) content.getChildAt(0);
        long end = System.currentTimeMillis() + 70_000;
        while (app.loaded() == null && System.currentTimeMillis() < end) app.idle(100);
        return app;
    }

    /** What the WebView loaded: the URL, or the inline error page's text. */
    String loaded() {
        if (shadowOf(web).getLastLoadedUrl() != null) return shadowOf(web).getLastLoadedUrl();
        return shadowOf(web).getLastLoadData() == null ? null : shadowOf(web).getLastLoadData().data;
    }

    /** Runs what the app posted to its main thread, then lets other threads work for a while. */
    void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Launch app = start();
        Notification n = shadowOf(app.service).getLastForegroundNotification();
        System.out.println("WebView loaded: " + app.loaded());
        System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("Recordings folder: " + MaestroService.recordingsDir(app.activity));
        long seconds = Long.getLong("launch.seconds", 0);
        System.out.println("Running for " + seconds + " s; the UI is at http://127.0.0.1:8766/");
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) app.idle(200);
    }
}
