/*
 * Stand-in for the native engine (libsx-jni) and its embedded Python "director", module
 * director.api.mobile, which are not in the repo and are not rebuilt. It answers from the input
 * it is given: the library data installed at environment.bundle_path and the project JSON.
 * Failures come back as Python-style tracebacks, as the engine gives them.
 */
package sxengine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class Director {

    static final String MODULE = "director.api.mobile";
    /** Seconds of a video part whose duration is not set. */
    static final double DEFAULT_PART_DURATION = 5.0;

    private Director() {
    }

    /** A Python exception raised by the director: its type and message. */
    static final class PythonError extends Exception {
        final String type;

        PythonError(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    /** Runs a director function; the first parameter is the director input JSON. */
    static String call(String function, String module, String[] params) throws PythonError {
        if (!MODULE.equals(module)) {
            throw new PythonError("ModuleNotFoundError", "No module named '" + module + "'");
        }
        switch (function) {
            case "dummy_preload":
                return "null";
            case "get_text_effect_names":
                return effectNames(input(params));
            case "get_elements_end_times":
                return endTimesJson(input(params));
            default:
                throw new PythonError("AttributeError",
                        "module '" + MODULE + "' has no attribute '" + function + "'");
        }
    }

    /** The effect names that the installed library data lists, in their order. */
    static String effectNames(JsonObject input) throws PythonError {
        JsonObject environment = object(input, "environment");
        File effects = new File(string(environment, "bundle_path"), "effects/names.json");
        try {
            JsonArray names = JsonParser.parseString(
                    new String(Files.readAllBytes(effects.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
            return names.toString();
        } catch (Exception e) {
            throw new PythonError("FileNotFoundError", "No effects in library data: '" + effects + "'");
        }
    }

    /** Cumulative end times in seconds, one per video part of the project. */
    static double[] endTimes(JsonObject input) throws PythonError {
        JsonArray parts = videoParts(input);
        double[] times = new double[parts.size()];
        double end = 0;
        for (int i = 0; i < parts.size(); i++) {
            JsonObject part = parts.get(i).getAsJsonObject();
            double duration = part.has("duration") ? part.get("duration").getAsDouble() : -1;
            end += duration > 0 ? duration : DEFAULT_PART_DURATION;
            times[i] = end;
        }
        return times;
    }

    /** The whole project's duration in seconds. */
    static double duration(JsonObject input) throws PythonError {
        double[] times = endTimes(input);
        if (times.length == 0) {
            throw new PythonError("ValueError", "the project has no video part");
        }
        return times[times.length - 1];
    }

    private static String endTimesJson(JsonObject input) throws PythonError {
        JsonArray array = new JsonArray();
        for (double time : endTimes(input)) {
            array.add(time);
        }
        return array.toString();
    }

    static JsonArray videoParts(JsonObject input) throws PythonError {
        JsonObject project = object(input, "project");
        if (!project.has("content") || !project.get("content").isJsonArray()
                || project.getAsJsonArray("content").size() == 0) {
            throw new PythonError("KeyError", "'content'");
        }
        JsonObject content = project.getAsJsonArray("content").get(0).getAsJsonObject();
        if (!content.has("video") || !content.get("video").isJsonArray()) {
            throw new PythonError("KeyError", "'video'");
        }
        return content.getAsJsonArray("video");
    }

    static JsonObject input(String[] params) throws PythonError {
        if (params == null || params.length == 0 || params[0] == null) {
            throw new PythonError("TypeError", "missing 1 required positional argument: 'input_json'");
        }
        return parse(params[0]);
    }

    static JsonObject parse(String json) throws PythonError {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            throw new PythonError("json.decoder.JSONDecodeError", "Expecting value: " + e.getMessage());
        }
    }

    static JsonObject object(JsonObject parent, String key) throws PythonError {
        JsonElement element = parent.get(key);
        if (element == null || !element.isJsonObject()) {
            throw new PythonError("KeyError", "'" + key + "'");
        }
        return element.getAsJsonObject();
    }

    static String string(JsonObject parent, String key) throws PythonError {
        JsonElement element = parent.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            throw new PythonError("KeyError", "'" + key + "'");
        }
        return element.getAsString();
    }

    /** A traceback as the engine prints it, ending with the exception line. */
    static String traceback(String function, PythonError error) {
        return "Traceback (most recent call last):\n"
                + "  File \"/data/libsx_data/python_lib/director/api/mobile.py\", line 1, in " + function + "\n"
                + error.type + ": " + error.getMessage();
    }
}
