/*
 * Feeds generated sine waves through MasterEq, whose process changes an interleaved short array in
 * place, and measures the result. The tests cover samples left untouched when the equaliser is
 * inactive, level change at and far from a boosted band, clipping to the 16-bit range, bypass at
 * or above Nyquist, and separate filter state for each channel.
 */
package ai.stepon.maestro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MasterEqTest {
    private static final int RATE = 48000;

    /** Interleaved frames of a sine per channel (0 Hz = silence). */
    private static short[] tone(int frames, double amplitude, double... hz) {
        // For example, tone(4800, 8000, 1000, 0) gives 9600 shorts: a 1 kHz left channel peaking
        // at 8000, and a right channel of zeros, since sin(0) = 0.
        short[] pcm = new short[frames * hz.length];
        for (int i = 0; i < frames; i++)
            for (int c = 0; c < hz.length; c++)
                pcm[i * hz.length + c] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * hz[c] * i / RATE));
        return pcm;
    }

    /** Level of the second half (after the filter has settled), in dB. */
    private static double db(short[] pcm) {
        double sum = 0;
        for (int i = pcm.length / 2; i < pcm.length; i++) sum += (double) pcm[i] * pcm[i];
        // The mean square is converted to dB; only before/after differences are used, so the
        // reference level cancels out.
        return 10 * Math.log10(sum / (pcm.length / 2));
    }

    @Test
    public void flatOrDisabledIsInactiveAndLeavesSamplesAlone() {
        MasterEq eq = new MasterEq(RATE, 1);
        assertFalse(eq.isActive());
        short[] pcm = tone(4800, 8000, 1000);
        eq.process(pcm);
        // A fresh tone is the reference because process overwrote pcm.
        assertArrayEquals(tone(4800, 8000, 1000), pcm);
        eq.setBandGain(5, 6);
        assertTrue(eq.isActive());
        eq.setEnabled(false);
        assertFalse(eq.isActive());
        eq.setEnabled(true);
        eq.setBandGain(5, 0);
        assertFalse(eq.isActive());
    }

    @Test
    public void bandGainLiftsItsOwnFrequencyAndSparesAFarOne() {
        MasterEq eq = new MasterEq(RATE, 1);
        eq.setBandGain(5, 12);            // 1000 Hz
        short[] near = tone(RATE, 1000, 1000), far = tone(RATE, 1000, 16000);
        double nearBefore = db(near), farBefore = db(far);
        eq.process(near);
        // The far tone goes through a fresh equaliser asked for 30 dB, so the far check also
        // covers the clamp.
        eq = new MasterEq(RATE, 1);
        eq.setBandGain(5, 30);            // clamped to 12
        eq.process(far);
        // At its own frequency the band lifts the level by 12 dB, within 0.5 dB; the 16 kHz tone
        // moves less than 0.5 dB.
        assertEquals(12, db(near) - nearBefore, 0.5);
        assertEquals(0, db(far) - farBefore, 0.5);
    }

    @Test
    public void loudResultsClampToTheShortRange() {
        MasterEq eq = new MasterEq(RATE, 1);
        eq.setBandGain(5, 12);
        // A 12 dB lift is about ×3.98, so a peak of 30000 would reach about 119000; both short
        // extremes must be hit exactly.
        short[] pcm = tone(RATE / 10, 30000, 1000);
        eq.process(pcm);
        int max = Short.MIN_VALUE, min = Short.MAX_VALUE;
        for (short s : pcm) { max = Math.max(max, s); min = Math.min(min, s); }
        assertEquals(Short.MAX_VALUE, max);
        assertEquals(Short.MIN_VALUE, min);
    }

    @Test
    public void bandAtOrAboveNyquistIsBypassed() {
        MasterEq eq = new MasterEq(22050, 1);
        eq.setBandGain(9, 12);            // 16000 Hz >= 11025 Hz
        assertFalse(eq.isActive());
        short[] pcm = tone(2205, 8000, 5000);
        eq.process(pcm);
        assertArrayEquals(tone(2205, 8000, 5000), pcm);
    }

    @Test
    public void interleavedChannelsKeepTheirOwnState() {
        MasterEq stereo = new MasterEq(RATE, 2), mono = new MasterEq(RATE, 1);
        stereo.setBandGain(5, 12);
        mono.setBandGain(5, 12);
        // The right channel is silence, so the stereo left channel must match mono exactly and the
        // right must stay 0, which would fail if the channels shared filter state.
        short[] both = tone(4800, 8000, 1000, 0), left = tone(4800, 8000, 1000);
        stereo.process(both);
        mono.process(left);
        for (int i = 0; i < left.length; i++) {
            assertEquals(left[i], both[2 * i]);
            assertEquals(0, both[2 * i + 1]);
        }
    }
}
