/*
 * Stand-in for the native engine's Python interpreter (see Director): a Robolectric shadow of
 * SXPythonInterpreter's natives. Each call runs on the interpreter's own thread and reaches its
 * listener there, unless it was cancelled first.
 */
package sxengine;

import com.meltatia.androidbridge.python.SXPythonInterpreter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

@Implements(SXPythonInterpreter.class)
public class ShadowSXPythonInterpreter {

    private static final ExecutorService INTERPRETER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SXPythonInterpreter");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicLong NEXT_ID = new AtomicLong();
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();

    @Implementation
    protected static String executeFunction(final String function, final String module, final String[] params,
                                            final SXPythonInterpreter.Listener listener) {
        final String id = "pycall-" + NEXT_ID.incrementAndGet();
        PENDING.add(id);
        INTERPRETER.execute(() -> {
            String result = null;
            String trace = null;
            try {
                result = Director.call(function, module, params);
            } catch (Director.PythonError e) {
                trace = Director.traceback(function, e);
            }
            if (!PENDING.remove(id) || listener == null) {
                return;
            }
            if (trace == null) {
                listener.onSuccess(id, result);
            } else {
                listener.onError(id, trace);
            }
        });
        return id;
    }

    @Implementation
    protected static void cancelCall(String id) {
        if (id != null) {
            PENDING.remove(id);
        }
    }

    @Implementation
    protected static void cancelAllCalls() {
        PENDING.clear();
    }
}
