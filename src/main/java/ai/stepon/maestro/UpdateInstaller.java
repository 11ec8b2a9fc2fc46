/*
 * Downloads an update APK through DownloadManager into one fixed file in the app's external
 * Downloads directory, reports the download's progress, and hands the finished file to the system
 * package installer. start() retires any earlier download and records the new download id and
 * version in private preferences. status() reads that record, queries DownloadManager and turns
 * its status into a small JSON answer, and install() opens the installer once status() has
 * reported done. The preferences record and the single file are the state all three share. start()
 * and status() are synchronized on the class, so their read, remove and write steps on that record
 * do not interleave.
 */
package ai.stepon.maestro;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;

/**
 * The download + install half of the update flow. The download runs in
 * DownloadManager and lands in the app-scoped external Downloads dir; the
 * finished APK is handed to the system package installer, where the user
 * confirms.
 *
 * Everything here fails soft: errors are logged and reported through the
 * return values rather than thrown.
 */
final class UpdateInstaller {

    private static final String TAG = "Maestro";

    /** The single APK we ever download - overwritten per download. */
    private static final String FILE = "maestro-update.apk";

    /** The running download id + the version it was for, so a later status can
     *  tell whether the thing it was watching has since become the installed
     *  version. */
    private static final String PREFS = "maestro_update";

    /**
     * The MIME type is used both for the download request and for the installer intent.
     */
    private static final String APK = "application/vnd.android.package-archive";

    private UpdateInstaller() {}

