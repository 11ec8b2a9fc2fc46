/*
 * Copies the first video track of one file and the first audio track of another into a new MP4
 * sample by sample, keeping each sample's bytes and timestamps and adding an optional delay to the
 * video timestamps. muxToMp4 opens one extractor per input, registers the tracks with the muxer,
 * starts it, then copies all video samples followed by all audio samples through copyTrack. Its
 * finally block always releases the extractors and the muxer. Failures return null and delete the
 * output path.
 */
package ai.stepon.maestro;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Muxes a separately-recorded video file and audio file into one MP4, with no
 * decode and no re-encode — just two {@link MediaExtractor}s feeding one
 * {@link MediaMuxer}.
 *
 * Pure I/O, so it runs on whatever worker thread the caller holds and needs
 * no Looper. A missing audio track yields a video-only MP4 rather than
 * failing.
 */
public final class VideoMuxer {

    private static final String TAG = "Maestro";
    // Largest single sample the copy buffer holds.
    private static final int MAX_SAMPLE = 1 << 20;

    private VideoMuxer() {}

    /**
     * Combine the video track of {@code videoPath} with the audio track of
     * {@code audioPath} into {@code outPath} (MP4). Returns {@code outPath} on
     * success, or {@code null} on error — in which case the partial output, if
     * any, is removed.
     */
    public static String muxToMp4(String videoPath, String audioPath, String outPath) {
        // A zero offset leaves video timestamps unchanged.
        return muxToMp4(videoPath, audioPath, outPath, 0L);
    }

    /**
     * Same as the three-arg form, with every video sample's timestamp shifted
     * later by {@code videoOffsetUs}; negative offsets are treated as zero.
     */
    public static String muxToMp4(String videoPath, String audioPath, String outPath,
            long videoOffsetUs) {
        MediaExtractor vExt = null;
        MediaExtractor aExt = null;
        MediaMuxer muxer = null;
        // Records whether muxer.start() succeeded and the muxer is not yet stopped; stop() is
        // only valid after start, so the finally block calls it only when this is true.
        boolean started = false;
        try {
            vExt = new MediaExtractor();
            vExt.setDataSource(videoPath);
            int vTrack = selectTrack(vExt, "video/");
            // A file with no video track fails outright; the muxer has not been created yet, so no
            // output is made.
            if (vTrack < 0) {
                Log.e(TAG, "muxToMp4: no video track in " + videoPath);
                return null;
            }
            MediaFormat vFmt = vExt.getTrackFormat(vTrack);

            aExt = new MediaExtractor();
            aExt.setDataSource(audioPath);
            int aTrack = selectTrack(aExt, "audio/");
            // An audio file without an audio track leaves aFmt null and the output video-only, but
            // an unreadable audioPath still throws from setDataSource and fails the whole call.
            MediaFormat aFmt = (aTrack >= 0) ? aExt.getTrackFormat(aTrack) : null;

            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // All tracks must be added before start(); aOut stays -1 when there is no audio.
            int vOut = muxer.addTrack(vFmt);
            int aOut = (aFmt != null) ? muxer.addTrack(aFmt) : -1;
            muxer.start();
            started = true;

            // Negative offsets clamp to 0, so -200000 becomes 0, while 500000 moves a video sample
            // at 33333 us to 533333 us. Audio is copied unshifted.
            copyTrack(vExt, vTrack, muxer, vOut, Math.max(0L, videoOffsetUs));
            if (aOut >= 0) {
                copyTrack(aExt, aTrack, muxer, aOut, 0L);
            } else {
                Log.w(TAG, "muxToMp4: no audio track in " + audioPath + " — video-only output");
            }
            // muxer.stop() finishes the file; if it fails, the catch below removes it and returns
            // null. started is cleared first so the finally block does not stop the muxer again.
            started = false;
            muxer.stop();
            return outPath;
        } catch (Exception e) {
            Log.e(TAG, "muxToMp4 failed (" + videoPath + " + " + audioPath + ")", e);
            // Drop a truncated MP4 so we never hand back a partial file.
            deleteQuietly(outPath);
            return null;
        } finally {
            if (muxer != null) {
                if (started) {
                    try {
                        muxer.stop();
                    } catch (Exception e) {
                        Log.e(TAG, "muxToMp4: muxer.stop failed", e);
                        deleteQuietly(outPath);
                    }
                }
                try {
                    // release() runs whether or not start or stop succeeded, and its own errors
                    // are ignored so the extractors are still released.
                    muxer.release();
                } catch (Exception ignored) {}
            }
            releaseQuietly(vExt);
            releaseQuietly(aExt);
        }
    }

    private static int selectTrack(MediaExtractor ext, String mimePrefix) {
        // Returns the first track whose MIME starts with the prefix, e.g. "video/avc" for
        // "video/", or -1 when none does.
        for (int i = 0; i < ext.getTrackCount(); i++) {
            MediaFormat fmt = ext.getTrackFormat(i);
            String mime = fmt.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) return i;
        }
        return -1;
    }

    private static void copyTrack(MediaExtractor ext, int inTrack,
            MediaMuxer muxer, int outTrack, long shiftUs) throws IOException {
        // Only this track is selected, so readSampleData returns its samples alone and a negative
        // size once it is exhausted.
        ext.selectTrack(inTrack);
        ByteBuffer buf = ByteBuffer.allocate(MAX_SAMPLE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int size = ext.readSampleData(buf, 0);
            if (size < 0) break;
            // The buffer is reused: each sample is written from offset 0 with its own size before
            // the next read overwrites it.
            info.offset = 0;
            info.size = size;
            info.presentationTimeUs = ext.getSampleTime() + shiftUs;
            // Only the sync flag is carried over, as the key-frame flag the muxer takes; other
            // extractor flags are dropped.
            info.flags = (ext.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            muxer.writeSampleData(outTrack, buf, info);
            ext.advance();
        }
        ext.unselectTrack(inTrack);
    }

    private static void releaseQuietly(MediaExtractor ext) {
        if (ext != null) {
            try {
                ext.release();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Used both when the copy fails and when stop() fails; a missing file is not an error, and any
     * exception is swallowed so cleanup cannot replace the original failure.
     */
    private static void deleteQuietly(String path) {
        try {
            File f = new File(path);
            if (f.exists() && !f.delete()) {
                // Best effort, but flag a stale truncated MP4 we couldn't
                // remove so it's findable in logs rather than silently left.
                Log.w(TAG, "muxToMp4: could not delete partial output " + path);
            }
        } catch (Exception ignored) {}
    }
}
