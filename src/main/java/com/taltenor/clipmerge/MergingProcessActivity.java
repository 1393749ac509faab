/*
 * Runs one merge of several video files into a single mp4 and reports its progress on screen, in a
 * notification and on MainActivity's static progress views. onCreate copies the file list, output
 * folder, name and encode settings from the intent into mostly static fields, sums the clips'
 * durations, checks each clip for audio, posts the notification, then starts a background task
 * that runs VideoMerger with or without audio. VideoMerger answers through the FFMpegCallback
 * methods: onProgress turns each "time=" value into a percentage of the summed duration, and
 * onSuccess marks completion and plays the result.
 */
package com.taltenor.clipmerge;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import bg.devlabs.fullscreenvideoview.FullscreenVideoView;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.taltenor.clipmerge.videomergelib.models.Interface.FFMpegCallback;
import com.taltenor.clipmerge.videomergelib.models.utils.Const;
import com.taltenor.clipmerge.videomergelib.models.video.VideoMerger;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class MergingProcessActivity extends AppCompatActivity implements FFMpegCallback {

    /**
     * The same id creates the channel on Android O and above and tags the builder, so the two stay
     * matched.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10321";
    /**
     * These static settings outlive the activity and carry over to a later instance started
     * without extras.
     */
    public static String pathname;
    public static String filename;
    public static String rate = "18";

    public static String quality = "medium";

    public NotificationManager mNotifyManager;
    /**
     * Keeps its earlier static value, null at first, whenever rate has no "fps", as with the
     * default "18".
     */
    public static String newrate;
    /**
     * CheckAudio holds the result for the last file checked, while CheckValidFile starts true and
     * this class only sets it false, so both are true together only when every file reported
     * audio.
     */
    public boolean CheckAudio = false, CheckValidFile = true;
    public static String resolution = "896x504";
    List<File> videoFiles;
    public NotificationCompat.Builder build;
    public CircleProgressBar mCustomProgressBar4;
    TextView cancle, run, status, play, share;

    LinearLayout ll1, ll2;
    FrameLayout ff1;
    String path;
    /**
     * Every notify call in this class uses this id, so each update replaces the same notification
     * instead of adding one.
     */
    int notificationId = 17;
    ProgressBar progressBar;
    /**
     * Sum of all input durations in milliseconds, filled by getDuration before the merge starts;
     * it stays 0 when no duration can be read, and onProgress then skips the percentage.
     */
    public float totalTime = 0;

    /**
     * Joins width and height with '*', giving for example "1080*2340", unlike the 'x' separator in
     * resolution.
     */
    private String getScreenResolution() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        Log.e("resolution", "resolution" + width + "*" + height);
        return width + "*" + height;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merging_process);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Clip Merge");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        videoFiles = new ArrayList<>();
        videoFiles.clear();

        // Without extras, videoFiles stays empty and the name, path and encode settings keep their
        // static values.
        if (getIntent().getExtras() != null) {
            filename = getIntent().getStringExtra(Const.myfilename);
            pathname = getIntent().getStringExtra(Const.mypath);
            ArrayList<String> value = getIntent().getStringArrayListExtra(Const.mylist);
            videoFiles.clear();
            for (int i = 0; i < value.size(); i++) {
                videoFiles.add(new File(value.get(i)));
            }
            resolution = getIntent().getStringExtra(Const.myresolution);
            rate = getIntent().getStringExtra(Const.myrate);
            quality = getIntent().getStringExtra(Const.myquality);


        }
        // An empty name is replaced by the current epoch milliseconds as text, so the output file
        // always gets a name.
        if (filename.length() == 0) {
            filename = String.valueOf(System.currentTimeMillis());
        }

        // For example "30fps" gives newrate "30", which is the rate VideoMerger receives.
        if (rate.contains("fps")) {
            newrate = rate.replaceAll("fps", "");
        }
        mCustomProgressBar4 = findViewById(R.id.custom_progress4);
        cancle = findViewById(R.id.cancle);
        run = findViewById(R.id.run);
        status = findViewById(R.id.status);
        play = findViewById(R.id.play);
        share = findViewById(R.id.share);
        ll1 = findViewById(R.id.ll1);
        ll2 = findViewById(R.id.ll2);
        ff1 = findViewById(R.id.ff1);
        progressBar = findViewById(R.id.progressBar);


        // Creates the output folder and any missing parents before the merge writes
        // pathname/filename.mp4 into it.
        File outputDir = new File(pathname);
        if (!outputDir.exists()) {
            outputDir.mkdirs();

        }

        //click cancle
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the screen, stops the running FFmpeg process, then deletes the partly
                // written output so no incomplete mp4 stays behind.
                onBackPressed();
                FFmpeg.getInstance(MergingProcessActivity.this).killRunningProcesses();

                File file = new File(pathname + "/" + filename + ".mp4");
                if (file.exists()) {
                    file.delete();
                }
            }
        });

        //click run
        run.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish removes this screen, so going back from MainActivity doesn't return to
                // it.
                startActivity(new Intent(MergingProcessActivity.this, MainActivity.class));
                finish();
            }
        });

        //click play
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same output path formula as cancel, sharevideo and onSuccess; all of
                // them must agree with the name given to VideoMerger.
                path = pathname + "/" + filename + ".mp4";
                ff1.setVisibility(View.VISIBLE);
                try {
                    init();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //click Share
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharevideo();
            }
        });

        try {
            // All four handlers are empty, so nothing here waits for or reacts to the load result
            // before the merge below is started.
            FFmpeg.getInstance(this).loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void
                onStart() {
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // FFmpeg is not supported by this device; ignored
        }

        // Durations are summed before any merge starts, because onProgress divides by totalTime.
        for (int k = 0; k < videoFiles.size(); k++)
            getDuration(videoFiles.get(k).getPath());

        // check each file has audio or not
        for (int i = 0; i < videoFiles.size(); i++) {
            isVideoHaveAudioTrack(videoFiles.get(i).getPath());

        }
        // function called to show Notification bar while merging
        ShowNotification();
        // The mute merge is chosen when any file lacks an audio track, and also when the list is
        // empty, because CheckAudio starts false.
        if (CheckAudio && CheckValidFile)
            // function called to merge all videos selected by user with audio
            new AsyncTaskRunner().execute();
        else {
            Toast.makeText(this, "Video Does Not Contains Audio.", Toast.LENGTH_SHORT).show();
            // function called to merge all videos selected by user without audio
            new AsyncTaskMute().execute();
        }

    }

    // Navigating up behaves like back
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void ShowNotification() {
        // From Android O on this builder gets the channel id; below O the else branch replaces it
        // with a fresh builder, so the sound, auto-cancel and tap intent set here apply only from
        // O on.
        build = new NotificationCompat.Builder(MergingProcessActivity.this);
        build.setSmallIcon(R.mipmap.ic_launcher);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        build.setContentTitle(filename).setContentText("Merging in Progress").setAutoCancel(true)
                .setSound(soundUri);  // This sets the sound to play
        mNotifyManager = (NotificationManager) getSystemService
                (NOTIFICATION_SERVICE);
        // Tapping the notification reopens this activity, and FLAG_ACTIVITY_SINGLE_TOP reuses the
        // instance when it is already on top instead of stacking a new one.
        PendingIntent resultIntent = PendingIntent.getActivity(this, 0, new Intent(this, MergingProcessActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        build.setContentIntent(resultIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Video_Meger_free", importance);
            // Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            build.setChannelId(NOTIFICATION_CHANNEL_ID);

            mNotifyManager.createNotificationChannel(mChannel);
        } else {
            mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            build = new NotificationCompat.Builder(this);
            build.setContentTitle(filename)
                    .setContentText("Merging in Progress")
                    .setSmallIcon(R.mipmap.ic_launcher);
        }

        // onProgress and onSuccess later repost this same builder under notificationId to update
        // the text and bar.
        mNotifyManager.notify(notificationId, build.build());
    }

    // Check Valid Video. check whether video contains audio or not.
    private boolean isVideoHaveAudioTrack(String videoPath) {

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        String hasaudio = null;
        try {
            metaRetriever.setDataSource(videoPath);
            hasaudio = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            metaRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing key or a file the retriever can't read gives null, which counts as no audio,
        // the same as any value other than "yes".
        if (hasaudio != null && hasaudio.equals("yes")) {
            CheckAudio = true;
        } else {
            CheckValidFile = false;
            CheckAudio = false;
        }

        return CheckAudio;
    }

    //for checking a valid url
    public static boolean isValid(String url) {
        /* Try creating a valid URL */
        try {
            // Returns true only when the string parses as a URL and converts to a URI; any
            // exception from either step, null input included, gives false.
            new URL(url).toURI();
            return true;
        }

        // If there was an Exception
        // while creating URL object
        catch (Exception e) {
            return false;
        }
    }


    //To play created Video
    public void init() {
        // Plays the file at path, so path must be set first, as the play button and onSuccess do;
        // playback starts on its own once loaded.
        FullscreenVideoView videoView = findViewById(R.id.videoView);
        videoView.videoFile(new File(path));
        videoView.addSeekBackwardButton();
        videoView.addSeekForwardButton();
        videoView.enableAutoStart();
    }

    //For Sharing Video after merging
    public void sharevideo() {
        try {

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("video/*");
            File videoFile = new File(pathname + "/" + filename + ".mp4");
            Log.e("check", "videoFile --- > " + videoFile);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // From Android N on, the file is shared through the FileProvider authority packageName
            // + ".provider" with read permission granted to the receiver; older versions get a
            // plain file Uri.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                share.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", videoFile));
            } else {
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile));
            }
            startActivity(Intent.createChooser(share, "Share Video using"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //To get selected video duration
    @SuppressLint("DefaultLocale")
    private void getDuration(String path) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String time =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();

            // A missing duration makes parseLong throw; the exception is printed and that clip
            // adds nothing to totalTime.
            long timeInmillisec = Long.parseLong(time);

            // For example, clips of 90000 ms and 30000 ms give a totalTime of 120000.
            totalTime = totalTime + timeInmillisec;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNotAvailable(@NotNull Exception exception) {

    }

    @Override
    public void onFinish() {
    }

    private void simulateProgress() {
        // The animator's own 0 to 100 values are ignored: each frame re-applies showProgress to
        // this screen's bar and to MainActivity's static bar and counter, hiding the latter two
        // once progress reaches 100; a new animator starts for every progress line.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int progress = (int) showProgress;
                mCustomProgressBar4.setProgress(progress);


                if (progress == 100) {
                    MainActivity.custom_progressmain.setVisibility(View.GONE);
                    MainActivity.tvCount.setVisibility(View.GONE);
                } else {
                    MainActivity.custom_progressmain.setVisibility(View.VISIBLE);
                    MainActivity.tvCount.setVisibility(View.VISIBLE);
                }
                MainActivity.custom_progressmain.setProgress(progress);
            }
        });
        valueAnimator.start();
    }

    /**
     * Percentage shared by onProgress, simulateProgress, onSuccess and Download; the callbacks
     * write it and every animation frame reads it.
     */
    float showProgress;
    // Call back function called with each progress line of the merge
    @Override
    public void onProgress(@NotNull String line) {
        // The lookbehind matches only the digits after "time=". For example, "time=00:01:05.50"
        // yields "00:01:05.50", while "time=N/A" yields null.
        Pattern pattern = Pattern.compile("(?<=time=)[\\d:.]+");
        // Horizon 0 lets the Scanner search the whole line.
        String progress = new Scanner(line).findWithinHorizon(pattern, 0);
        if (progress != null) {
            String[] timeSplit = progress.split(":");
            // Without a known duration the percentage isn't computed, and the previous
            // showProgress is shown again.
            if (totalTime != 0) {
                // Elapsed seconds divided by total seconds: "00:01:05.50" gives 0*3600 + 1*60 +
                // 5.50 = 65.5 s, and with totalTime 120000 ms that is 65.5 / 120 * 100 = 54.58.
                showProgress = (((Integer.parseInt(timeSplit[0]) * 3600) + (Integer.parseInt(timeSplit[1]) * 60)
                        + Float.parseFloat(timeSplit[2])) / (totalTime / 1000)) * 100;

                //split digit after point and submit
                float rawProgress = showProgress;
                // Subtracting 0.5 and truncating yields count: 54.58 becomes 54.08 and count 54,
                // while 54.4 gives 53.9 and count 53; below 0.5 the value turns negative and
                // truncation toward zero gives 0. A zero remainder means rawProgress is count +
                // 0.5, so that branch gives the same whole number.
                showProgress -= 0.5;
                int count = (int) showProgress;
                float rounded = count;
                float fraction = (showProgress - count) % 2.0f;
                if (fraction == 0.0) {
                    rounded = (int) rawProgress;
                }
                showProgress = rounded;
                // The notification shows count, and showProgress carries the same value to the
                // animator.
                build.setProgress(100, count, false);
                build.setContentText(count + "%");
                mNotifyManager.notify(notificationId, build.build());
            }
        }
        // Runs for every line, including lines with no time value, which re-show the last
        // percentage.
        simulateProgress();
    }

    // Call back function called when exception occures during merging
    @Override
    public void onFailure(@NotNull Exception exception) {
        // AsyncTaskRunner calls this through runOnUiThread, so the Toast is shown from the main
        // thread.
        Toast.makeText(this, "Oops..!!! Some thing went Wrong.", Toast.LENGTH_SHORT).show();
    }

    // For receiving back pressd call back on processing screen
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Call back function called on success when process is finished.
    @Override
    public void onSuccess(@NotNull File file, @NotNull String outputPath) {
        // Forcing 100 makes the animator hide MainActivity's progress views and fills the
        // notification bar.
        showProgress = 100.0f;
        simulateProgress();
        status.setText("Merged");
        ll1.setVisibility(View.GONE);
        ll2.setVisibility(View.VISIBLE);
        build.setProgress(100, (int) showProgress, false);
        build.setContentText("Completed");
        mNotifyManager.notify(notificationId, build.build());
        // path is set before init, so the merged output starts playing right away.
        path = pathname + "/" + filename + ".mp4";
        ff1.setVisibility(View.VISIBLE);
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(this, "Video Merged Successfully", Toast.LENGTH_SHORT).show();
    }


    /**
     * Posts the notification bar at 0, publishes the current showProgress once from the
     * background, then replaces the text with "Download complete" and removes the bar with
     * setProgress(0, 0, false); the pre, update and post steps run on the main thread.
     */
    private class Download extends AsyncTask<Void, Integer, Integer> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            build.setProgress(100, 0, false);
            mNotifyManager.notify(notificationId, build.build());
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // Update the notification progress
            build.setProgress(100, progress[0], false);
            mNotifyManager.notify(notificationId, build.build());
            super.onProgressUpdate(progress);
        }

        @Override
        public Integer doInBackground(Void... voids) {
            try {
                int progress = (int) showProgress;
                publishProgress(progress);

            } catch (Exception e) {
                Log.e("test", "doInBackground: Exception" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            build.setContentText("Download complete");
            build.setProgress(0, 0, false);
            mNotifyManager.notify(notificationId, build.build());
        }
    }

    /**
     * Merges keeping audio; the builder reads the static settings as they are when doInBackground
     * runs.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {
        public void onPreExecute() {
        }

        /**
         * Runs on the AsyncTask background thread. Exceptions are printed and reported to
         * onFailure on the main thread.
         */
        public String doInBackground(String... paths) {
            try {
                // newrate is passed as it stands, which is its earlier value when rate had no
                // "fps".
                VideoMerger merger = VideoMerger.Companion
                        .with(MergingProcessActivity.this)
                        .setVideoFiles(videoFiles)
                        .setOutputPath(pathname)
                        .setOutputFileName(filename + ".mp4")
                        .setQuality(quality)
                        .setResolution(resolution)
                        .setRate(newrate)
                        .setCallback(MergingProcessActivity.this);
                merger.merge();
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> onFailure(e));
            }

            return null;
        }

        public void onPostExecute(String result) {

        }
    }

    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskMute extends AsyncTask<String, String, String> {
        @Override
        public String doInBackground(String... params) {
            try {
                VideoMerger merger = VideoMerger.Companion
                        .with(MergingProcessActivity.this)
                        .setVideoFiles(videoFiles)
                        .setOutputPath(pathname)
                        .setOutputFileName(filename + ".mp4")
                        .setQuality(quality)
                        .setResolution(resolution)
                        .setRate(newrate)
                        .setCallback(MergingProcessActivity.this);
                merger.mergeMute();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }
}
