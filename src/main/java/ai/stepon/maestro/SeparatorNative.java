/*
 * Wraps an ONNX Runtime session for a single-input float model. The constructor picks the intra-op
 * thread count, registers execution providers in priority order from a spec string, and creates
 * the session. It also records the first input name and a summary of the providers that were
 * added. infer wraps the caller's array as that input, runs the session and returns the first
 * output as a new flat array. close releases the session.
 */
package ai.stepon.maestro;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.providers.NNAPIFlags;

import android.util.Log;

import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.EnumSet;

/**
 * ONNX Runtime separator session: chooses execution providers (NNAPI, XNNPACK,
 * CPU) from a spec string and runs one float tensor per {@link #infer} call.
 *
 * USE: {@code new SeparatorNative(path)} -> {@link #providers()} (what was
 * configured), then {@link #infer(float[], long[])} per window -> {@link #close()}.
 */
public final class SeparatorNative {
    private static final String TAG = "Maestro";

    /**
     * getEnvironment returns the process-wide ONNX Runtime environment.
     */
    private final OrtEnvironment env;
    private final OrtSession session;
    /**
     * Only the model's first input is ever fed.
     */
    private final String inputName;
    private final String providers;

    /**
     * @param modelPath  path to the .onnx file
     * @param epSpec     provider spec (lower-cased): contains "nnapi" ⇒ NNAPI is
     *                   added ("fp16" ⇒ USE_FP16; without "softcpu" ⇒ CPU_DISABLED);
     *                   anything but "cpu" ⇒ XNNPACK is added; CPU is always last.
     *                   Null or empty means "nnapi".
     * @param intraOpThreads intra-op CPU threads; 0 ⇒ cores-1.
     * @throws OrtException if the session can't be created.
     */
    public SeparatorNative(String modelPath) throws OrtException {
        // The defaults are the "nnapi" spec and 0 threads, which means cores - 1.
        this(modelPath, "nnapi", 0);
    }

    public SeparatorNative(String modelPath, String epSpec) throws OrtException {
        this(modelPath, epSpec, 0);
    }

    /** Full form: intraOpThreads > 0 is capped at the core count; otherwise
     *  cores - 1 threads are used. */
    public SeparatorNative(String modelPath, String epSpec, int intraOpThreads)
            throws OrtException {
        env = OrtEnvironment.getEnvironment();

        OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
        // For example, with 8 cores a request of 0 gives 7 threads and a request of 16 gives 8; a
        // single-core device with 0 requested gets 1.
        int threads = intraOpThreads > 0
                ? Math.max(1, Math.min(intraOpThreads,
                        Runtime.getRuntime().availableProcessors()))
                : Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        opts.setIntraOpNumThreads(threads);

        // For example, "NNAPI-FP16" lowercases to "nnapi-fp16". That adds NNAPI with USE_FP16 and
        // CPU_DISABLED, then XNNPACK, then CPU.
        String ep = (epSpec == null || epSpec.isEmpty()) ? "nnapi" : epSpec.toLowerCase();
        StringBuilder used = new StringBuilder();
        // Providers are appended in priority order: NNAPI, then XNNPACK, then CPU.
        if (ep.contains("nnapi")) {
            try {
                EnumSet<NNAPIFlags> flags = EnumSet.noneOf(NNAPIFlags.class);
                if (ep.contains("fp16"))
                    flags.add(NNAPIFlags.USE_FP16);
                // NNAPI's own CPU fallback stays on only for "softcpu" specs.
                boolean softCpu = ep.contains("softcpu");
                if (!softCpu)
                    flags.add(NNAPIFlags.CPU_DISABLED);
                opts.addNnapi(flags);
                used.append("nnapi(")
                        .append(ep.contains("fp16") ? "fp16," : "")
                        .append(softCpu ? "softcpu" : "accel-only")
                        .append(") ");
            } catch (Throwable t) {
                Log.w(TAG, "NNAPI EP unavailable -> falling back to CPU EPs", t);
            }
        }
        // Only the exact spec "cpu" skips XNNPACK; a spec like "cpu-only" still adds it.
        if (!ep.equals("cpu")) {
            try {
                opts.addXnnpack(Collections.emptyMap());
                used.append("xnnpack ");
            } catch (Throwable t) {
                Log.w(TAG, "XNNPACK EP unavailable", t);
            }
        }
        // CPU is listed without being registered, because ONNX Runtime always keeps its default
        // CPU provider.
        used.append("cpu");

        // The session keeps its own copy of the options, so they are freed once it is made.
        try {
            session = env.createSession(modelPath, opts);
        } finally {
            opts.close();
        }
        // Takes the first name the input-name set yields.
        inputName = session.getInputNames().iterator().next();
        // The string lists the providers that were registered, not which one runs each node.
        providers = used.toString().trim();
        Log.i(TAG, "SeparatorNative: EPs=[" + providers
                + "] threads=" + threads + " model=" + modelPath);
    }

    /** The configured providers, e.g. "xnnpack cpu". */
    public String providers() {
        return providers;
    }

    /** Stages a float tensor at {@code shape}, runs the model once and copies the
     *  flattened float output back. Blocking. */
    public float[] infer(float[] data, long[] shape) throws OrtException {
        // FloatBuffer.wrap shares the caller's array rather than copying it. The array length must
        // equal the product of the shape's dimensions.
        OnnxTensor input = OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape);
        try (OrtSession.Result result = session.run(Collections.singletonMap(inputName, input))) {
            // Only the first output is read, and it must be a float tensor for the cast and
            // getFloatBuffer to work.
            OnnxValue ov = result.get(0);
            FloatBuffer out = ((OnnxTensor) ov).getFloatBuffer();
            float[] flat = new float[out.remaining()];
            out.get(flat);
            return flat;
        } finally {
            // The input tensor is closed on every path, after the result has been closed.
            input.close();
        }
    }

    public void close() throws OrtException {
        session.close();
    }
}
