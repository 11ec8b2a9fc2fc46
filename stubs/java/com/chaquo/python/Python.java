/*
 * Stand-in for Chaquopy's Python (com.chaquo.python.Python). Chaquopy's interpreter is native code
 * built for Android devices only, so this one runs the app's Python modules (src/main/python) in
 * this machine's python3: one process per started Python, driven by stubs/python/chaquopy_host.py
 * through JSON lines on its stdin and stdout. Calls may overlap; Python's jclass(...) static calls
 * are made here in the JVM, its stdout and stderr go to Log as python.stdout and python.stderr.
 */
package com.chaquo.python;

import android.util.Log;

import com.chaquo.python.android.AndroidPlatform;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Python {
    private static Python instance;

    private final Process process;
    private final Writer stdin;
    private final AtomicLong nextId = new AtomicLong();
    private final Map<Long, CompletableFuture<String>> pending = new ConcurrentHashMap<>();

    private Python() throws IOException {
        ProcessBuilder pb = new ProcessBuilder("python3", "-u", "-c",
                "import chaquopy_host; chaquopy_host.main()");
        pb.environment().put("PYTHONPATH", new File("stubs/python").getAbsolutePath()
                + File.pathSeparator + new File("src/main/python").getAbsolutePath());
        pb.environment().put("PYTHONDONTWRITEBYTECODE", "1");
        process = pb.start();
        stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        daemon("python-stdout", this::readReplies);
        daemon("python-stderr", () -> {
            BufferedReader err = reader(process.getErrorStream());
            for (String line; (line = err.readLine()) != null; ) Log.w("python.stderr", line);
            return null;
        });
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    /**
     * The platform argument is ignored here, whereas Chaquopy's start uses it to set up the
     * embedded interpreter.
     */
    public static synchronized void start(AndroidPlatform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        try {
            instance = new Python();
        } catch (IOException e) {
            throw new IllegalStateException("python3 could not be started", e);
        }
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    /**
     * Chaquopy's getModule imports the module and raises at once when it is missing. This stub
     * only keeps the name, so a bad name shows up at the first callAttr.
     */
    public PyObject getModule(String name) {
        return new PyObject(this, name);
    }

    void call(String module, String attr, Object[] args) {
        long id = nextId.incrementAndGet();
        CompletableFuture<String> done = new CompletableFuture<>();
        pending.put(id, done);
        try {
            JSONObject msg = new JSONObject().put("id", id).put("module", module).put("attr", attr)
                    .put("args", new JSONArray(Arrays.asList(args)));
            synchronized (stdin) {
                stdin.write(msg + "\n");
                stdin.flush();
            }
            String error = done.join();
            // A Python error comes back as a plain RuntimeException carrying the message text,
            // where Chaquopy throws PyException.
            if (error != null) throw new RuntimeException(module + "." + attr + ": " + error);
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        } finally {
            pending.remove(id);
        }
    }

    private Void readReplies() throws Exception {
        BufferedReader out = reader(process.getInputStream());
        for (String line; (line = out.readLine()) != null; ) {
            JSONObject msg = new JSONObject(line);
            if (msg.has("log")) {
                Log.i("python.stdout", msg.getString("log"));
            } else if (msg.has("jclass")) {
                callStatic(msg);
            } else {
                CompletableFuture<String> f = pending.get(msg.getLong("id"));
                if (f != null) f.complete(msg.optString("error", null));
            }
        }
        for (CompletableFuture<String> f : pending.values()) f.complete("python3 has ended");
        return null;
    }

    // jclass(name).method(*args) from Python: a static method of that name and arity.
    private void callStatic(JSONObject msg) {
        try {
            Class<?> c = Class.forName(msg.getString("jclass"), true, Python.class.getClassLoader());
            JSONArray a = msg.getJSONArray("args");
            Object[] args = new Object[a.length()];
            for (int i = 0; i < args.length; i++) args[i] = a.isNull(i) ? null : a.get(i);
            for (Method m : c.getMethods()) {
                if (m.getName().equals(msg.getString("method")) && m.getParameterCount() == args.length) {
                    m.invoke(null, args);
                    return;
                }
            }
            throw new NoSuchMethodException(msg.getString("method"));
        } catch (Exception e) {
            Log.e("python.stderr", "Java call from Python failed: " + msg, e);
        }
    }

    private static BufferedReader reader(java.io.InputStream in) {
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    private static void daemon(String name, java.util.concurrent.Callable<Void> body) {
        Thread t = new Thread(() -> {
            try {
                body.call();
            } catch (Exception e) {
                Log.e("python.stderr", name + " reader failed", e);
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }
}
