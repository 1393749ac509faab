/*
 * Shows one video as a full-screen-kind thumbnail with a play action, above a list of the files
 * returned by getMergedFiles, newest first, where each row can be played, shared or deleted.
 * onCreate reads the "file_path" extra, draws the thumbnail from it, then turns the file list into
 * VideoFile entries and hands them to a VideosAdapter. The videoFiles list is shared state: the
 * adapter callbacks index into it by position, and a deletion edits it and rebuilds the adapter
 * through updateListView. When the list is empty the screen closes itself through onBackPressed.
 */
package com.taltenor.clipmerge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.vincent.filepicker.filter.entity.VideoFile;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

public class MergedVideosActivity extends BaseActivity implements VideosAdapter.VideosAdapterListener{
    /**
     * The video named by the "file_path" extra, used for the thumbnail and by playClicked;
     * getStringExtra replaces the initial value with null when the extra is absent.
     */
    String filePath ="";
    /**
     * Row positions in the adapter match indexes here, so the positions handed to the callbacks
     * are used directly on this list.
     */
    ArrayList<VideoFile> videoFiles;
    ArrayList<VideoFile> videoFiles2;
    RecyclerView recyclerView;
    VideosAdapter adapter;
    ImageView thumbnail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every step shares one try, so a failure such as a null action bar is logged and skips
        // the rest of the setup, leaving the list unbuilt.
        try {
            super.onCreate(savedInstanceState);
            setTitle("Merged Videos");
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            setContentView(R.layout.activity_merged_videos);

            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            thumbnail = findViewById(R.id.thumbnail);
            recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            Intent intent = getIntent();
            filePath = intent.getStringExtra("file_path");

            // The thumbnail is drawn before the list is built because updateVideoList may close
            // the screen when no files are found.
            updateUI();
            updateVideoList();
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    void updateUI(){
        try {
            // createVideoThumbnail returns null when it can't decode a frame, which leaves the
            // view without an image; thrown exceptions are only logged.
            Bitmap bOriginal = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            thumbnail.setImageBitmap(bOriginal);
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    void updateVideoList(){
        try {
            // Each File becomes a VideoFile holding its path, name and last-modified time in
            // milliseconds; that time is what the sort compares.
            File[] listFile = getMergedFiles();
            videoFiles = new ArrayList<>();
            for (File file : listFile) {
                VideoFile videoFile = new VideoFile();
                videoFile.setPath(file.getPath());
                videoFile.setName(file.getName());
                videoFile.setDate(file.lastModified());
                videoFiles.add(videoFile);
            }
            updateListView();
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    private void updateListView(){
        try {
            // Runs on first load and after each deletion, so deleting the last entry leaves the
            // screen.
            if(videoFiles.size()==0){
                onBackPressed();
            }else {
                // Newest first, compared at minute precision
                Collections.sort(videoFiles, new Comparator<VideoFile>() {
                    DateFormat f = new SimpleDateFormat("dd/MM/yyyy '@'hh:mm a");
                    @Override
                    public int compare(VideoFile first, VideoFile second) {
                        try {
                            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy '@'hh:mm a");
                            String dateStr1 = format.format(new Date(first.getDate()));
                            String dateStr2 = format.format(new Date(second.getDate()));
                            // Formatting to minutes and parsing back drops seconds, so files
                            // changed at 10:15:20 and 10:15:50 on the same day compare as equal,
                            // and the stable Collections.sort keeps their incoming order; passing
                            // second before first gives descending order.
                            return f.parse(dateStr2).compareTo(f.parse(dateStr1));
                        } catch (ParseException e) {
                            throw new IllegalArgumentException(e);
                        }
                    }
                });
                // A new adapter is built on every call, so after a deletion the list is redrawn
                // from the edited videoFiles.
                adapter = new VideosAdapter(this, 2, videoFiles, this);
                recyclerView.setAdapter(adapter);
            }
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    /**
     * Plays the screen's own file from filePath, not a list row.
     */
    public void playClicked(View view){
        playVideo(filePath);
    }

    @Override
    public void deleteOnClick(View v, final int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        try {
            alert.setTitle("Delete");
            alert.setMessage("Are you sure want to delete?");
            alert.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The path is read before remove, because removing first would shift
                            // the next file into this position; nothing is deleted unless Yes is
                            // pressed.
                            deleteFile(videoFiles.get(position).getPath());
                            videoFiles.remove(position);
                            updateListView();
                        }
                    });

            alert.setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    });
            alert.create().show();
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    @Override
    public void shareOnClick(View v, int position) {
        try {
            // The authority must match a FileProvider declared for the app; a file outside its
            // configured roots makes getUriForFile throw, which is logged and no chooser opens.
            Uri videoUri = FileProvider.getUriForFile(this, "com.taltenor.clipmerge.provider",
                    new File(videoFiles.get(position).getPath()));

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
            startActivityForResult(Intent.createChooser(shareIntent, "Share in..."), 22);
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    @Override
    public void playVideoThumbNailSet(View v, int position) {
        try {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("file_path", videoFiles.get(position).getPath());
            startActivity(intent);
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    void playVideo(String path){
        try {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("file_path", path);
            startActivity(intent);
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }
}
