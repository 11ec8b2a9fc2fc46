/*
 * Tests MainActivity's native side without the engine. Each test calls methods on the object the
 * WebView registered as "MaestroNative", as the page would. It then checks the Intents the
 * activity started, files reached through FileProvider, the shadowed DownloadManager and
 * ContentResolver, and the WebView clients. launch gives the device shared storage, clears
 * FileProvider's root cache and starts the activity. It keeps the first started activity Intent
 * for the start-up test and drains the rest, so next() in a test returns only what that test
 * triggered.
 */
package ai.stepon.maestro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's jobs, the page's part played by calling what it registered as MaestroNative. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The start-up test compares this array exactly, so the order matters.
     */
    private static final String[] RUNTIME = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS };
    private MainActivity activity;
    private WebView web;
    private Intent firstStarted;

    @Before
    public void launch() {
        ShadowEnvironment.addExternalDir("emulated/0");
        // FileProvider keeps its roots for the process; each test here has other folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        activity = launchActivity();
        // The start-up test inspects this one (the battery screen).
        firstStarted = next();
        while (next() != null) { /* later tests look only at what they start */ }
    }

    private MainActivity launchActivity() {
        // setup runs the lifecycle up to resumed; the WebView is the content view's first child,
        // as in Launch.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return a;
    }

    /**
     * Each call consumes one started activity; it returns null once none are left.
     */
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Calls the bridge as the page does. */
    private Object page(String method, Object... args) throws Exception {
        // Methods are matched by name only and the first match is used, so overloads would be
        // ambiguous; the result comes back boxed, hence comparisons like assertEquals(true, ...).
        Object bridge = shadowOf(web).getJavascriptInterface("MaestroNative");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * The content is the relative name, so reading a URI back shows which file it pointed at.
     */
    private File recording(String name) throws IOException {
        File f = new File(MaestroService.recordingsDir(activity), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), name.getBytes(UTF_8));
        return f;
    }

    /**
     * Goes through the ContentResolver, so a FileProvider URI is resolved as a viewer app would
     * resolve it.
     */
    private String read(Uri uri) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /**
     * MODE_ALLOWED grants all-files access and MODE_IGNORED withdraws it.
     */
    private void allFilesAccess(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void openRecordingViewsItThroughTheFileProvider() throws Exception {
        recording("session/take.wav");
        // Both take.wav files exist so the "../" case below can show which one it fell back to.
        recording("take.wav");
        recording("clip.mp4");
        page("openRecording", "session/take.wav");
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("content", i.getData().getScheme());
        assertEquals("ai.stepon.maestro.fileprovider", i.getData().getAuthority());
        assertEquals("audio/*", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("session/take.wav", read(i.getData()));

        // The path is refused and reduced to "take.wav", so the top-level file opens and its
        // content reads "take.wav".
        page("openRecording", "../session/take.wav");       // rejected name: its base name
        assertEquals("take.wav", read(next().getData()));
        page("openRecording", "clip.mp4");
        assertEquals("video/*", next().getType());
        // A missing file starts nothing.
        page("openRecording", "nowhere.wav");
        assertNull(next());
    }

    @Test
    public void shareRecordingOffersTheFileInAChooser() throws Exception {
        recording("take.wav");
        page("shareRecording", "take.wav");
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent, whose EXTRA_STREAM carries the content URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals("take.wav", read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void allFilesAccessFollowsTheOsAndMovesTheOldFolder() throws Exception {
        allFilesAccess(AppOpsManager.MODE_IGNORED);
        assertEquals(false, page("hasAllFilesAccess"));
        // Without all-files access, recordings live in the app-specific external folder.
        assertEquals(activity.getExternalFilesDir("recordings"), MaestroService.recordingsDir(activity));
        page("requestAllFilesAccess");
        // The request is posted to the main looper; idle runs it before next() looks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = next();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, i.getAction());
        assertEquals("package:ai.stepon.maestro", i.getDataString());

        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals(true, page("hasAllFilesAccess"));
        File shared = new File(Environment.getExternalStorageDirectory(), "Recordings");
        // Deleted so the target is absent and the old folder can be moved into place.
        new File(shared, "Alpestro").delete();
        File old = new File(shared, "Maestro/old.wav");
        old.getParentFile().mkdirs();
        old.createNewFile();
        // With access, the shared Recordings folder is used, and the old Maestro folder is moved
        // in whole: its file shows up under the new folder and the old folder is gone.
        assertEquals(new File(shared, "Alpestro"), MaestroService.recordingsDir(activity));
        assertTrue(new File(shared, "Alpestro/old.wav").exists());
        assertFalse(old.getParentFile().exists());
    }

    @Test
    public void updateDownloadsReportsAndInstalls() throws Exception {
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        ShadowDownloadManager downloads = shadowOf(dm);
        assertEquals(true, page("downloadUpdate", "https://example.org/a.apk", "0.1.5"));
        assertEquals(true, page("downloadUpdate", "https://example.org/b.apk", "0.1.6"));
        // The second call also answers true, but only one request remains, and the status below
        // reports 0.1.6, so the later version replaces the pending one.
        assertEquals(1, downloads.getRequestCount());
        // The current download's id is kept in the "maestro_update" preferences under "id".
        long id = activity.getSharedPreferences("maestro_update", 0).getLong("id", -1);
        DownloadManager.Request req = downloads.getRequest(id);
        // Downloads always land under this one name in the app's Downloads folder.
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "maestro-update.apk");
        assertEquals(Uri.fromFile(apk), shadowOf(req).getDestination());

        JSONObject s = new JSONObject((String) page("updateStatus"));
        assertEquals("pending", s.getString("state"));
        assertEquals("0.1.6", s.getString("version"));
        // While running, the status reports done and total bytes, here 10 of 100.
        shadowOf(req).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(req).setBytesSoFar(10);
        shadowOf(req).setTotalSize(100);
        s = new JSONObject((String) page("updateStatus"));
        assertEquals("running", s.getString("state"));
        assertEquals(10, s.getLong("done"));
        assertEquals(100, s.getLong("total"));
        // A successful status alone is not enough: with no file at the destination, the state is
        // "failed" and install answers "missing".
        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("failed", new JSONObject((String) page("updateStatus")).getString("state"));
        assertEquals("missing", page("installUpdate"));
        Files.write(apk.toPath(), new byte[] { 1, 2, 3 });
        assertEquals("done", new JSONObject((String) page("updateStatus")).getString("state"));
        // A failed status wins even though the file now exists.
        shadowOf(req).setStatus(DownloadManager.STATUS_FAILED);
        assertEquals("failed", new JSONObject((String) page("updateStatus")).getString("state"));

        // Without the unknown-sources permission, install answers "permission" and opens that
        // settings screen for this package.
        assertEquals("permission", page("installUpdate"));
        Intent settings = next();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ai.stepon.maestro", settings.getDataString());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the permission, the APK goes out as a read-granted FileProvider URI; bytes 1, 2, 3
        // are ASCII, so they survive read()'s UTF-8 round trip.
        assertEquals("started", page("installUpdate"));
        Intent install = next();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("ai.stepon.maestro.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(new byte[] { 1, 2, 3 }, read(install.getData()).getBytes(UTF_8));

        // A download for the version already installed (0.1.1) is cleared away.
        page("downloadUpdate", "https://example.org/c.apk", "0.1.1");
        // The request is removed, not just hidden: the count drops to 0.
        assertEquals("none", new JSONObject((String) page("updateStatus")).getString("state"));
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void saveLogWritesADownloadsEntryUnderASafeName() throws Exception {
        ContentResolver cr = activity.getContentResolver();
        // The test expects the first insert to get row id 1 and the second id 2; registering a
        // stream there captures what saveLog writes.
        Uri row = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(cr).registerOutputStream(row, saved);
        assertEquals("saved", page("saveLog", "../my log.txt", "engine log"));
        assertEquals("engine log", saved.toString(UTF_8));
        // "../my log.txt" is stored as "my_log.txt": the path is dropped and the space becomes an
        // underscore.
        assertEquals("my_log.txt", shadowOf(cr).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The entry is published by an update that sets IS_PENDING to 0 after writing.
        assertEquals(0, (int) shadowOf(cr).getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.MediaColumns.IS_PENDING));

        Uri second = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2);
        // A stream that throws on the first byte makes the write fail.
        shadowOf(cr).registerOutputStream(second, new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("disk full"); }
        });
        assertEquals("failed", page("saveLog", "report.log", "engine log"));
        // "report.log" is not kept as given; the default name is used instead.
        assertEquals("alpestro-log.txt", shadowOf(cr).getInsertStatements().get(1).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // A failed write deletes its half-made row.
        assertEquals(List.of(second), shadowOf(cr).getDeletedUris());
    }

    @Test
    public void openExternalViewsTheUrl() throws Exception {
        // The URL goes to the system unchanged as a VIEW intent.
        page("openExternal", "https://example.org/help");
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/help", i.getDataString());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only getUrl and isForMainFrame are answered; every other method returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (p, m, a) ->
                        m.getName().equals("getUrl") ? Uri.parse(url)
                                : m.getName().equals("isForMainFrame") ? (Object) mainFrame : null);
    }

    @Test
    public void foreignLinksGoToTheSystemAndBackStepsHistoryFirst() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Main-frame loads of another host, or of another loopback port, leave the WebView for the
        // system.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/", true)));
        assertEquals("https://example.org/", next().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://127.0.0.1:9000/", true)));
        assertEquals("http://127.0.0.1:9000/", next().getDataString());
        // The served origin's main frame and any subframe stay in the WebView and start nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://127.0.0.1:8766/api/status", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/frame", false)));
        assertNull(next());

        // Back steps WebView history first; only at its start is the task moved to the back.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /** A page's camera/mic request, noting the answer. */
    private static final class Capture extends PermissionRequest {
        /**
         * granted stays null unless grant is called.
         */
        String[] granted;
        boolean denied;

        @Override public Uri getOrigin() { return Uri.parse("http://127.0.0.1:8766/"); }
        @Override public String[] getResources() {
            // Asks for camera, mic and protected media id at once.
            return new String[] { RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID };
        }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void pageCaptureGetsOnlyWhatTheOsGranted() {
        Capture none = new Capture();
        shadowOf(web).getWebChromeClient().onPermissionRequest(none);
        // With no OS permission at all, the request is denied outright.
        assertTrue(none.denied);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Capture camera = new Capture();
        shadowOf(web).getWebChromeClient().onPermissionRequest(camera);
        // With only CAMERA granted, the grant holds exactly video capture; audio and protected
        // media id are dropped.
        assertArrayEquals(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }, camera.granted);
    }

    @Test
    public void startUpAsksMissingPermissionsAtOnceAndTheBatteryScreenOnce() {
        // All three missing permissions go in one request, and the first activity started is the
        // battery-optimisation screen for this package.
        assertArrayEquals(RUNTIME, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, firstStarted.getAction());
        assertEquals("package:ai.stepon.maestro", firstStarted.getDataString());

        shadowOf(activity.getApplication()).grantPermissions(RUNTIME);
        // A second launch with everything granted asks for nothing and starts nothing, not even
        // the battery screen.
        activity = launchActivity();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(next());
    }
}
