/*
 * Applies a 10-band graphic equalizer to 16-bit interleaved PCM in place. Each band is a peaking
 * biquad whose coefficients build recomputes from that band's gain, the sample rate and a fixed Q.
 * setBandGain rebuilds one band at a time and keeps the filter memory. process runs every active
 * band in series on each sample, with separate delay state per band and channel, then rounds and
 * clamps back to the short range.
 */
package ai.stepon.maestro;

import java.lang.reflect.Array;

/** A 10-band master graphic equalizer: one biquad peaking filter per band
 *  (±12 dB) applied in place to interleaved PCM. Disabled (or all bands flat) ⇒
 *  {@link #isActive()} is false, so callers can skip {@link #process}. */
final class MasterEq {

    private static final double Q = 1.4;  // peaking filter quality factor

    /** The 10 band centers, ascending (Hz). */
    static final double[] FREQS = { 31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000 };

    private final int n = FREQS.length;
    private final double[] gainsDb = new double[n];   // set by setBandGain
    private final double[][] coef = new double[n][5]; // b0,b1,b2,a1,a2 (a0 normalised)
    /** Per-band, per-channel DF-II-T state [band][channel], sized to the
     *  stream's channel count. */
    private final int channels;
    /**
     * This state carries over between process calls. Since the channel index restarts at 0 in each
     * call, every buffer must start on a frame boundary.
     */
    private final double[][] z1, z2;
    private boolean enabled = true;   // master on/off toggle
    private boolean active = false;   // any band with a real gain
    private final int sampleRate;

    /** {@code sampleRate} — the decoded PCM rate (the coefficients depend on it);
     *  bands at or above {@code sampleRate/2} are bypassed. {@code channels} sizes
     *  the per-channel delay lines. */
    MasterEq(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        // A channel count below 1 is treated as mono.
        this.channels = Math.max(1, channels);
        this.z1 = new double[n][this.channels];
        this.z2 = new double[n][this.channels];
        // Every band starts at 0 dB, so all bands begin inactive and isActive is false.
        for (int b = 0; b < n; b++) build(b);
    }

    void setEnabled(boolean on) { enabled = on; }

    /** Set one band's gain (dB, clamped to ±12). Rebuilds only that band's
     *  coefficients; the biquad delay state persists. */
    void setBandGain(int band, double gainDb) {
        if (band < 0 || band >= n) return;
        // For example, 15 dB becomes 12 and -20 becomes -12.
        double g = Math.max(-12, Math.min(12, gainDb));
        // An unchanged gain skips the rebuild entirely.
        if (g == gainsDb[band]) return;
        gainsDb[band] = g;
        build(band);
    }

    /** True when the EQ is enabled AND at least one band has a non-zero gain. */
    boolean isActive() { return enabled && active; }

    private void build(int b) {
        double f = FREQS[b], g = gainsDb[b];
        // For example, at 22050 Hz the limit is 11025 Hz, so the 16000 Hz band is bypassed.
        if (f >= sampleRate * 0.5) {   // at/above Nyquist at the source rate: bypass
            coef[b] = new double[] { 1, 0, 0, 0, 0 };
            bandActive[b] = false;
        } else {
            // A is the amplitude factor: 12 dB gives about 1.995, and 0 dB gives 1, which makes
            // the numerator and denominator equal so the band passes samples unchanged.
            double A = Math.pow(10, g / 40.0), w0 = 2 * Math.PI * f / sampleRate;
            double cosw = Math.cos(w0), alpha = Math.sin(w0) / (2 * Q);
            double b0 = 1 + alpha * A, b1 = -2 * cosw, b2 = 1 - alpha * A;
            double a0 = 1 + alpha / A, a1 = -2 * cosw, a2 = 1 - alpha / A;
            coef[b] = new double[] { b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0 };
            bandActive[b] = Math.abs(g) > 0.01;
        }
        active = anyActive();
    }

    private boolean anyActive() {
        for (int i = 0; i < n; i++) if (bandActive[i]) return true;
        return false;
    }

    /** Filter interleaved PCM in place (clamped back to short). Each active band
     *  is a serial biquad, run per channel (direct-form II transposed). */
    void process(short[] pcm) {
        int ch = channels;
        for (int i = 0; i < pcm.length; i++) {
            // For example, in stereo sample index 5 belongs to channel 1.
            int c = (ch == 1) ? 0 : (i % ch);
            double x = pcm[i];
            for (int b = 0; b < n; b++) {
                if (!bandActive[b]) continue;
                double[] k = coef[b];
                double y = k[0] * x + z1[b][c];
                z1[b][c] = k[1] * x - k[3] * y + z2[b][c];
                z2[b][c] = k[2] * x - k[4] * y;
                x = y;
            }
            // Clamping before the cast prevents wraparound; 40000.0 becomes 32767, not a negative
            // value.
            if (x > Short.MAX_VALUE) x = Short.MAX_VALUE;
            else if (x < Short.MIN_VALUE) x = Short.MIN_VALUE;
            pcm[i] = (short) Math.round(x);
        }
    }

    /** Per-band active flag: gain above the 0.01 dB epsilon and below Nyquist;
     *  inactive bands are skipped in {@link #process}. */
    private final boolean[] bandActive = new boolean[n];
}
