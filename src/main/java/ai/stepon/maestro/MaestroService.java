/*
 * Runs an embedded Python server as a long-lived foreground service and passes media transport
 * controls between the system and that server. A plain start command promotes the service to
 * foreground and takes a wake lock. It then spawns one thread that copies bundled UI and model
 * assets into app storage and blocks in the Python serve call. Media-session callbacks and
 * notification buttons reach Python on short-lived threads, while Python pushes now-playing state
 * back through a static method that posts to the main looper to update the session and rebuild the
 * notification. Destruction releases the session and wake lock, and removing the task kills the
 * whole process.
 */
package ai.stepon.maestro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Foreground service that keeps the embedded Python engine alive and running while another
 * app is in the foreground.
 *
 * <p>The service owns the process-level lifetime: a persistent notification (mandatory for
 * foreground services), a partial wake lock, and a started Python thread running
 * {@code mobile_entry.serve(...)}.
 *
 * <p><b>Threading note.</b> {@link #onStartCommand} returns immediately; the blocking
 * {@code mobile_entry.serve} call runs on a dedicated thread spawned here — never on the
 * service's main thread. {@code START_STICKY} means Android may re-create this service from
 * a null intent, and it must keep serving regardless of whether any UI is attached.
 */
public class MaestroService extends Service {

    private static final String TAG = "Maestro";
    private static final String CHANNEL_ID = "maestro_engine";
    /**
     * Shared by startForeground and the later notify calls, so each now-playing update replaces
     * the foreground notification instead of adding a second one.
     */
    private static final int NOTIF_ID = 1;

    // Background-playback controls. A static handle so the long-lived Python server thread can
    // push now-playing state without being given the Service instance.
    private static volatile MaestroService instance = null;
    /**
     * Stays null when setupMediaSession threw and is cleared in onDestroy; every user checks for
     * null, and without a session the notification is built without the media style.
     */
    private MediaSession mediaSession;
    /**
     * updateNowPlaying returns early while this is null, so MediaSession and notification updates
     * only happen once onCreate has created it.
     */
    private Handler mainHandler;
    /**
     * Now-playing fields read by buildNotification and written only in applyNowPlaying, which runs
     * on the main looper, so the Python thread never touches them directly.
     */
    private String npTitle = "Alpestro";
    private String npArtist = "";
    private boolean npPlaying = false;

    /**
     * These strings are put into the notification PendingIntents by actionPI and matched again in
     * onStartCommand, so both sides must use the same values.
     */
    private static final String ACTION_TOGGLE = "ai.stepon.maestro.TOGGLE";
    private static final String ACTION_NEXT   = "ai.stepon.maestro.NEXT";
    private static final String ACTION_PREV   = "ai.stepon.maestro.PREV";

    private PowerManager.WakeLock wakeLock;
    /**
     * Keeps a second server thread from being spawned when onStartCommand runs again for the same
     * service instance.
     */
    private volatile boolean serverStarted = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;  // not a bound service
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is published before mainHandler is set, and updateNowPlaying checks both, so a
        // call landing between these two lines is dropped.
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        // SAFETY: setupMediaSession() is wrapped so a failure here can ONLY disable the
        // lock-screen controls — it must never abort service creation, which would prevent
        // the engine server thread (startPythonServer) from ever running.
        try {
            setupMediaSession();
        } catch (Throwable t) {
            Log.e(TAG, "media session setup failed (controls disabled, engine unaffected)", t);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Lock-screen / notification transport controls arrive as PendingIntents aimed back at
        // this service carrying our own ACTION_* strings. Forward those to the running Python
        // process and DON'T treat them like the initial "server start" command.
        String action = (intent != null) ? intent.getAction() : null;
        // Transport intents return early and skip foreground promotion, the wake lock and server
        // start; a null intent from a sticky restart gives a null action and falls through to the
        // start path.
        if (ACTION_TOGGLE.equals(action)) { dispatchToPython("toggle"); return START_STICKY; }
        if (ACTION_NEXT.equals(action))   { dispatchToPython("next");   return START_STICKY; }
        if (ACTION_PREV.equals(action))   { dispatchToPython("prev");   return START_STICKY; }

        // Promote to foreground synchronously, before anything else can be slow.
        startForegroundCompat();
        // Runs on every plain start; acquireWakeLock returns early when the lock is already held,
        // so repeated starts don't pile up locks.
        acquireWakeLock();
        if (!serverStarted) {
            // Set before the thread is spawned, so a start command arriving while that thread is
            // still staging assets sees true and does not launch another serve call.
            serverStarted = true;
            startPythonServer();  // returns immediately — serve() blocks on its own thread
        }
        // START_STICKY: if the process is killed by the OS, ask to be re-created (with a null
        // intent) without anyone re-launching the UI.
        return START_STICKY;
    }

    // ---- media session / transport controls -----------------------------------------------

    private void setupMediaSession() {
        mediaSession = new MediaSession(this, "Alpestro");
        mediaSession.setCallback(new MediaSession.Callback() {
            // Each callback only forwards a command string; the playing or paused state shown to
            // the system changes only when Python reports back through updateNowPlaying. onStop
            // maps to pause and does not stop the service.
            @Override public void onPlay()           { dispatchToPython("play"); }
            @Override public void onPause()          { dispatchToPython("pause"); }
            @Override public void onSkipToNext()     { dispatchToPython("next"); }
            @Override public void onSkipToPrevious() { dispatchToPython("prev"); }
            @Override public void onStop()           { dispatchToPython("pause"); }
        });
        // FLAG_HANDLES_* transport flags are deprecated/no-op on API 26+; only needed pre-O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        }
        // Activating the session lets the system route media buttons and lock-screen controls to
        // the callback above.
        mediaSession.setActive(true);
    }

    /** Hand a transport command to the running Python engine (used by all three surfaces).
     *  Runs OFF the main thread, since media-notification button taps and MediaSession
     *  callbacks both land on the main looper. */
    private void dispatchToPython(final String act) {
        // A new thread per command keeps the main looper free while the Python call runs; any
        // failure is only logged and nothing is retried.
        new Thread(() -> {
            try {
                Python.getInstance().getModule("mobile_entry").callAttr("media_command", act);
            } catch (Throwable t) {
                Log.e(TAG, "media_command failed: " + act, t);
            }
        }, "maestro-media-cmd").start();
    }

    /** Static, thread-safe entry point so mobile_entry (Python thread) can poke now-playing
     *  state without holding a service handle. Marshals to the main looper for MediaSession. */
    public static void updateNowPlaying(final String title, final String artist, final boolean playing) {
        // Reads the volatile field once, so an onDestroy that clears it concurrently cannot null
        // the reference between the check and the post.
        final MaestroService s = instance;
        if (s == null || s.mainHandler == null) return;
        s.mainHandler.post(() -> {
            try { s.applyNowPlaying(title, artist, playing); }
            catch (Throwable t) { Log.e(TAG, "updateNowPlaying failed", t); }
        });
    }

    private void applyNowPlaying(String title, String artist, boolean playing) {
        // Example: a null or empty title with a null artist stores the default title and an empty
        // artist, and buildNotification then shows the default text as content too.
        npTitle = (title != null && !title.isEmpty()) ? title : "Alpestro";
        npArtist = (artist != null) ? artist : "";
        npPlaying = playing;
        if (mediaSession != null) {
            mediaSession.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, npTitle)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, npArtist)
                    .build());
            // Speed is 1 when playing and 0 when paused, with an unknown position, and the action
            // mask advertises every command the session callback handles.
            mediaSession.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP)
                    .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                              PlaybackState.PLAYBACK_POSITION_UNKNOWN, playing ? 1f : 0f)
                    .build());
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Re-posting under NOTIF_ID rebuilds the notification so the toggle button's icon and
        // label follow npPlaying.
        if (nm != null) nm.notify(NOTIF_ID, buildNotification());
    }

    /**
     * Builds the first notification from the current now-playing fields; it runs before any slow
     * work in onStartCommand.
     */
    private void startForegroundCompat() {
        Notification n = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29+: declare the media-playback foreground service type.
            startForeground(NOTIF_ID, n,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, n);
        }
    }

    private void ensureChannel() {
        // Channels exist only from API 26. Creating a channel with an id that already exists adds
        // no duplicate, which lets buildNotification call this on every rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Alpestro engine", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Keeps the on-device engine running while other apps are in front.");
            ch.setShowBadge(false);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    /**
     * UPDATE_CURRENT reuses the matching PendingIntent and refreshes its intent on each rebuild;
     * IMMUTABLE keeps the holder from filling in fields of the intent.
     */
    private int piFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    private PendingIntent actionPI(String action) {
        Intent i = new Intent(this, MaestroService.class).setAction(action);
        // The action's hashCode serves as the request code, giving each of the three buttons its
        // own request code.
        return PendingIntent.getService(this, action.hashCode(), i, piFlags());
    }

    private Notification buildNotification() {
        ensureChannel();
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new copy on top.
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentPI = PendingIntent.getActivity(this, 0, open, piFlags());

        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);   // legacy ctor — deprecated but fine < O
        // Ongoing keeps the notification from being swiped away, and public visibility shows it in
        // full on the lock screen. An empty artist makes the content line fall back to the default
        // text.
        b.setContentTitle(npTitle)
         .setContentText(npArtist.isEmpty() ? "Alpestro" : npArtist)
         .setSmallIcon(android.R.drawable.ic_media_play)
         .setContentIntent(contentPI)
         .setOngoing(true)
         .setVisibility(Notification.VISIBILITY_PUBLIC);

        // Failures here are caught so the notification still builds with its basic fields, which
        // startForeground needs in order to succeed.
        try {
            // Standard media buttons via plain Notification.Action (avoids androidx).
            int ppIcon = npPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
            String ppLabel = npPlaying ? "Pause" : "Play";
            b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "Prev", actionPI(ACTION_PREV)).build());
            b.addAction(new Notification.Action.Builder(ppIcon, ppLabel, actionPI(ACTION_TOGGLE)).build());
            b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "Next", actionPI(ACTION_NEXT)).build());
            if (mediaSession != null) {
                // The compact-view indices 0, 1 and 2 refer to Prev, toggle and Next in the order
                // they were added, so reordering the addAction calls changes the compact view.
                b.setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
            }
        } catch (Throwable t) {
            Log.e(TAG, "media-style notification failed; using plain", t);
        }
        return b.build();
    }

    private void acquireWakeLock() {
        // Returns early when the lock is held, so repeated start commands keep one lock instead of
        // overwriting the field and losing track of the held one.
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "maestro:engine");
        // Not reference-counted, so the single release in onDestroy frees the lock no matter how
        // many times acquire ran.
        wakeLock.setReferenceCounted(false);
        // No acquire timeout: the lock is released in onDestroy.
        wakeLock.acquire();
    }

    private void startPythonServer() {
        // These values are computed on the calling thread before the worker starts, and
        // recordingsDir may rename or create directories at this point.
        final File filesDir = getFilesDir();                       // app-private, writable
        final File wwwDir = new File(filesDir, "www");
        final String version = appVersionName();
        final String recs = recordingsDir().getAbsolutePath();

        // serve() blocks on this thread for as long as the server runs.
        new Thread(() -> {
            // Staging failures are logged and the thread still goes on to serve, so the engine
            // starts with whatever was copied.
            try {
                copyAssetDir("www", wwwDir);                        // stage embedded UI for file-serve
            } catch (IOException e) {
                Log.e(TAG, "failed to stage UI assets", e);
            }
            try {
                stageModelsIfNeeded(filesDir);                      // stage bundled on-device models
            } catch (IOException e) {
                Log.e(TAG, "failed to stage model assets", e);
            }
            try {
                // Python.start runs at most once per process with the service as context; an
                // interpreter already started in this process is reused.
                if (!Python.isStarted()) {
                    Python.start(new AndroidPlatform(this));
                }
                Python.getInstance().getModule("mobile_entry")
                        .callAttr("serve",
                                  filesDir.getAbsolutePath(),         // writable root
                                  wwwDir.getAbsolutePath(),           // static UI
                                  version,                            // app version name
                                  recs);                              // recordings dir
            } catch (Throwable t) {
                // Catch Throwable, not Exception — an error during init should still be
                // logged rather than silently killing this thread with no trace.
                Log.e(TAG, "python server crashed", t);
            }
        }, "maestro-server").start();
    }

    /** Copy the bundled on-device models (app assets models/... → files/models/...).
     *  Skips files already staged with matching size. Called from the Python-server
     *  thread, so it never touches the main thread. */
    private void stageModelsIfNeeded(File filesDir) throws IOException {
        String[] roots = getAssets().list("models");
        // Each top-level entry under models goes through copyAssetFile, which treats it as a
        // single file.
        if (roots == null || roots.length == 0) return;  // no models packaged
        File modelsDir = new File(filesDir, "models");
        for (String m : roots) {
            File dest = new File(modelsDir, m);
            // -1 marks an unknown length. Example: a 4096-byte asset with a 4096-byte staged file
            // is skipped, while a 1000-byte staged file, a missing file or an unknown length is
            // copied again.
            long assetLen = -1;
            try (AssetFileDescriptor fd = getAssets().openFd("models/" + m)) {
                assetLen = fd.getLength();
            } catch (IOException ignored) {
                // Compressed/unknown-length asset — fall through and (re)copy.
            }
            if (dest.exists() && assetLen >= 0 && dest.length() == assetLen) continue;
            copyAssetFile("models/" + m, dest);
        }
    }

    /** Single resolver for where recordings live. With all-files access on API 30+ this is the
     *  public Recordings/Alpestro dir (moving an older Recordings/Maestro dir there if present,
     *  or using the old dir in place if the move fails); otherwise the app's external (or
     *  internal) files dir. */
    static synchronized File recordingsDir(Context ctx) {
        // Synchronized on the class, so two callers cannot both try the rename. The shared path
        // needs both API 30 and all-files access; otherwise, or when the shared dir can't be made,
        // the app-specific dir below is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                Environment.isExternalStorageManager()) {
            File pub = new File(Environment.getExternalStorageDirectory(),
                    "Recordings/Alpestro");
            File old = new File(Environment.getExternalStorageDirectory(),
                    "Recordings/Maestro");
            if (!pub.exists() && old.isDirectory()) {
                // If the rename fails but pub already exists as a directory, the code falls
                // through and returns pub.
                if (old.renameTo(pub)) {
                    Log.i(TAG, "recordings: moved " + old + " to " + pub);
                } else if (!pub.isDirectory()) {
                    // Move failed: serve the old dir in place rather than risk
                    // splitting files across two locations.
                    Log.w(TAG, "recordings: could not move " + old + " to " + pub
                            + "; using it");
                    return old;
                }
            }
            if (pub.isDirectory() || pub.mkdirs()) return pub;
        }
        // getExternalFilesDir returns null when shared storage is unavailable, which is why an
        // internal fallback follows.
        File ext = ctx.getExternalFilesDir("recordings");
        if (ext == null) ext = new File(ctx.getFilesDir(), "maestro/recordings");
        ext.mkdirs();
        return ext;
    }

    /**
     * Instance shortcut that startPythonServer uses to pass the service itself as the context.
     */
    private File recordingsDir() { return recordingsDir(this); }

    private String appVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any lookup failure yields an empty string instead of aborting server start.
            return "";
        }
    }

    /** Recursively copy a directory tree from the APK assets to a real filesystem path.
     *  Used to expose the embedded static UI to the server. */
    private void copyAssetDir(String assetPath, File dest) throws IOException {
        AssetManager am = getAssets();
        // Example: if www lists index.html and js, dest is created and the method recurses into
        // www/index.html and www/js; an entry with no listing is copied as a file.
        String[] children = am.list(assetPath);
        if (children == null || children.length == 0) {
            // An asset path with no children is a file, not a directory.
            copyAssetFile(assetPath, dest);
            return;
        }
        // An existing dest is reused, and files from an earlier run get overwritten because
        // FileOutputStream truncates by default.
        if (!dest.exists() && !dest.mkdirs()) {
            throw new IOException("mkdir failed: " + dest);
        }
        for (String child : children) {
            copyAssetDir(assetPath + "/" + child, new File(dest, child));
        }
    }

    private void copyAssetFile(String assetPath, File dest) throws IOException {
        File parent = dest.getParentFile();
        // Creates missing parent folders, such as files/models when the first model is staged.
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (InputStream in = getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(dest)) {
            // Copies in 8 KiB chunks until read reports end of stream; try-with-resources closes
            // both streams even when a read or write fails.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app from recents means "really close": lift the service out of
        // foreground, stop it, then kill our own process so the engine goes with it.
        stopForeground(STOP_FOREGROUND_REMOVE);
        // killProcess follows immediately, so onDestroy may not get to run; the wake lock, the
        // session and the serve thread then end with the process.
        stopSelf();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onDestroy() {
        try {
            // Deactivate before release so the system stops routing controls; errors are ignored
            // so that teardown still reaches the wake lock.
            if (mediaSession != null) { mediaSession.setActive(false); mediaSession.release(); }
        } catch (Throwable ignored) { /* best-effort */ }
        mediaSession = null;
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        // Clearing instance makes later updateNowPlaying calls return early, though runnables
        // already posted keep their own reference.
        instance = null;
        // The Python server thread is not stopped here; its lifetime is bound to the process.
        super.onDestroy();
    }
}
