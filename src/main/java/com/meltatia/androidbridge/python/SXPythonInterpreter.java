package com.meltatia.androidbridge.python;

/**
 * Static bridge to an embedded Python runtime; calls are matched by task id.
 */
public class SXPythonInterpreter {

    // Interface to be implemented when calling executeFunction()
    public interface Listener {
        void onSuccess(String taskId, String result);
        void onError(String taskId, String reason);
    }


    // Runs a Python function, reporting its outcome to the listener
    public static native String executeFunction(String function,
                                                String module,
                                                String[] params,
                                                Listener listener);

    // Cancels a single call
    public static native void cancelCall(String taskId);

    // Cancels all calls
    public static native void cancelAllCalls();
}
