/*
 * Receives the results of a VideoMerger run. onSuccess gets the merged file and the folder it was
 * written to. onNotAvailable comes in place of every other call when FFmpeg refuses the command.
 */
package com.taltenor.clipmerge.videomergelib.models.Interface;

import org.jetbrains.annotations.NotNull;

import java.io.File;

/**
 * Reports a VideoMerger run: each FFmpeg output line, then success or failure, then finish.
 */
public interface FFMpegCallback {
    void onProgress(@NotNull String progress);

    void onSuccess(@NotNull File convertedFile, @NotNull String outputPath);

    void onFailure(@NotNull Exception error);

    /**
     * FFmpeg could not take the command.
     */
    void onNotAvailable(@NotNull Exception error);

    void onFinish();
}
