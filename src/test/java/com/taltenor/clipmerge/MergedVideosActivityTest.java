/*
 * Robolectric tests of the merged-videos list. Files are written into the real merged folder with
 * chosen timestamps, and the list is opened the way the app opens it, with the intent from the
 * start screen's Merged videos button. The tests check newest-first order, that an empty folder
 * closes the screen, deleting through a confirm dialog, sharing through the FileProvider, and
 * which file each play control opens.
 */
package com.taltenor.clipmerge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.vincent.filepicker.filter.entity.VideoFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MergedVideosActivityTest {
    private MainActivity main;

    @Before
    public void start() {
        // The start screen provides the merged folder and the button that opens the list.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A file in the merged folder, last modified the given minutes ago.
     */
    private File merged(String name, int minutesAgo) throws IOException {
        File file = new File(main.getMergedDir(), name);
        assertTrue(file.createNewFile());
        // Minutes become milliseconds; for example, 30 minutes ago is now minus 1,800,000 ms.
        // createNewFile must succeed, so each test needs a name that does not exist yet.
        assertTrue(file.setLastModified(System.currentTimeMillis() - minutesAgo * 60_000L));
        return file;
    }

    /**
     * Opens the list with the start screen's Merged videos button, as the app does.
     */
    private MergedVideosActivity open() {
        main.findViewById(R.id.merged).performClick();
        // The intent carries file_path for the newest file, as set by mergedClicked.
        return Robolectric.buildActivity(MergedVideosActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    private static View row(MergedVideosActivity activity, int position) {
        // Idling first lets the RecyclerView bind its rows, otherwise the view holder could be
        // missing.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> names(MergedVideosActivity activity) {
        List<String> names = new ArrayList<>();
        for (VideoFile video : activity.videoFiles) {
            names.add(video.getName());
        }
        return names;
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // Idling after the click runs the dialog's handler and the list update it posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsMergedFilesNewestFirstAndClosesWhenEmpty() throws IOException {
        // With no merged files the list finishes at once.
        assertTrue(open().isFinishing());

        // The files are created out of time order, so the newest-first sort is really checked.
        merged("old.mp4", 30);
        File newest = merged("new.mp4", 10);
        merged("middle.mp4", 20);
        MergedVideosActivity activity = open();
        assertFalse(activity.isFinishing());
        assertEquals(newest.getPath(), activity.filePath);
        assertEquals(Arrays.asList("new.mp4", "middle.mp4", "old.mp4"), names(activity));
        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void deleteAsksThenDeletesFileAndRow() throws IOException {
        // first is the newer file, so it sits in row 0.
        File first = merged("first.mp4", 10), second = merged("second.mp4", 20);
        MergedVideosActivity activity = open();
        row(activity, 0).findViewById(R.id.delBtn).performClick();
        // The negative answer keeps both the file and the row. The positive answer deletes the
        // file and its row, and deleting the last row finishes the screen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.exists());
        assertEquals(2, activity.recyclerView.getAdapter().getItemCount());

        row(activity, 0).findViewById(R.id.delBtn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(first.exists());
        assertEquals(Arrays.asList("second.mp4"), names(activity));
        assertEquals(1, activity.recyclerView.getAdapter().getItemCount());

        row(activity, 0).findViewById(R.id.delBtn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(second.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOffersTheFileThroughTheFileProvider() throws Exception {
        merged("shared.mp4", 5);
        MergedVideosActivity activity = open();
        MergingProcessActivityTest.assertSharesThroughProvider(activity, row(activity, 0).findViewById(R.id.shareBtn), "shared.mp4");
    }

    @Test
    public void rowPlayButtonAndPlayOpenThePlayer() throws IOException {
        File older = merged("older.mp4", 20), newer = merged("newer.mp4", 10);
        MergedVideosActivity activity = open();
        // Row 1 is the older file because of newest-first order. The row and its play button both
        // open it, while the screen's Play button opens the newest file.
        row(activity, 1).performClick();
        MainActivityTest.assertPlays(activity, older.getPath());
        row(activity, 1).findViewById(R.id.playBtn).performClick();
        MainActivityTest.assertPlays(activity, older.getPath());
        activity.findViewById(R.id.play).performClick();
        MainActivityTest.assertPlays(activity, newer.getPath());
    }

    @Test
    public void playerStartsTheChosenFile() throws IOException {
        File file = merged("chosen.mp4", 5);
        MergedVideosActivity activity = open();
        row(activity, 0).performClick();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The player's view is expected to wrap a VideoView as its first child, whose shadow
        // records the path and state.
        ShadowVideoView video = MergingProcessActivityTest.videoOf(player);
        assertEquals(file.getPath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
