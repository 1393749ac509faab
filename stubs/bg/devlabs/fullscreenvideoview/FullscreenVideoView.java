// Stand-in for the full-screen video view library (not served by Maven Central): wraps android.widget.VideoView,
// with the seek buttons and auto start that the app calls.
package bg.devlabs.fullscreenvideoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;

public class FullscreenVideoView extends FrameLayout {
    private static final int SEEK_MS = 10000;
    private final VideoView videoView;

    public FullscreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void videoFile(File file) {
        videoView.setVideoPath(file.getPath());
    }

    public void addSeekBackwardButton() {
        addSeekButton("-10s", -SEEK_MS, Gravity.START);
    }

    public void addSeekForwardButton() {
        addSeekButton("+10s", SEEK_MS, Gravity.END);
    }

    private void addSeekButton(String label, int deltaMs, int gravity) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(v -> videoView.seekTo(Math.max(0, videoView.getCurrentPosition() + deltaMs)));
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity | Gravity.BOTTOM));
    }

    /** VideoView starts playing as soon as the file is prepared. */
    public void enableAutoStart() {
        videoView.start();
    }
}
