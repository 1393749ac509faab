/*
 * Builds one FFmpeg command line from the setters and runs it through the FFmpeg wrapper. The
 * wrapper's progress, success, failure and finish reports are passed on to the FFMpegCallback.
 * Each input gets its own -i. A filter_complex scales every video stream to the same size and
 * sample aspect ratio, then concat joins them in list order, with audio or without it. Settings
 * live only on the builder instance, and run reads them all at call time.
 */
package com.taltenor.clipmerge.videomergelib.models.video;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.taltenor.clipmerge.videomergelib.models.Interface.FFMpegCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Joins video files into one MP4 through FFmpeg, each scaled to the resolution, with their audio
 * (merge) or without it (mergeMute). Callers write VideoMerger.Companion.with(context).
 */
public class VideoMerger {
    /**
     * Each with call returns a new builder, so two runs never share settings.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public VideoMerger with(Context context) {
            return new VideoMerger(context);
        }
    }

    private final Context context;
    private List<File> videoFiles;
    private String outputPath;
    private String outputFileName;
    private String quality;
    private String resolution;
    /**
     * Frames per second, or null to keep the inputs' rate.
     */
    private String rate;
    private FFMpegCallback callback;

    private VideoMerger(Context context) {
        this.context = context;
    }

    public VideoMerger setVideoFiles(List<File> videoFiles) {
        this.videoFiles = videoFiles;
        return this;
    }

    public VideoMerger setOutputPath(String outputPath) {
        this.outputPath = outputPath;
        return this;
    }

    public VideoMerger setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
        return this;
    }

    /**
     * An x264 preset, such as "medium".
     */
    public VideoMerger setQuality(String quality) {
        this.quality = quality;
        return this;
    }

    /**
     * Written as "896x504".
     */
    public VideoMerger setResolution(String resolution) {
        this.resolution = resolution;
        return this;
    }

    public VideoMerger setRate(String rate) {
        this.rate = rate;
        return this;
    }

    public VideoMerger setCallback(FFMpegCallback callback) {
        this.callback = callback;
        return this;
    }

    public void merge() {
        run(true);
    }

    public void mergeMute() {
        run(false);
    }

    /**
     * The video files, resolution, quality, output path, output file name and callback must all be
     * set before merge or mergeMute. Only rate may be left null.
     */
    private void run(boolean withAudio) {
        List<String> cmd = new ArrayList<>();
        // -y lets FFmpeg overwrite a file of the same name in the output folder.
        cmd.add("-y");
        StringBuilder filter = new StringBuilder();
        StringBuilder segments = new StringBuilder();
        // The scale filter takes width:height, so "896x504" becomes "896:504".
        String size = resolution.replace("x", ":");
        for (int i = 0; i < videoFiles.size(); i++) {
            Collections.addAll(cmd, "-i", videoFiles.get(i).getPath());
            // concat needs every video segment to have the same size and sample aspect ratio.
            // Hence each input is scaled and setsar=1 is applied, and the result is labelled v0,
            // v1 and so on.
            filter.append(String.format(Locale.US, "[%d:v]scale=%s,setsar=1[v%d];", i, size, i));
            // With audio, concat expects each segment's video and audio side by side, so the
            // labels go [v0][0:a][v1][1:a].
            segments.append(withAudio ? String.format(Locale.US, "[v%d][%d:a]", i, i) : "[v" + i + "]");
        }
        // For two files with audio at 896x504, the filter reads
        // "[0:v]scale=896:504,setsar=1[v0];[1:v]scale=896:504,setsar=1[v1];[v0][0:a][v1][1:a]concat=n=2:v=1:a=1[v][a]".
        // Every input must then have an audio stream, or FFmpeg fails.
        filter.append(segments).append("concat=n=").append(videoFiles.size())
                .append(withAudio ? ":v=1:a=1[v][a]" : ":v=1:a=0[v]");
        // Mapping [v], and [a] when there is audio, makes the output hold only the concatenated
        // streams.
        Collections.addAll(cmd, "-filter_complex", filter.toString(), "-map", "[v]");
        if (withAudio) {
            Collections.addAll(cmd, "-map", "[a]");
        }
        if (rate != null) {
            Collections.addAll(cmd, "-r", rate);
        }
        // The file name is used exactly as given; no extension is added here.
        File output = new File(outputPath, outputFileName);
        Collections.addAll(cmd, "-c:v", "libx264", "-preset", quality, output.getPath());
        try {
            // The wrapper reports asynchronously, so merge returns before any callback runs.
            FFmpeg.getInstance(context).execute(cmd.toArray(new String[0]), new ExecuteBinaryResponseHandler() {
                @Override
                public void onProgress(String message) {
                    callback.onProgress(message);
                }

                @Override
                public void onSuccess(String message) {
                    // outputPath is the folder and output is the full file inside it.
                    callback.onSuccess(output, outputPath);
                }

                @Override
                public void onFailure(String message) {
                    callback.onFailure(new Exception(message));
                }

                @Override
                public void onFinish() {
                    callback.onFinish();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            callback.onNotAvailable(e);
        }
    }
}
