/*
 * Plays the local video file whose path arrives in the videoFile extra, using standard playback
 * controls, and closes itself once playback completes.
 */
package pl.com.belvalin.controls;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

@SuppressWarnings("unused")
public class videoActivity extends Activity {
	MainActivity mainAct;
	public String videoFile;
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_controller);
        // Both MainActivity and the download notification start this activity with the saved file
        // path in this extra.
        videoFile = getIntent().getExtras().getString("videoFile");
        VideoView v = (VideoView) findViewById(R.id.videoPlayer);
        v.setVideoPath(videoFile);
        v.setMediaController(new MediaController(this));
        v.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer mp) 
            {
            	finish();
            }
        });
        v.start();
    }
	public void setOb(MainActivity m) {
		mainAct = m;
	}

}
