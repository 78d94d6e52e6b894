/*
 * Replacement for the FFmpeg wrapper library: the served one carries only Android ARM/x86
 * executables, which cannot run here, so this one hands the same arguments on to the machine's
 * own `ffmpeg` (found on the PATH). Commands run on a worker thread, one at a time, and report
 * to their handler on the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String binaryPath;
    private volatile Thread running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        binaryPath = findOnPath("ffmpeg");
        if (binaryPath == null) {
            // The library throws this when the device's CPU has no bundled binary; here it is
            // thrown only when no executable named ffmpeg is found on the PATH.
            throw new FFmpegNotSupportedException("ffmpeg is not installed on this machine");
        }
        // The library reports loading from a background task and can also call onFailure; here the
        // three callbacks run at once on the caller's thread, before loadBinary returns, and
        // loading never fails.
        handler.onStart();
        handler.onSuccess();
        handler.onFinish();
    }

    public synchronized void execute(final String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running != null) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        if (binaryPath == null) {
            binaryPath = findOnPath("ffmpeg");
        }
        running = new Thread(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onStart();
                    }
                });
                StringBuilder output = new StringBuilder();
                boolean success = false;
                try {
                    List<String> command = new ArrayList<>();
                    command.add(binaryPath);
                    for (String arg : cmd) {
                        command.add(arg);
                    }
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    success = process.waitFor() == 0;
                } catch (Exception e) {
                    output.append(e.getMessage());
                }
                final String result = output.toString();
                final boolean succeeded = success;
                post(new Runnable() {
                    @Override
                    public void run() {
                        running = null;
                        if (succeeded) {
                            handler.onSuccess(result);
                        } else {
                            handler.onFailure(result);
                        }
                        handler.onFinish();
                    }
                });
            }
        }, "ffmpeg");
        running.start();
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static String findOnPath(String name) {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File candidate = new File(dir, name);
            if (candidate.isFile() && candidate.canExecute()) {
                return candidate.getAbsolutePath();
            }
        }
        return null;
    }
}
