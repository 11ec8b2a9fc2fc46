/*
 * Hosts a full-screen WebView that shows a web UI served by a local HTTP server on the loopback
 * address, and gives that page a JavaScript bridge for native actions. onCreate sets up the
 * WebView, asks for runtime permissions and a battery exemption, and starts the engine service. A
 * background thread then polls the server for up to a minute, and the UI thread loads either the
 * UI or an inline error page. Top-level navigation away from the local origin is handed to the
 * system. The bridge resolves recording names into FileProvider URIs, exports logs, and forwards
 * update calls to UpdateInstaller. onResume pushes the current recordings directory to the Python
 * module.
 */
package ai.stepon.maestro;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.chaquo.python.Python;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

    private static final String TAG = "Maestro";
    /**
     * isUiUrl compares scheme, host and port against this value. Because the port is explicit
     * here, getPort yields 8766, so a loopback URL with no port (port -1) counts as foreign.
     */
    private static final String UI_URL = "http://127.0.0.1:8766/";
    /**
     * Created in onCreate. The back handling and the load callbacks all go through this field.
     */
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets media in the page start playing without a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // The cache is bypassed, so every load of the UI is fetched from the local server.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        web.setWebViewClient(new WebViewClient() {
            // Only the local UI is shown inside the WebView (where the native
            // bridge lives); any other page is handed to the system.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Sub-frame navigations return false and load in place whatever their origin. Only
                // top-level navigations are checked.
                if (!request.isForMainFrame())
                    return false;
                return handOffNonUiUrl(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The String overload is for older WebView versions. A null URL is passed on as a
                // null Uri.
                return handOffNonUiUrl(url == null ? null : Uri.parse(url));
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grant only the camera/mic the OS has already allowed to this app;
                // everything else is denied.
                ArrayList<String> grant = new ArrayList<>();
                // Each requested resource is checked on its own. For example, a request for video
                // and audio while only CAMERA is granted grants just the video capture. Any other
                // resource type is never added.
                for (String r : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)
                            && checkSelfPermission(Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) grant.add(r);
                    else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)
                            && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) grant.add(r);
                }
                if (grant.isEmpty()) request.deny();
                else request.grant(grant.toArray(new String[0]));
            }
        });

        // Remote debugging of page contents is turned on for every WebView in the process,
        // regardless of build type.
        WebView.setWebContentsDebuggingEnabled(true);
        // The page reaches the bridge as the global MaestroNative. Bridge methods run on a WebView
        // background thread, not the UI thread.
        web.addJavascriptInterface(new WebBridge(), "MaestroNative");

        // requestPermissions is asynchronous, so the battery prompt and the service start below
        // happen without waiting for the user's answers.
        maybeRequestPermissions();
        requestStartupPermissionsOnce();
        startEngineService();

        // Wait for the local server in the background, then load the UI
        // (or an error page if it never came up).
        new Thread(() -> {
            // Each attempt is bounded by 500 ms connect and read timeouts plus a 300 ms pause.
            // That gives roughly one attempt every 0.3–1.3 s within the 60 s budget.
            boolean up = waitForServer(MainActivity.UI_URL, 60_000L);
            // WebView calls must happen on the UI thread, so the result is posted back there.
            runOnUiThread(() -> {
                if (up) {
                    web.loadUrl(MainActivity.UI_URL);
                } else {
                    // The error page is inline HTML with no base URL, so it needs nothing from the
                    // server.
                    web.loadData("<html><body style='font-family:sans-serif;padding:2em'>"
                                    + "<h2>Alpestro server did not start</h2>"
                                    + "<p>Inspect with <code>adb logcat -s Maestro python.stdout python.stderr</code>.</p>"
                                    + "</body></html>",
                            "text/html", "utf-8");
                }
            });
        }, "maestro-ui-wait").start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Push the currently resolved recordings directory to the Python engine
        // (it can change, e.g. after all-files access was granted in settings).
        if (!Python.isStarted())
            return;
        // The path is resolved on the UI thread. The Python call then runs on its own thread so
        // that importing the module and calling it never blocks the UI.
        String recs = MaestroService.recordingsDir(this).getAbsolutePath();
        new Thread(() -> {
            try {
                Python.getInstance().getModule("mobile_entry")
                        .callAttr("set_records_dir", recs);
            } catch (Throwable t) {
                Log.w(TAG, "set_records_dir push failed", t);
            }
        }, "maestro-records-dir").start();
    }

    // True if the URI points at the local UI server (same scheme, host and port).
    private static boolean isUiUrl(Uri u) {
        Uri ui = Uri.parse(UI_URL);
        // String.valueOf turns a null scheme or host into the text "null", so the comparison can't
        // throw. For example, a URI with no host fails the host check instead of crashing.
        return u != null
                && ui.getScheme().equalsIgnoreCase(String.valueOf(u.getScheme()))
                && ui.getHost().equalsIgnoreCase(String.valueOf(u.getHost()))
                && ui.getPort() == u.getPort();
    }

    // Keeps UI URLs in the WebView; opens anything else with the system.
    private boolean handOffNonUiUrl(Uri u) {
        // Returning false lets the WebView load the URL itself; returning true means the
        // navigation was consumed.
        if (isUiUrl(u))
            return false;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, u);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            Log.w(TAG, "could not open " + u, e);
        }
        // Returns true even when no app could open the link, so the WebView never navigates to a
        // foreign page.
        return true;
    }

    private void startEngineService() {
        Intent svc = new Intent(this, MaestroService.class);
        // From API 26 a service started this way must call startForeground promptly, or the
        // platform stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(svc);
        } else {
            startService(svc);
        }
    }

    // Requests the runtime permissions that are still missing, in one go.
    private void maybeRequestPermissions() {
        // Only missing permissions are collected, so a fully granted app shows no dialog.
        List<String> want = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            want.add(Manifest.permission.RECORD_AUDIO);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            want.add(Manifest.permission.CAMERA);
        // POST_NOTIFICATIONS exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            want.add(Manifest.permission.POST_NOTIFICATIONS);
        // All missing permissions go into one request; an empty list makes no request.
        if (!want.isEmpty()) requestPermissions(want.toArray(new String[0]), 1);
    }

    // Startup consent screens, each asked only once per install.
    private void requestStartupPermissionsOnce() {
        askBatteryExemptionOnce();
    }

    // Battery-optimization exemption; returns true if the settings screen was opened.
    private boolean askBatteryExemptionOnce() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // An app that is already exempt is not prompted and no flag is stored.
        if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName()))
            return false;
        SharedPreferences sp = getSharedPreferences("maestro", MODE_PRIVATE);
        if (sp.getBoolean("asked_battery", false))
            return false;
        // The flag is written before the settings screen is launched. So even if the launch fails,
        // the prompt is not retried on later starts.
        sp.edit().putBoolean("asked_battery", true).apply();
        try {
            startActivity(new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
            return true;
        } catch (Exception e) {
            Log.w(TAG, "battery-optimization exemption request failed", e);
            return false;
        }
    }

    // Android 11+: opens the all-files access settings for this app, falling back
    // to the general all-files access screen.
    private void openAllFilesAccessSettings() {
        // Below API 30 this does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return;
        try {
            // The per-app screen comes first. If it can't be resolved, the catch opens the general
            // all-files list instead.
            Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (Exception fallbackError) {
                Log.w(TAG, "all-files-access settings intent unavailable", fallbackError);
            }
        }
    }

    // MIME by extension: .mp4 and .webm as video/*, everything else as audio/*.
    private static String takeMime(String name) {
        String low = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return (low.endsWith(".mp4") || low.endsWith(".webm")) ? "video/*" : "audio/*";
    }

    // Locates a recording by its validated relative name (or, if that is
    // rejected, its base name) in the known recording directories, in order.
    private File findRecording(String name) {
        String relName = recordingRelName(name);
        // A name that fails validation falls back to its last segment. For example,
        // "../x/take.wav" is rejected because ".." starts with a dot, and it becomes "take.wav". A
        // valid name such as "session/take.wav" keeps its subfolder.
        String base = relName != null
                ? relName
                : new File(name == null ? "" : name).getName();
        // A null or empty name leaves an empty base, and the lookup ends with no result.
        if (base.isEmpty())
            return null;
        List<File> cands = new ArrayList<>();
        // Directories are tried in the order added, and the first existing match wins. So a name
        // present in several directories resolves to the earliest one.
        cands.add(MaestroService.recordingsDir(this));
        // The shared Recordings folders are checked only on API 30+. Below that, a null
        // placeholder is added and skipped in the loop, as is a null from getExternalFilesDir.
        cands.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new File(Environment.getExternalStorageDirectory(),
                "Recordings/Alpestro") : null);
        cands.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new File(Environment.getExternalStorageDirectory(),
                "Recordings/Maestro") : null);
        cands.add(getExternalFilesDir("recordings"));
        cands.add(new File(getFilesDir(), "maestro/recordings"));
        for (File d : cands) {
            if (d == null)
                continue;
            File direct = new File(d, base);
            if (direct.exists())
                return direct;
        }
        return null;
    }

    // Validates a relative recording path (at most three segments) against
    // traversal, hidden names and illegal characters; the "exports" tree is excluded.
    static String recordingRelName(String name) {
        if (name == null)
            return null;
        // The limit -1 keeps trailing empty strings. So "a/" gives ["a", ""], and a leading "/"
        // gives an empty first part; either empty part rejects the name.
        String[] parts = name.split("/", -1);
        // For example, "a/b/c/d" has four parts and is rejected.
        if (parts.length > 3)
            return null;
        for (String p : parts) {
            // A segment is rejected if it is empty, starts with a dot (which covers "." and ".."),
            // has surrounding whitespace, is over 160 chars, or contains \ : * ? " < > | or a
            // control char. (?s) lets .* span line breaks, so the forbidden character is found
            // wherever it sits.
            if (p.isEmpty() || p.startsWith(".") || !p.equals(p.trim())
                    || p.length() > 160
                    || p.matches("(?s).*[\\\\:*?\"<>|\\x00-\\x1f].*"))
                return null;
        }
        // "exports/x.wav" is rejected, matched case-insensitively, but a single segment named
        // "exports" still passes.
        if (parts.length > 1 && parts[0].equalsIgnoreCase("exports"))
            return null;
        // A valid name is returned unchanged, so callers use it directly as a relative path.
        return name;
    }

    // Sanitizes the log-export file name: only letters, digits, '.', '_' and '-'
    // survive; a bad shape falls back to a neutral name.
    private static String logFileName(String name) {
        // getName drops any directory part, then each other character becomes "_". For example,
        // "../my log.txt" becomes "my_log.txt".
        String safe = new File(name == null ? "" : name).getName()
                .replaceAll("[^A-Za-z0-9._-]", "_");
        // For example, "report.log" lacks ".txt" and becomes the fallback name, and so does any
        // result longer than 80 chars.
        return (safe.endsWith(".txt") && !safe.startsWith(".") && safe.length() <= 80) ? safe : "alpestro-log.txt";
    }

    // Saves the log to Downloads via MediaStore (API 29+). Returns true only if
    // the entry was published; a failed write removes it again.
    private boolean saveToDownloads(String file, byte[] bytes) throws IOException {
        ContentResolver cr = getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, file);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // While IS_PENDING is 1, the new entry is hidden from other apps until the write finishes.
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // MediaStore.Downloads requires API 29; saveLog checks the version before calling.
        Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (uri == null)
            return false;
        boolean written = false;
        try {
            try (OutputStream out = cr.openOutputStream(uri)) {
                // Returning here leaves written false, so the finally block deletes the empty
                // entry.
                if (out == null)
                    return false;
                out.write(bytes);
            }
            // Reached only after the stream closed without an exception.
            written = true;
        } finally {
            // On a null stream or a write exception, the half-made row is removed. The exception
            // still propagates, and saveLog turns it into "failed".
            if (!written)
                cr.delete(uri, null, null);
        }
        v.clear();
        v.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // Clearing IS_PENDING publishes the file; if no row was updated, the method returns false.
        return cr.update(uri, v, null, null) > 0;
    }

    private Uri recordingUri(File f) {
        // getUriForFile throws IllegalArgumentException for a file outside the paths configured
        // for this provider authority.
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
    }

    // Waits until the server answers at all: any response (even 404) means it's up.
    private boolean waitForServer(String url, long timeoutMs) {
        // The deadline is measured in wall-clock time from the first attempt.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(500);
                c.setReadTimeout(500);
                // getResponseCode returns -1 for a reply that is not valid HTTP. Any positive
                // status, even 404 or 500, counts as up.
                if (c.getResponseCode() > 0)
                    return true; // responded - the server is alive
            } catch (IOException ignored) {
            } finally {
                if (c != null)
                    c.disconnect();
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure, which shows the error page.
                return false;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first.
        if (web != null && web.canGoBack())
            web.goBack();
        else
            // No in-page history left: move the task to the background instead
            // of finishing the activity.
            moveTaskToBack(true);
    }

    // ── native bridge for the web UI ─────────────────────────────────────────
    // External links, recording files and log exports are handed to the system;
    // recording names are resolved to FileProvider URIs on the native side.
    private final class WebBridge {

        /**
         * The URL is launched as given, without the isUiUrl check used for navigation. A failure
         * is only logged, and the page gets no result.
         */
        @JavascriptInterface
        public void openExternal(String url) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                Log.e(TAG, "openExternal failed for " + url, e);
            }
        }

        // Open the recording in a player (type chosen by extension).
        @JavascriptInterface
        public void openRecording(String name) {
            try {
                // Goes through recordingRelName and findRecording. A missing file is only logged,
                // since the method returns nothing to the page.
                File f = findRecording(name);
                if (f == null) {
                    Log.w(TAG, "openRecording: not found " + name);
                    return;
                }
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The type comes from the requested name's extension. The read grant lets the
                // player open the content URI.
                i.setDataAndType(recordingUri(f), takeMime(name));
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                Log.e(TAG, "openRecording failed for " + name, e);
            }
        }

        // System share sheet for the recording file.
        @JavascriptInterface
        public void shareRecording(String name) {
            try {
                File f = findRecording(name);
                if (f == null) {
                    Log.w(TAG, "shareRecording: not found " + name);
                    return;
                }
                // The read grant sits on the inner SEND intent and the URI travels in
                // EXTRA_STREAM, so the chosen target can read the file.
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType(takeMime(name))
                        .putExtra(Intent.EXTRA_STREAM, recordingUri(f))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser makes the system show the share sheet every time, rather than
                // reusing a default app.
                Intent chooser = Intent.createChooser(send, "Share recording")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
            } catch (Exception e) {
                Log.e(TAG, "shareRecording failed for " + name, e);
            }
        }

        // ── all-files access ─────────────────────────────────────────────────
        // The page queries the current MANAGE_EXTERNAL_STORAGE state and can
        // open the matching settings screen.
        @JavascriptInterface
        public boolean hasAllFilesAccess() {
            // Always false below API 30.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && Environment.isExternalStorageManager();
        }

        @JavascriptInterface
        public void requestAllFilesAccess() {
            // Bridge calls arrive off the UI thread, so launching the settings screen is posted to
            // it.
            runOnUiThread(() -> openAllFilesAccessSettings());
        }

        // ── self-update (see UpdateInstaller) ────────────────────────────────
        @JavascriptInterface
        public boolean downloadUpdate(String url, String version) {
            // Returns whatever UpdateInstaller.start reports. Download and status get the
            // application context, while install receives the activity itself.
            return UpdateInstaller.start(getApplicationContext(), url, version);
        }

        @JavascriptInterface
        public String updateStatus() {
            return UpdateInstaller.status(getApplicationContext());
        }

        @JavascriptInterface
        public String installUpdate() {
            return UpdateInstaller.install(MainActivity.this);
        }

        // ── log export to the system ─────────────────────────────────────────
        // API 29+: saved to Downloads ("saved"); older: written to the cache and
        // offered through the share sheet ("shared"); "failed" otherwise.
        @JavascriptInterface
        public String saveLog(String name, String text) {
            // For example, a null name sanitizes to "" and falls back to the default log name.
            final String file = logFileName(name);
            // Null text is written as an empty UTF-8 file.
            byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore Downloads needs no storage permission.
                    return saveToDownloads(file, bytes) ? "saved" : "failed";
                }
                // API < 29: export internally and offer the system share sheet
                // (the receiving app reads it via FileProvider).
                File dir = new File(getCacheDir(), "logs");
                // If the folder is missing and mkdirs fails, the method returns "failed" without
                // writing anything.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return "failed";
                }
                File f = new File(dir, file);
                // An existing file of the same name in the cache is overwritten.
                try (OutputStream out = new FileOutputStream(f)) {
                    out.write(bytes);
                }
                Uri uri = FileProvider.getUriForFile(MainActivity.this,
                        getPackageName() + ".fileprovider", f);
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send, file).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // "shared" means only that the chooser was launched, not that any app accepted the
                // file.
                return "shared";
            } catch (Exception e) {
                Log.e(TAG, "saveLog failed for " + file, e);
                return "failed";
            }
        }
    }
}
