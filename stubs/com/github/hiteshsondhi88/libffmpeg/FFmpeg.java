// Stand-in for FFmpegAndroid's FFmpeg: the served library runs Android-device ffmpeg executables that this host
// can't run, so this hands each command to the host's ffmpeg (Debian package ffmpeg) and, as the library does,
// reports each output line, then success or failure by exit code, then finish, on the main looper.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;
    private Process process;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Succeeds when the host's ffmpeg runs. */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        handler.onStart();
        boolean runs;
        try {
            // Only checks that the host's ffmpeg runs, and never throws
            // FFmpegNotSupportedException. The library instead copies its bundled executable into
            // app storage and throws that exception on a CPU it doesn't support.
            runs = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            runs = false;
        }
        if (runs) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
        handler.onFinish();
    }

    public synchronized void execute(String[] cmd, ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (process != null && process.isAlive()) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        Handler main = new Handler(Looper.getMainLooper());
        // An empty cmd here runs bare ffmpeg and ends in onFailure, where the library throws
        // IllegalArgumentException.
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        Collections.addAll(command, cmd);
        Process started;
        try {
            started = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            main.post(() -> {
                handler.onFailure(e.getMessage());
                handler.onFinish();
            });
            return;
        }
        process = started;
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            int exitCode;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
                // ffmpeg ends its progress lines with \r and the others with \n
                StringBuilder line = new StringBuilder();
                int c;
                do {
                    c = in.read();
                    if (c != '\r' && c != '\n' && c != -1) {
                        line.append((char) c);
                    } else if (line.length() > 0) {
                        String text = line.toString();
                        output.append(text).append('\n');
                        main.post(() -> handler.onProgress(text));
                        line.setLength(0);
                    }
                } while (c != -1);
                exitCode = started.waitFor();
            } catch (IOException | InterruptedException e) {
                output.append(e.getMessage());
                exitCode = -1;
            }
            boolean success = exitCode == 0;
            main.post(() -> {
                if (success) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
                handler.onFinish();
            });
        }).start();
    }

    public synchronized void killRunningProcesses() {
        if (process != null) {
            process.destroy();
        }
    }
}
