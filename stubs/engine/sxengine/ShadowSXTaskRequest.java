/*
 * Stand-in for the native engine's task manager (see Director): a Robolectric shadow of
 * SXTaskRequest's natives. The one task it knows, "export_project" (arguments: the director
 * input JSON, "gif" or "mp4", the output path), renders the project with Exporter and reports
 * through the request's own onProgress, onSuccess and onError.
 */
package sxengine;

import com.meltatia.androidbridge.task.SXTaskRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@Implements(SXTaskRequest.class)
public class ShadowSXTaskRequest {

    private static long nextHandle = 1;

    @RealObject
    private SXTaskRequest request;

    private String taskName;
    private final List<Object> arguments = new ArrayList<>();

    @Implementation
    protected long nativeCreate(String taskName, boolean threadSafe) {
        this.taskName = taskName;
        synchronized (ShadowSXTaskRequest.class) {
            return nextHandle++;
        }
    }

    @Implementation
    protected void nativeAddIntArgument(long ptr, int value) {
        arguments.add(value);
    }

    @Implementation
    protected void nativeAddStringArgument(long ptr, String value) {
        arguments.add(value);
    }

    @Implementation
    protected void nativeRelease(long ptr) {
        arguments.clear();
    }

    @Implementation
    protected void nativeRun(long ptr) {
        try {
            if (!"export_project".equals(taskName)) {
                throw new IllegalArgumentException("Task " + taskName + " failed: unknown task");
            }
            if (arguments.size() != 3) {
                throw new IllegalArgumentException("Task export_project failed: expected 3 arguments, got "
                        + arguments.size());
            }
            String result = Exporter.export((String) arguments.get(0), (String) arguments.get(1),
                    (String) arguments.get(2), progress -> callback("onProgress", double.class, progress));
            callback("onSuccess", String.class, result);
        } catch (Exception e) {
            callback("onError", String.class, e.getMessage());
        }
    }

    private <T> void callback(String name, Class<T> type, T value) {
        ReflectionHelpers.callInstanceMethod(request, name, ClassParameter.from(type, value));
    }
}
