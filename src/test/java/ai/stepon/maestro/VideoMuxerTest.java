/*
 * Checks, under Robolectric, that VideoMuxer.muxToMp4 joins the video track of one file with the
 * audio track of another into an MP4 at a given path. A shadow muxer records each written sample
 * and can be set to fail one track's writes or the final stop. Each test then compares the
 * recorded samples, the returned path (null on failure) and whether the output file is left
 * behind.
 */
package ai.stepon.maestro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoMuxerTest.RecordingMuxer.class)
public class VideoMuxerTest {
    /** Robolectric's muxer, also noting each sample as {track, time, first byte}. */
    @Implements(MediaMuxer.class)
    public static class RecordingMuxer extends ShadowMediaMuxer {
        /**
         * Entries look like "0@500000:7": track index, presentation time in microseconds, then the
         * byte at the buffer's offset. They are static so the tests can read them without a handle
         * on the shadow instance, and setUp clears them because they outlive each test.
         */
        static final List<String> samples = new ArrayList<>();
        /**
         * Index of the track whose writes throw; -1 matches no track, since track indices start at
         * 0.
         */
        static int failTrack = -1;
        static boolean failStop;

        @Implementation
        protected void writeSampleData(int track, ByteBuffer buf, MediaCodec.BufferInfo info) {
            if (track == failTrack) throw new IllegalStateException("write failed");
            // The absolute get leaves the buffer's position where the muxer code put it.
            samples.add(track + "@" + info.presentationTimeUs + ":" + buf.get(info.offset));
        }

        @Implementation
        protected static void nativeStop(long ptr) {
            // Throwing here, after every sample has been written, tests a failure at the very end
            // of muxing.
            if (failStop) throw new IllegalStateException("stop failed");
            ShadowMediaMuxer.nativeStop(ptr);
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private String out;

    @Before
    public void setUp() throws Exception {
        RecordingMuxer.samples.clear();
        RecordingMuxer.failTrack = -1;
        RecordingMuxer.failStop = false;
        // Only a path; nothing creates the file, so the failure tests can check that it is absent
        // afterwards.
        out = new File(tmp.getRoot(), "out.mp4").getPath();
        // video.mp4 holds one video sample starting with byte 7 and audio.m4a one audio sample
        // starting with 9, so the recorded byte tells the tracks apart.
        ShadowMediaExtractor.addTrack(toDataSource("video.mp4"),
                MediaFormat.createVideoFormat("video/avc", 64, 48), new byte[] { 7, 7, 7 });
        ShadowMediaExtractor.addTrack(toDataSource("audio.m4a"),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), new byte[] { 9, 9 });
    }

    @Test
    public void joinsBothTracksWithVideoTimesShiftedByTheOffset() {
        assertEquals(out, VideoMuxer.muxToMp4("video.mp4", "audio.m4a", out, 500_000));
        // With offset 500000, the video sample at time 0 is recorded at 500000 on track 0, while
        // the audio keeps time 0 on track 1.
        assertEquals(List.of("0@500000:7", "1@0:9"), RecordingMuxer.samples);
        assertTrue(new File(out).exists());
        RecordingMuxer.samples.clear();
        assertEquals(out, VideoMuxer.muxToMp4("video.mp4", "audio.m4a", out, -200_000));
        // With -200000 the video is expected at 0 rather than -200000, and the audio still at 0.
        assertEquals(List.of("0@0:7", "1@0:9"), RecordingMuxer.samples);
    }

    @Test
    public void anAudioFileWithoutAudioGivesVideoOnly() {
        // The audio source has only a video track, so just the video sample is written.
        assertEquals(out, VideoMuxer.muxToMp4("video.mp4", "video.mp4", out));
        assertEquals(List.of("0@0:7"), RecordingMuxer.samples);
    }

    @Test
    public void noVideoTrackReturnsNullAndMakesNoFile() {
        assertNull(VideoMuxer.muxToMp4("audio.m4a", "audio.m4a", out));
        assertFalse(new File(out).exists());
    }

    @Test
    public void aFailurePartWayRemovesThePartialFile() {
        // Track 1 is the audio, so the video sample is written first and then the audio write
        // throws.
        RecordingMuxer.failTrack = 1;
        assertNull(VideoMuxer.muxToMp4("video.mp4", "audio.m4a", out));
        assertEquals(List.of("0@0:7"), RecordingMuxer.samples);
        assertFalse(new File(out).exists());
    }

    @Test
    public void aFailedStopAfterAllSamplesReturnsNullAndRemovesTheFile() {
        RecordingMuxer.failStop = true;
        assertNull(VideoMuxer.muxToMp4("video.mp4", "audio.m4a", out));
        assertEquals(List.of("0@0:7", "1@0:9"), RecordingMuxer.samples);
        assertFalse(new File(out).exists());
    }
}
