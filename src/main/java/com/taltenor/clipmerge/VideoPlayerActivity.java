/*
 * Full-screen player for one local file whose path comes from the file_path extra, which the list
 * screens set. enableAutoStart makes playback begin without a tap.
 */
package com.taltenor.clipmerge;

import android.os.Bundle;

import bg.devlabs.fullscreenvideoview.FullscreenVideoView;

import java.io.File;

/**
 * Plays the video named by the "file_path" extra.
 */
public class VideoPlayerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        FullscreenVideoView videoView = findViewById(R.id.videoView);
        videoView.videoFile(new File(getIntent().getStringExtra("file_path")));
        videoView.enableAutoStart();
    }
}
