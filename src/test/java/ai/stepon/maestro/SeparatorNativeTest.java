/*
 * Loads a small ONNX model through SeparatorNative and checks three things. Inference must return
 * the model's output. The providers string must name exactly the execution providers the runtime
 * offers, ending with cpu. A missing model file must throw from the constructor.
 */
package ai.stepon.maestro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtProvider;

import java.io.File;
import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The model in src/test/data/scale.onnx computes y = 2x + 1 for a float input x of shape [1, n]. */
@RunWith(RobolectricTestRunner.class)
public class SeparatorNativeTest {
    /**
     * The path is made absolute from the working directory, which must be the project root.
     */
    private static final String MODEL = new File("src/test/data/scale.onnx").getAbsolutePath();

    @Test
    public void infersTheModelsOutputForTheGivenShape() throws Exception {
        SeparatorNative sep = new SeparatorNative(MODEL, "cpu", 1);
        try {
            // By y = 2x + 1: 0→1, 1→3, 2→5 and -1→-1.
            assertArrayEquals(new float[] { 1, 3, 5, -1 },
                    sep.infer(new float[] { 0, 1, 2, -1 }, new long[] { 1, 4 }), 0f);
            assertEquals("cpu", sep.providers());   // the exact spec "cpu" adds no XNNPACK
        } finally {
            // Closed in finally, so the native session is released even when an assertion fails.
            sep.close();
        }
    }

    @Test
    public void providersNameWhatWasRegisteredAndEndWithCpu() throws Exception {
        EnumSet<OrtProvider> available = OrtEnvironment.getAvailableProviders();
        // For each spec, including null and mixed case, xnnpack and nnapi appear exactly when the
        // runtime offers them.
        for (String spec : new String[] { null, "NNAPI-FP16", "cpu-only" }) {
            SeparatorNative sep = new SeparatorNative(MODEL, spec);
            String p = sep.providers();
            sep.close();
            assertTrue(p, p.endsWith("cpu"));
            assertEquals(p, available.contains(OrtProvider.XNNPACK), p.contains("xnnpack"));
            assertEquals(p, available.contains(OrtProvider.NNAPI), p.contains("nnapi"));
        }
    }

    @Test
    public void aMissingModelThrows() {
        // The one-argument constructor fails with OrtException when the file does not exist.
        assertThrows(OrtException.class, () -> new SeparatorNative("/nonexistent/model.onnx"));
    }
}
