/*
 * Stand-in for the native engine's renderer (see Director): renders a project to a GIF or MP4
 * file with the machine's ffmpeg. The frame size and rate come from the input's parameters, the
 * duration from its video parts, the picture from the project's image or the background colour
 * of project.color, with the legend text in its text colour (SXLegendProject.COLORS).
 */
package sxengine;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meltatia.androidbridge.models.SXLegendProject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;

final class Exporter {

    private Exporter() {
    }

    /** Returns a description of the written file as JSON. */
    static String export(String inputJson, String format, String path, DoubleConsumer progress) throws Exception {
        if (!"gif".equals(format) && !"mp4".equals(format)) {
            throw new IllegalArgumentException("Task export_project failed: unknown format " + format);
        }
        JsonObject input = Director.parse(inputJson);
        JsonObject parameters = Director.object(input, "parameters");
        int width = parameters.get("width").getAsInt();
        int height = parameters.get("height").getAsInt();
        int framerate = parameters.get("framerate").getAsInt();
        double duration = Director.duration(input);
        SXLegendProject project = new Gson().fromJson(Director.object(input, "project"), SXLegendProject.class);
        SXLegendProject.LegendColor color = legendColor(project.color);

        File textFile = File.createTempFile("legend", ".txt");
        File errors = File.createTempFile("ffmpeg", ".log");
        try {
            List<String> command = new ArrayList<>(Arrays.asList(
                    "ffmpeg", "-y", "-nostdin", "-v", "error", "-xerror", "-progress", "pipe:1", "-nostats"));
            String filters;
            String media = project.getMediaFilePath();
            if (media != null && new File(media).isFile()) {
                command.addAll(Arrays.asList("-loop", "1", "-framerate", String.valueOf(framerate), "-i", media));
                filters = String.format(Locale.US,
                        "scale=%d:%d:force_original_aspect_ratio=increase,crop=%d:%d,setsar=1",
                        width, height, width, height);
            } else {
                command.addAll(Arrays.asList("-f", "lavfi", "-i", String.format(Locale.US,
                        "color=c=%s:s=%dx%d:r=%d", hex(color.bgColor), width, height, framerate)));
                filters = "setsar=1";
            }
            String text = project.getLegendText();
            if (text != null && !text.isEmpty()) {
                int fontSize = Math.max(12, height / 10);
                Files.write(textFile.toPath(), wrap(text, Math.max(8, (int) (width / (fontSize * 0.6))))
                        .getBytes(StandardCharsets.UTF_8));
                filters += String.format(Locale.US,
                        ",drawtext=font=Sans:textfile=%s:fontcolor=%s:fontsize=%d:line_spacing=%d"
                                + ":x=(w-text_w)/2:y=(h-text_h)/2",
                        textFile.getAbsolutePath().replace(":", "\\:"), hex(color.fontColor), fontSize, fontSize / 4);
            }
            command.addAll(Arrays.asList("-vf", filters, "-r", String.valueOf(framerate),
                    "-t", String.format(Locale.US, "%.3f", duration)));
            if ("gif".equals(format)) {
                command.addAll(Arrays.asList("-f", "gif"));
            } else {
                command.addAll(Arrays.asList("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p",
                        "-f", "mp4"));
            }
            command.add(path);

            Process process = new ProcessBuilder(command).redirectError(errors).start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("out_time_us=") && !line.endsWith("N/A")) {
                        double seconds = Long.parseLong(line.substring("out_time_us=".length())) / 1e6;
                        progress.accept(Math.min(1, seconds / duration));
                    }
                }
            }
            if (process.waitFor() != 0) {
                throw new IllegalStateException("Task export_project failed: "
                        + new String(Files.readAllBytes(errors.toPath()), StandardCharsets.UTF_8).trim());
            }
        } finally {
            textFile.delete();
            errors.delete();
        }
        JsonObject probe = new JsonObject();
        probe.addProperty("path", path);
        probe.addProperty("format", format);
        probe.addProperty("width", width);
        probe.addProperty("height", height);
        probe.addProperty("framerate", framerate);
        probe.addProperty("duration", duration);
        return probe.toString();
    }

    private static SXLegendProject.LegendColor legendColor(String name) {
        for (SXLegendProject.LegendColor color : SXLegendProject.COLORS) {
            if (color.name.equals(name)) {
                return color;
            }
        }
        return SXLegendProject.COLORS[0];
    }

    private static String hex(int argb) {
        return String.format("0x%06X", argb & 0xFFFFFF);
    }

    /** Breaks the text into lines of at most about lineLength characters, at spaces. */
    private static String wrap(String text, int lineLength) {
        StringBuilder wrapped = new StringBuilder();
        int lineStart = 0;
        for (String word : text.trim().split("\\s+")) {
            if (wrapped.length() > lineStart && wrapped.length() - lineStart + word.length() >= lineLength) {
                wrapped.append('\n');
                lineStart = wrapped.length();
            } else if (wrapped.length() > lineStart) {
                wrapped.append(' ');
            }
            wrapped.append(word);
        }
        return wrapped.toString();
    }
}
