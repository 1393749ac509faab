/*
 * End-to-end tests of MergingProcessActivity that run real FFmpeg merges. Test clips are generated
 * by the system ffmpeg, and their metadata is registered with the Robolectric media shadow. Merges
 * are started from a fresh start screen exactly as a user would start them. FFmpeg reports arrive
 * on the main looper, so await idles it until a visible result appears: the Merged status or the
 * failure toast. Outputs are checked with ffprobe for streams and duration, along with the
 * screen's views, the notification with id 17, the shared URI and cancellation.
 * assertSharesThroughProvider and videoOf are reused by the list tests.
 */
package com.taltenor.clipmerge;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MergingProcessActivityTest {
    /**
     * The toast text the tests wait for whenever a merge fails.
     */
    private static final String OOPS = "Oops..!!! Some thing went Wrong.";

    /**
     * Each test gets its own folder for the generated clips, deleted afterwards.
     */
    @Rule
    public TemporaryFolder clips = new TemporaryFolder();
    private MainActivity main;

    /**
     * A clip made by Debian's ffmpeg, its duration and audio registered with the shadow that plays
     * the device's media framework.
     */
    private String clip(String name, int seconds, boolean audio) throws Exception {
        String path = new File(clips.getRoot(), name).getPath();
        // testsrc gives a 320x240, 25 fps test pattern. With audio, a sine tone is added and
        // -shortest cuts both streams to the same length.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=size=320x240:rate=25:duration=" + seconds));
        if (audio) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=duration=" + seconds, "-shortest"));
        }
        cmd.addAll(Arrays.asList("-preset", "ultrafast", path));
        // A non-zero ffmpeg exit fails the test. inheritIO shows ffmpeg's error output in the test
        // log.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        // The duration is registered in milliseconds; for example, 1 second is "1000". HAS_AUDIO
        // is registered only for clips with sound.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, seconds * 1000 + "");
        if (audio) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        }
        return path;
    }

    /**
     * ffprobe's answer for the entries, lines joined by commas.
     */
    private static String probe(File file, String entries) throws Exception {
        // csv=p=0 prints bare values, one per line. For a file with video and audio,
        // stream=codec_type gives "video" and "audio", joined here as "video,audio".
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0",
                file.getPath()).start();
        String answer = new String(ffprobe.getInputStream().readAllBytes()).trim().replace('\n', ',');
        ffprobe.waitFor();
        return answer;
    }

    /**
     * Starts a merge from a new start screen, as the app does: pick, name, Merge.
     */
    private MergingProcessActivity merge(String name, String... paths) {
        // A new start screen per merge rebinds MainActivity's static progress views to it. With no
        // paths given, the merge is started with an empty clip list.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (paths.length > 0) {
            MainActivityTest.pick(main, paths);
        }
        ((EditText) main.findViewById(R.id.filename)).setText(name);
        main.findViewById(R.id.merge).performClick();
        return Robolectric.buildActivity(MergingProcessActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    /**
     * Idles the main looper, where FFmpeg reports, until the condition holds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Allows two minutes. Each pass sleeps 50 ms and then idles the looper, so callbacks
        // posted from FFmpeg's thread get to run.
        long deadline = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            assertTrue("FFmpeg took too long", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void awaitMerged(MergingProcessActivity activity) throws InterruptedException {
        await(() -> "Merged".contentEquals(activity.status.getText()));
    }

    private static void awaitFailure() throws InterruptedException {
        await(() -> OOPS.equals(ShadowToast.getTextOfLatestToast()));
    }

    private MergingProcessActivity merged() throws Exception {
        String clip = clip("a.mp4", 1, true);
        // The same one-second clip with audio twice gives a two-second merged.mp4.
        MergingProcessActivity activity = merge("merged", clip, clip);
        awaitMerged(activity);
        return activity;
    }

    private static Notification notification(Context context) {
        // Reads the notification the merge screen posts under id 17.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(17);
    }

    static ShadowVideoView videoOf(Activity activity) {
        return shadowOf((VideoView) ((ViewGroup) activity.findViewById(R.id.videoView)).getChildAt(0));
    }

    /**
     * Clicks share and checks the chooser. FileProvider keeps its roots in a static cache, while each
     * test has its own external files folder, so the cache is emptied first.
     */
    static void assertSharesThroughProvider(Activity activity, View share, String fileName) throws Exception {
        // The static cache is reached by reflection and cleared so the provider reads this test's
        // folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        share.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("video/*", send.getType());
        assertEquals("content", stream.getScheme());
        assertEquals("com.taltenor.clipmerge.provider", stream.getAuthority());
        assertEquals(fileName, stream.getLastPathSegment());
        // The chooser's send intent must grant read access, or the receiving app couldn't open the
        // content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void mergesWithAudioOrMuteIntoTheMergedFolder() throws Exception {
        String a = clip("a.mp4", 1, true), b = clip("b.mp4", 1, true), mute = clip("mute.mp4", 1, false);
        MergingProcessActivity activity = merge("joined", a, b);
        awaitMerged(activity);
        File out = new File(main.getMergedDir(), "joined.mp4");
        // Two one-second clips must give one file with a video and an audio stream, about 2
        // seconds long, within 0.3 seconds.
        assertEquals("video,audio", probe(out, "stream=codec_type"));
        assertEquals(2.0, Double.parseDouble(probe(out, "format=duration")), 0.3);
        // After the merge, the result panel replaces the progress panel and loads the output, and
        // the start screen's progress view is hidden again.
        assertEquals(View.VISIBLE, activity.ll2.getVisibility());
        assertEquals(View.GONE, activity.ll1.getVisibility());
        assertEquals(out.getPath(), videoOf(activity).getVideoPath());
        assertEquals("Completed", notification(activity).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // a tap on the notification returns to this screen instead of starting an empty merge
        assertTrue((shadowOf(notification(activity).contentIntent).getSavedIntent().getFlags()
                & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertEquals(View.GONE, MainActivity.custom_progressmain.getVisibility());

        // An empty name makes the screen choose an all-digit file name. Pairing a clip with a mute
        // one must give an output with a video stream only.
        MergingProcessActivity muted = merge("", a, mute);
        awaitMerged(muted);
        assertTrue(MergingProcessActivity.filename.matches("\\d+"));
        assertEquals("video", probe(new File(main.getMergedDir(), MergingProcessActivity.filename + ".mp4"), "stream=codec_type"));
    }

    @Test
    public void failingRunToasts() throws Exception {
        String missing = new File(clips.getRoot(), "missing.mp4").getPath();
        // The missing file is registered as having audio, so FFmpeg is given an input that does
        // not exist. The run fails, and the result panel stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(missing, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        MergingProcessActivity activity = merge("broken", missing, missing);
        awaitFailure();
        assertEquals(View.GONE, activity.ll2.getVisibility());

        // a clip the media framework can't read counts as one without audio
        String unreadable = new File(clips.getRoot(), "unreadable.mp4").getPath();
        // The retriever throws for this path, and the merge still proceeds to FFmpeg and fails
        // there.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        merge("unreadable", unreadable);
        awaitFailure();
    }

    @Test
    public void progressLineShowsItsPercentEverywhere() throws Exception {
        MergingProcessActivity activity = merge("progress");
        // 120000 ms total with time=00:01:05.50, that is 65,500 ms, gives 54.58%, shown as 54. The
        // second line has time=N/A, which leaves the progress at 54 everywhere it appears.
        activity.totalTime = 120000;
        activity.onProgress("frame= 1637 fps= 25 q=28.0 size= 2048kB time=00:01:05.50 bitrate= 256.0kbits/s");
        activity.onProgress("frame=    0 fps=0.0 q=0.0 size=       0kB time=N/A bitrate=N/A speed=N/A");
        assertEquals(54, activity.mCustomProgressBar4.getProgress());
        assertEquals(54, MainActivity.custom_progressmain.getProgress());
        assertEquals(View.VISIBLE, MainActivity.tvCount.getVisibility());
        assertEquals("54%", notification(activity).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The empty-list merge started above ends with the failure toast, and it is awaited before
        // the test ends.
        awaitFailure();
    }

    @Test
    public void cancelKillsFfmpegAndDeletesThePartialOutput() throws Exception {
        // A 20-second clip makes the merge run long enough to be cancelled. Waiting for the output
        // file shows that FFmpeg has started writing.
        String clip = clip("long.mp4", 20, true);
        MergingProcessActivity activity = merge("cancelled", clip, clip);
        File out = new File(main.getMergedDir(), "cancelled.mp4");
        await(out::exists);
        // Cancel closes the screen. FFmpeg's run then ends in the failure toast, and the partial
        // file is gone.
        activity.cancle.performClick();
        assertTrue(activity.isFinishing());
        awaitFailure();
        assertFalse(out.exists());
    }

    @Test
    public void playShowsTheOutputInline() throws Exception {
        MergingProcessActivity activity = merged();
        // The inline player is hidden and stopped first, so Play must show it again and restart
        // the output.
        activity.ff1.setVisibility(View.GONE);
        ((VideoView) ((ViewGroup) activity.findViewById(R.id.videoView)).getChildAt(0)).stopPlayback();
        activity.play.performClick();
        assertEquals(View.VISIBLE, activity.ff1.getVisibility());
        assertEquals(new File(main.getMergedDir(), "merged.mp4").getPath(), videoOf(activity).getVideoPath());
        assertEquals(ShadowVideoView.START, videoOf(activity).getCurrentVideoState());
    }

    @Test
    public void shareOffersTheOutputThroughTheFileProvider() throws Exception {
        MergingProcessActivity activity = merged();
        assertSharesThroughProvider(activity, activity.share, "merged.mp4");
    }

    @Test
    public void newMergeReturnsToTheStartScreen() throws Exception {
        MergingProcessActivity activity = merged();
        // The new-merge button starts the start screen and closes this one.
        activity.run.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
