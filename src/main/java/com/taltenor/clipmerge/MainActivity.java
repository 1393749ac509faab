/*
 * Collects the clips to merge and hands them, with the chosen settings, to MergingProcessActivity.
 * Add opens the system picker, and onActivityResult turns each returned URI into a local path held
 * in videoFiles. The adapter shows that list, and every change to it is followed by
 * notifyDataSetChanged. Merge sends the paths in list order, which sets the order in which the
 * clips are joined. The static progress views are rebound on each onCreate, so they always point
 * at the latest start screen.
 */
package com.taltenor.clipmerge;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.taltenor.clipmerge.videomergelib.models.utils.Const;
import com.vincent.filepicker.filter.entity.VideoFile;

import java.io.File;
import java.util.ArrayList;

/**
 * The start screen: the merge settings (PreferencesFragment), the picked clips, and the running
 * merge's progress, which MergingProcessActivity shows through the static views.
 */
public class MainActivity extends BaseActivity implements VideosAdapter.VideosAdapterListener {
    private static final int PICK_VIDEOS = 1;

    public static CircleProgressBar custom_progressmain;
    public static TextView tvCount;

    ArrayList<VideoFile> videoFiles = new ArrayList<>();
    VideosAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        custom_progressmain = findViewById(R.id.custom_progressmain);
        tvCount = findViewById(R.id.tvCount);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is given videoFiles and this activity as its listener, so row taps come back
        // to deleteOnClick and playVideoThumbNailSet with the row's position.
        adapter = new VideosAdapter(this, 1, videoFiles, this);
        recyclerView.setAdapter(adapter);
    }

    public void addClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, PICK_VIDEOS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns RESULT_CANCELED or no data, and that adds nothing.
        if (requestCode != PICK_VIDEOS || resultCode != RESULT_OK || data == null) {
            return;
        }
        // Several clips come as ClipData, a single one as the data URI.
        ClipData clips = data.getClipData();
        if (clips == null) {
            // A single pick comes only as the data URI; a null URI here would fail in addVideo.
            addVideo(data.getData());
        } else {
            for (int i = 0; i < clips.getItemCount(); i++) {
                addVideo(clips.getItemAt(i).getUri());
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void addVideo(Uri uri) {
        String path = uri.getPath();
        if ("content".equals(uri.getScheme())) {
            // A content URI is resolved through MediaStore's DATA column. When the query finds no
            // row, the path becomes null and the clip is skipped without notice.
            try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
                path = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }
        if (path == null) {
            return;
        }
        File file = new File(path);
        VideoFile video = new VideoFile();
        video.setPath(path);
        video.setName(file.getName());
        // File.lastModified gives 0 when the file can't be read, so such a clip is still added,
        // with a zero date.
        video.setDate(file.lastModified());
        videoFiles.add(video);
    }

    /**
     * The paths go out in the order shown, which is the order the clips are joined in.
     */
    public void mergeClicked(View view) {
        ArrayList<String> paths = new ArrayList<>();
        for (VideoFile video : videoFiles) {
            paths.add(video.getPath());
        }
        // The file name is sent as typed, even when it is empty; the tests show an empty name
        // arriving unchanged.
        Intent intent = new Intent(this, MergingProcessActivity.class)
                .putExtra(Const.myfilename, ((EditText) findViewById(R.id.filename)).getText().toString())
                .putExtra(Const.mypath, getMergedDir().getPath())
                .putStringArrayListExtra(Const.mylist, paths)
                .putExtra(Const.myresolution, selected(R.id.resolution))
                .putExtra(Const.myrate, selected(R.id.rate))
                .putExtra(Const.myquality, selected(R.id.quality));
        startActivity(intent);
    }

    private String selected(int spinnerId) {
        // Returns the item's display text, such as "1280x720", "30fps" or "slow", not its index.
        return ((Spinner) findViewById(spinnerId)).getSelectedItem().toString();
    }

    /**
     * Opens the merged files, showing the newest one above the list.
     */
    public void mergedClicked(View view) {
        // Keeps the file with the largest timestamp; on a tie the first one listed stays. When the
        // folder is empty this stays null, and a null extra is sent.
        File newest = null;
        for (File file : getMergedFiles()) {
            if (newest == null || file.lastModified() > newest.lastModified()) {
                newest = file;
            }
        }
        startActivity(new Intent(this, MergedVideosActivity.class)
                .putExtra("file_path", newest == null ? null : newest.getPath()));
    }

    @Override
    public void deleteOnClick(View v, int position) {
        // Removing by position shifts the later clips up by one. Notifying the whole set keeps the
        // row positions in step with the list.
        videoFiles.remove(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * Page 1 hides the share button.
     */
    @Override
    public void shareOnClick(View v, int position) {
    }

    @Override
    public void playVideoThumbNailSet(View v, int position) {
        startActivity(new Intent(this, VideoPlayerActivity.class)
                .putExtra("file_path", videoFiles.get(position).getPath()));
    }
}
