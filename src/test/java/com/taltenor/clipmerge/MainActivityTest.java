/*
 * Robolectric tests of the start screen. Each test builds a fresh MainActivity and drives it only
 * through its buttons and the picker's result. The checks cover the default settings, the hidden
 * progress views, how picked clips are listed, deleted and played, and the extras a merge sends.
 * pick and assertPlays are static so that the other screens' tests can reuse them.
 */
package com.taltenor.clipmerge;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltenor.clipmerge.videomergelib.models.utils.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        // setup runs create, start, resume and visible, so onCreate has bound the static views
        // before any test reads them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks Add and hands the system picker's result for these files back; returns the picker's intent.
     */
    static Intent pick(MainActivity activity, String... paths) {
        // Clicking Add records the picker intent instead of opening a real picker.
        // getNextStartedActivity then takes that intent off the queue.
        activity.findViewById(R.id.add).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // newRawUri holds the first file and addItem appends the rest, so any number of paths
        // arrives as ClipData. That takes the multi-pick branch of onActivityResult.
        ClipData clips = ClipData.newRawUri("clips", Uri.fromFile(new File(paths[0])));
        for (int i = 1; i < paths.length; i++) {
            clips.addItem(new ClipData.Item(Uri.fromFile(new File(paths[i]))));
        }
        Intent result = new Intent();
        result.setClipData(clips);
        // receiveResult calls onActivityResult with the picker intent and these clips. Idling the
        // main looper afterwards lets the RecyclerView lay out the new rows.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    static void assertPlays(Activity activity, String path) {
        Intent play = shadowOf(activity).getNextStartedActivity();
        // The next started activity must be the player, and its file_path must be the expected
        // path.
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(path, play.getStringExtra("file_path"));
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void startScreenShowsSettingsAndHidesProgress() {
        // Checks the defaults: an empty name field, 896x504, medium quality and more than one rate
        // to choose from. The static views must be this activity's own and hidden until a merge
        // runs.
        assertEquals("", ((EditText) activity.findViewById(R.id.filename)).getText().toString());
        assertEquals("896x504", spinner(R.id.resolution).getSelectedItem());
        assertEquals("medium", spinner(R.id.quality).getSelectedItem());
        assertTrue(spinner(R.id.rate).getCount() > 1);
        assertSame(activity.findViewById(R.id.custom_progressmain), MainActivity.custom_progressmain);
        assertSame(activity.findViewById(R.id.tvCount), MainActivity.tvCount);
        assertEquals(View.GONE, MainActivity.custom_progressmain.getVisibility());
        assertEquals(View.GONE, MainActivity.tvCount.getVisibility());
        for (int button : new int[]{R.id.add, R.id.merge, R.id.merged}) {
            assertTrue(activity.findViewById(button).isShown());
        }
    }

    @Test
    public void pickedClipsAreListedDeletedAndPlayed() {
        // File URIs are used so that addVideo takes each path directly; for example, /clips/a.mp4
        // is shown by its name a.mp4.
        Intent picker = pick(activity, "/clips/a.mp4", "/clips/b.mp4");
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("a.mp4", ((TextView) row.findViewById(R.id.textViewTitle)).getText().toString());
        // Start-screen rows hide share and play and keep only delete.
        assertEquals(View.GONE, row.findViewById(R.id.shareBtn).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.playBtn).getVisibility());

        // Deleting row 0 removes a.mp4. After idling, the single remaining row holds b.mp4, and
        // tapping that row opens the player with its path.
        row.findViewById(R.id.delBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertPlays(activity, "/clips/b.mp4");
    }

    @Test
    public void mergeSendsEverySetting() {
        pick(activity, "/clips/a.mp4", "/clips/b.mp4");
        EditText name = activity.findViewById(R.id.filename);
        name.setText("holiday");
        // Spinner indexes 1, 3 and 3 give 1280x720, 30fps and slow, which the asserts below expect
        // as extras.
        spinner(R.id.resolution).setSelection(1);
        spinner(R.id.rate).setSelection(3);
        spinner(R.id.quality).setSelection(3);
        activity.findViewById(R.id.merge).performClick();

        Intent merge = shadowOf(activity).getNextStartedActivity();
        assertEquals(MergingProcessActivity.class.getName(), merge.getComponent().getClassName());
        assertEquals("holiday", merge.getStringExtra(Const.myfilename));
        // The output folder is the activity's merged folder, not one chosen by the user.
        assertEquals(activity.getMergedDir().getPath(), merge.getStringExtra(Const.mypath));
        assertEquals(Arrays.asList("/clips/a.mp4", "/clips/b.mp4"), merge.getStringArrayListExtra(Const.mylist));
        assertEquals("1280x720", merge.getStringExtra(Const.myresolution));
        assertEquals("30fps", merge.getStringExtra(Const.myrate));
        assertEquals("slow", merge.getStringExtra(Const.myquality));

        // Clearing the name and merging again shows that an empty name is sent unchanged.
        name.setText("");
        activity.findViewById(R.id.merge).performClick();
        assertEquals("", shadowOf(activity).getNextStartedActivity().getStringExtra(Const.myfilename));
    }
}