    /**
     * All state lives in this private file under two keys: "id", the DownloadManager id or -1 when
     * there is none, and "version", the display version that download was started for.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File file(Context ctx) {
        // This must resolve to the same place that setDestinationInExternalFilesDir writes to in
        // start(), or status() and install() would look at a different file.
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(dir, FILE);
    }

    /** The numeric part of a "0.1.N" version, or 0 when there is not one we can
     *  use: 0.1.95 -> 95. */
    static int versionOf(String display) {
        // Any other shape gives 0: "0.2.5" fails the prefix, "0.1.95-beta" throws on parse and is
        // caught, and null returns at once. Callers read 0 as unknown.
        if (display == null) return 0;
        if (!display.startsWith("0.1.")) return 0;
        try {
            return Integer.parseInt(display.substring(4));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** This build's version number, read from its versionName. */
    private static int installedVersion(Context ctx) {
        try {
            // A null or differently shaped versionName ends as 0 through versionOf, and a lookup
            // failure also maps to 0, so status() skips its cleanup rather than failing.
            String name = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionName;
            return versionOf(name);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Start downloading [url] as [version], replacing any download already
     * running. Returns false if the download could not be started.
     */
    static synchronized boolean start(Context ctx, String url, String version) {
        try {
            DownloadManager dm = (DownloadManager)
                    ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            // One download at a time, one file: starting another means retiring
            // the running one rather than juggling two.
            long old = prefs(ctx).getLong("id", -1);
            if (old >= 0) dm.remove(old);
            // Clear out a previous file with the same name before downloading.
            File stale = file(ctx);
            if (stale.exists() && !stale.delete()) {
                Log.w(TAG, "update: could not delete the previous download");
            }

            // Metered and roaming networks are both allowed, and the notification stays visible
            // after the download completes.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
                    .setMimeType(APK)
                    .setTitle("Alpestro " + version)
                    .setDescription("Alpestro update")
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true)
                    .setDestinationInExternalFilesDir(ctx,
                            Environment.DIRECTORY_DOWNLOADS, FILE);
            // enqueue returns at once; the id is stored together with the version so status() can
            // later match the download to the build it was for. Any exception, such as an
            // unparseable url, lands in the catch and yields false.
            long id = dm.enqueue(req);
            prefs(ctx).edit().putLong("id", id).putString("version", version).apply();
            Log.i(TAG, "update: downloading Alpestro " + version);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "update: download could not start", e);
            return false;
        }
    }

    /**
     * The download's state as JSON - `none`, `pending`, `running`, `paused`,
     * `done`, `failed` - with the version and, when known, the byte counts and
     * reason. `done` means the file is ready to install.
     */
    static synchronized String status(Context ctx) {
        // Every return path hands back this object, so callers always get at least state and
        // version, even when the query throws part-way.
        JSONObject out = new JSONObject();
        try {
            SharedPreferences p = prefs(ctx);
            long id = p.getLong("id", -1);
            String version = p.getString("version", "");
            out.put("state", "none");
            out.put("version", version);
            if (id < 0) return out.toString();
            DownloadManager dm = (DownloadManager)
                    ctx.getSystemService(Context.DOWNLOAD_SERVICE);

            // A remembered download may be for something we have since become.
            // The APK never deletes itself once installed, so without this,
            // status() would answer `done` for a build we are already running.
            int inst = installedVersion(ctx);
            // Example: stored "0.1.95" while running 0.1.95 or 0.1.96 gives 95 <= 95 or 95 <= 96,
            // so the record, the DownloadManager entry and the file are all dropped and state
            // stays none. An inst of 0 means the running version is unknown, so the check is
            // skipped rather than wiping a live download.
            if (inst > 0 && versionOf(version) <= inst) {
                dm.remove(id);
                File f = file(ctx);
                if (f.exists() && !f.delete()) {
                    Log.w(TAG, "update: could not delete the installed download");
                }
                // Clearing both keys makes the next call return early at the id < 0 check.
                p.edit().clear().apply();
                return out.toString();
            }

            try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(id))) {
                // An id that DownloadManager no longer knows leaves state at none, and the stored
                // record is kept.
                if (c == null || !c.moveToFirst()) return out.toString();
                int st = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                // The "done" key holds the byte count so far, separate from the "done" state word;
                // total may be -1 until the size is known.
                out.put("done", c.getLong(c.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                out.put("total", c.getLong(c.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                // reason only carries meaning for failed or paused downloads.
                out.put("reason", c.getInt(c.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_REASON)));
                String state;
                switch (st) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        // A file that has since been deleted is not "done".
                        state = file(ctx).exists() ? "done" : "failed";
                        break;
                    case DownloadManager.STATUS_FAILED:
                        state = "failed";
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        state = "paused";
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        state = "running";
                        break;
                    // STATUS_PENDING and any status not listed above read as pending.
                    default:
                        state = "pending";
                }
                out.put("state", state);
            }
        } catch (Exception e) {
            Log.w(TAG, "update: status failed", e);
        }
        return out.toString();
    }

    /**
     * Hand the downloaded APK to the package installer. Returns a word saying
     * what is on screen now: `started` is the confirmation dialog, `permission`
     * is the Settings page where the user may allow installs from this app, and
     * `missing` means there is no usable APK or the handoff failed.
     */
    static String install(Context ctx) {
        try {
            File f = file(ctx);
            // An empty file counts as missing, just as an absent one does.
            if (!f.exists() || f.length() == 0) return "missing";

            // Since 8.0 an app may only offer installs if the user has allowed
            // it; send the user to that setting first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager pm = ctx.getPackageManager();
                // Returning "permission" starts no install; a later call is needed once the user
                // has allowed installs from this app.
                if (!pm.canRequestPackageInstalls()) {
                    Intent s = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + ctx.getPackageName()));
                    // NEW_TASK is required because ctx need not be an Activity.
                    s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(s);
                    return "permission";
                }
            }

            // Served through the FileProvider rather than as a file:// URI.
            Uri uri = FileProvider.getUriForFile(
                    ctx, ctx.getPackageName() + ".fileprovider", f);
            // GRANT_READ_URI_PERMISSION lets the installer read the content URI.
            Intent i = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(i);
            return "started";
        } catch (Exception e) {
            Log.e(TAG, "update: install failed", e);
            return "missing";
        }
    }
}
