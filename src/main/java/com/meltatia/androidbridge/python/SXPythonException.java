/*
 * Turns a Python traceback, given as its lines, into a Java exception. The message is the last
 * trace line followed by the input JSON, and the stack trace is rebuilt from the trace lines.
 * pythonTrace must hold at least one line, since the last one is read directly.
 */
package com.meltatia.androidbridge.python;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SXPythonException extends RuntimeException {

    public SXPythonException(String inputJson, String[] pythonTrace) {
        super(pythonTrace[pythonTrace.length - 1] + '\n' + inputJson);
        setStackTrace(parsePythonTrace(pythonTrace));
    }

    private StackTraceElement[] parsePythonTrace(String[] pythonTrace) {
        final List<StackTraceElement> stacktrace = new ArrayList<>();

        // If the last line names a failed task, such as Task render failed, a synthetic frame with
        // class MobileTaskManager and method render goes on top.
        final Pattern errorLine = Pattern.compile(".*?Task (.*?) failed.*?");
        final Matcher errorMatcher = errorLine.matcher(pythonTrace[pythonTrace.length - 1]);
        if (errorMatcher.find() && errorMatcher.groupCount() == 1) {
            String methodName = errorMatcher.group(1);

            final StackTraceElement taskElement = new StackTraceElement("MobileTaskManager",
                    methodName, methodName, 0);
            stacktrace.add(taskElement);
        }

        // Only frames under python_lib are kept; walking the lines backward puts the innermost
        // Python call first, as Java stack traces order them.
        final Pattern traceLine = Pattern.compile("\".*python_lib/(.*?)\", line ([0-9]+), in (.*)");

        // from last to first
        for (int i = pythonTrace.length - 1; i >= 0; --i) {
            String line = pythonTrace[i];
            final Matcher matcher = traceLine.matcher(line);
            if (matcher.find() && matcher.groupCount() == 3) {
                StackTraceElement elt = createPythonStackTraceElement(matcher);
                stacktrace.add(elt);
            }
        }

        return stacktrace.toArray(new StackTraceElement[stacktrace.size()]);
    }

    private StackTraceElement createPythonStackTraceElement(Matcher matcher) {
        final String fullModuleName = matcher.group(1);
        final String fileName = new File(fullModuleName).getName();

        // remove extension if module is a file
        final int lastExtensionDotIndex = fullModuleName.lastIndexOf('.');
        final String moduleName = (lastExtensionDotIndex == -1) ? fullModuleName
                : fullModuleName.substring(0, lastExtensionDotIndex);

        return new StackTraceElement(moduleName.replace('/', '.'),
                matcher.group(3), fileName, Integer.valueOf(matcher.group(2)));
    }
}
