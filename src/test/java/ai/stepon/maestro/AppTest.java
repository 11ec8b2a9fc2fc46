/*
 * Starts the whole app under Robolectric through Launch.start, then checks it from outside: over
 * HTTP against the engine's local server, and through the shadowed notification, media session,
 * power manager and process. The tests share one pattern. A test acts by writing files, pressing a
 * notification action, calling a session callback or posting to the API. Then await polls a
 * Callable while Launch.idle runs the main looper, because the engine answers on other threads.
 * RecordingSession stands in for Robolectric's MediaSession shadow, so a test can read back the
 * callback, metadata and playback state that the service set.
 */
package ai.stepon.maestro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Process;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** Launch, recordings folder, media transport and service end, through the engine in python3. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * get appends a relative path to this base, so "" fetches the page root and "api/status"
     * fetches the status JSON.
     */
    private static final String UI = "http://127.0.0.1:8766/";

    /**
     * Reads the whole body as UTF-8; an HTTP error status makes openStream throw instead, e.g.
     * FileNotFoundException for a path the server refuses.
     */
    static String get(String path) throws IOException {
        try (InputStream in = new URL(UI + path).openStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /**
     * Joins the status's "recordings" array with bare commas, so ["a.wav","b.wav"] becomes
     * "a.wav,b.wav", the form the tests pass to await; an empty list gives "".
     */
    static String listed() throws Exception {
        JSONArray names = new org.json.JSONObject(get("api/status")).getJSONArray("recordings");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < names.length(); i++) s.append(i > 0 ? "," : "").append(names.getString(i));
        return s.toString();
    }

    /** Lets the app's threads and main looper work until what() gives want (10 s at most). */
    static <T> void await(Launch app, T want, Callable<T> what) throws Exception {
        T got = null;
        // The assignment inside the condition keeps the last value read, so on timeout (200 rounds
        // of 50 ms) assertEquals reports what was actually seen; want must not be null.
        for (int i = 0; i < 200 && !want.equals(got = what.call()); i++) app.idle(50);
        assertEquals(want, got);
    }

    /**
     * Each file's content is its own name, so a later read shows which file was served; nested
     * names like "session/take2.wav" get their folders made first.
     */
    static void touch(File dir, String... names) throws IOException {
        for (String name : names) {
            File f = new File(dir, name);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), name.getBytes(UTF_8));
        }
    }

    @Test
    public void launchShowsTheServedUiWithTheServiceInTheForeground() throws Exception {
        Launch app = Launch.start();
        // Equal to the server URL only if the WebView went to the served page and not to the
        // inline error text.
        assertEquals(UI, app.loaded());
        Notification n = shadowOf(app.service).getLastForegroundNotification();
        assertEquals("Alpestro", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Read from the project folder, so the served page must be byte-identical to the asset the
        // app staged into its files folder.
        String page = new String(Files.readAllBytes(Paths.get("src/main/assets/www/index.html")), UTF_8);
        File staged = new File(app.activity.getFilesDir(), "www/index.html");
        // Staging happens off the test thread, so wait for the copy before fetching.
        await(app, true, staged::exists);
        await(app, page, () -> get(""));
    }

    @Test
    public void theEngineListsTheRecordingsFolderAndFollowsAPushedOne() throws Exception {
        Launch app = Launch.start();
        // The expected list keeps files at the top, one and two folders deep, in sorted order, and
        // leaves out three folders deep, dot names and anything under exports.
        touch(MaestroService.recordingsDir(app.activity), "take1.wav", "session/take2.wav",
                "a/b/deep.wav", "a/b/c/too-deep.wav", ".hidden.wav", "exports/x.wav");
        await(app, "a/b/deep.wav,session/take2.wav,take1.wav", AppTest::listed);
        // The service's serve call has been made once the engine logs under its files folder.
        await(app, true, () -> new File(app.activity.getFilesDir(), "engine.log").exists());
        // rec/ serves a listed file's bytes, here its own name.
        assertEquals("take1.wav", get("rec/take1.wav"));
        assertThrows(FileNotFoundException.class, () -> get("rec/.hidden.wav"));

        // All-files access withdrawn: the app's own folder, pushed to the engine on resume.
        shadowOf(app.activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                app.activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        // recordingsDir now answers the app's own folder; the expected list holds only other.wav,
        // so the engine switched folders and dropped the old listing.
        touch(MaestroService.recordingsDir(app.activity), "other.wav");
        // The pause/resume cycle is what pushes the new folder.
        app.controller.pause().resume();
        await(app, "other.wav", AppTest::listed);
    }

    @Test
    public void notificationButtonsReachTheEngineAndItsReportUpdatesTheNotification() throws Exception {
        Launch app = Launch.start();
        touch(MaestroService.recordingsDir(app.activity), "a.wav", "b.wav");
        await(app, "a.wav,b.wav", AppTest::listed);
        NotificationManager nm = app.service.getSystemService(NotificationManager.class);
        Notification first = shadowOf(app.service).getLastForegroundNotification();
        // Action indexes as the inline notes show: 0 Prev, 1 Play/Pause, 2 Next.
        press(app, first, 1);                                      // Play
        await(app, "a.wav", () -> title(nm));
        // The updated notification is read from NotificationManager under id 1; its middle button
        // turns to "Pause" while playing.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Pause", n.actions[1].title.toString());
        // The private mediaSession field's shadow is RecordingSession, so the metadata and state
        // the service set can be checked.
        RecordingSession session = Shadow.extract(ReflectionHelpers.getField(app.service, "mediaSession"));
        assertEquals("a.wav", session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(PlaybackState.STATE_PLAYING, session.state.getState());
        press(app, n, 2);                                          // Next
        await(app, "b.wav", () -> title(nm));
        press(app, shadowOf(nm).getNotification(1), 0);            // Prev
        await(app, "a.wav", () -> title(nm));
        // The session callback reaches the same transport as the notification buttons.
        session.callback.onSkipToNext();                           // from the media session
        await(app, "b.wav", () -> title(nm));
        session.callback.onPause();
        await(app, "Play", () -> shadowOf(nm).getNotification(1).actions[1].title.toString());
        assertEquals(PlaybackState.STATE_PAUSED, session.state.getState());

        // The page's play route takes the name as a query parameter and must update the
        // notification and session just as the buttons do.
        HttpURLConnection page = (HttpURLConnection) new URL(UI + "api/media/play?name=a.wav").openConnection();
        page.setRequestMethod("POST");                             // the page's Play on a.wav
        assertEquals(200, page.getResponseCode());
        await(app, "a.wav", () -> title(nm));
        assertEquals(PlaybackState.STATE_PLAYING, session.state.getState());
    }

    /** Robolectric's media session, keeping what the app set (robolectric.properties names it). */
    @Implements(MediaSession.class)
    public static class RecordingSession extends ShadowMediaSession {
        /**
         * Each field holds the last value the app set, and stays null until the app sets one.
         */
        MediaSession.Callback callback;
        MediaMetadata metadata;
        PlaybackState state;

        @Implementation
        protected void setCallback(MediaSession.Callback c, Handler handler) { callback = c; }

        @Implementation
        protected void setMetadata(MediaMetadata m) { metadata = m; }

        @Implementation
        protected void setPlaybackState(PlaybackState s) { state = s; }
    }

    /**
     * Delivers the Intent saved inside the button's PendingIntent to onStartCommand, as a tap
     * would.
     */
    private static void press(Launch app, Notification n, int action) {
        Intent i = shadowOf(n.actions[action].actionIntent).getSavedIntent();
        app.serviceController.withIntent(i).startCommand(0, 2);
    }

    /**
     * Reads the first active notification; the tests rely on the service showing just one.
     */
    private static String title(NotificationManager nm) {
        return nm.getActiveNotifications()[0].getNotification().extras
                .getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void destroyReleasesSessionAndWakeLockAndRemovingTheTaskStopsTheService() throws Exception {
        Launch app = Launch.start();
        // Fetched before destroy so its state can be checked afterwards.
        MediaSession session = ReflectionHelpers.getField(app.service, "mediaSession");
        app.serviceController.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(session.isActive());

        // A second service, built without the activity's intent, checks the swipe-away path: it
        // stops itself, leaves the foreground and kills its process.
        ServiceController<MaestroService> again = Robolectric.buildService(MaestroService.class)
                .create().startCommand(0, 1);
        again.get().onTaskRemoved(null);
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
        assertTrue(shadowOf(again.get()).isForegroundStopped());
        // ShadowProcess only records the kill, so the test JVM keeps running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
