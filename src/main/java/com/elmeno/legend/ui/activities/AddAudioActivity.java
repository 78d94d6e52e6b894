/*
 * Previews an audio track and merges it into a video with FFmpeg. The track at audioPath plays in
 * a loop with a bar visualizer; the range seek bar's left thumb picks a start offset, kept in
 * fromSec in seconds and applied to the player, and picking another track replaces the player. On
 * share, an FFmpeg command built from the video at filePath, the audio, the output path and
 * fromSec runs while a progress dialog blocks the screen; on success the output is scanned into
 * the media library and opened in FullShareActivity. onResume recreates the FFmpeg helper and
 * restarts playback at fromSec, onPause pauses it and onDestroy releases the player.
 */
package com.elmeno.legend.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elmeno.legend.R;
import com.chibde.visualizer.BarVisualizer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class AddAudioActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches against the picker result.
     */
    private static final int REQUEST_TAKE_GALLERY_AUDIO = 100;

    @BindView(R.id.btnAddMusic)
    AppCompatImageButton btnAddMusic;
    @BindView(R.id.btnShare)
    ImageButton btnShare;
    @BindView(R.id.visualizer)
    BarVisualizer barVisualizer;
    @BindView(R.id.rangeSeekBar)
    RangeSeekBar rangeSeekBar;
    @BindView(R.id.startTime)
    TextView startTime;
    @BindView(R.id.endTime)
    TextView endTime;
    String audioPath;
    String filePath;
    MediaPlayer mp;
    /**
     * Track length in ms, set only in onPrepared; until then it is 0, and the seek bar math yields
     * 0.
     */
    int duration;
    ProgressDialog progressDialog;
    /**
     * Start offset in seconds, shared by the seek bar, onResume and the FFmpeg command.
     */
    float fromSec = 0;
    private FFmpegUtils fmpegUtils;
    private String mCurrentVideoUrl;
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_music);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        // The ad shows here only if it has already loaded when this check runs, since loadAd
        // completes asynchronously.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }

        // Must follow setContentView and precede the visualizer setup below, since the bound
        // fields are null until this call.
        ButterKnife.bind(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Audio Sync..");
        // Not cancellable, so the dialog stays until the encode listener dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);


        // Both paths come from the starting intent, under keys held in string resources.
        audioPath = getIntent().getStringExtra(getString(R.string.audioPath));
        filePath = getIntent().getStringExtra(getString(R.string.filePath));
        mp = new MediaPlayer();

        try {
            // A path that cannot be read throws here; the exception is printed, start is never
            // reached and the screen stays open.
            mp.setDataSource(audioPath);
            mp.prepare();
            mp.start();
            mp.setLooping(true);

            barVisualizer.setColor(ContextCompat.getColor(this, R.color.style_color_accent));
            barVisualizer.setDensity(70);
            // The visualizer follows the player through its audio session id, so it is reattached
            // whenever the player is replaced.
            barVisualizer.setPlayer(mp.getAudioSessionId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registered after the synchronous prepare() has finished; the player's prepared event
        // still reaches it through the main looper.
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                duration = mp.getDuration();
                endTime.setText(getTime(duration));
                startTime.setText("0:0");
            }
        });

        rangeSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // The whole duration in seconds, e.g. 125000 ms gives 125 s; fromSec is that share
                // of it.
                float totalSeconds = duration / 1000f;
                fromSec = totalSeconds * (leftValue / 100);
                // The same share of duration in ms, e.g. left 40 on 125000 ms gives 50000 ms,
                // shown as 00:00:50 and used for the seek.
                startTime.setText(getTime((int) (duration * (leftValue / 100))));
                mp.seekTo((int) (duration * leftValue / 100));
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });
    }

    /**
     * Encoding callbacks; onFailure and onSuccess dismiss the dialog only while it shows and the
     * activity is not finishing.
     */
    private FFMpegListener mVideoEncodeListener = new FFMpegListener() {
        @Override
        public void onFailure(String message) {
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                progressDialog.dismiss();
            super.onFailure(message);
        }

        @Override
        public void onUnSupportDevice(Exception e) {
            // An unsupported device closes the screen.
            finish();
        }

        @Override
        public void onFFmpegCommandAlreadyRunning() {

        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(String message) {
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                progressDialog.dismiss();
            Toast.makeText(AddAudioActivity.this, "Video Saved Successfully", Toast.LENGTH_SHORT).show();
            // Asks the media scanner to index the new file, then hands its path to
            // FullShareActivity under the same filePath key this screen was started with.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(mCurrentVideoUrl))));
            Intent intent = new Intent(AddAudioActivity.this, FullShareActivity.class);
            intent.putExtra(getString(R.string.filePath), mCurrentVideoUrl);
            startActivity(intent);
            super.onSuccess(message);
        }

        @Override
        public void onProgress(String message) {

        }


        @Override
        public void onFinish() {
            super.onFinish();
        }
    };

    @Override
    protected void onResume() {
        // A new helper is made on each resume, with the listener attached before the binary is
        // loaded so load results reach mVideoEncodeListener.
        fmpegUtils = FFmpegUtils.newInstance(this);
        fmpegUtils.listener(mVideoEncodeListener).loadFFMpegBinary();
        if (mp != null) {
            // fromSec is in seconds: seekTo takes ms, and the seek bar a percentage of the duration.
            mp.seekTo((int) (fromSec * 1000));
            rangeSeekBar.setValue(duration > 0 ? fromSec * 100000f / duration : 0);
            // Playback resumes at the chosen offset after onPause paused it.
            mp.start();
        }
        super.onResume();
    }

    /**
     * Splits ms into hours, leftover minutes and leftover seconds, e.g. 3725000 ms gives 1, 62 -
     * 60 = 2 and 3725 - 3720 = 5, formatted as 01:02:05.
     */
    private String getTime(int time) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(time),
                TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
                TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
        );
    }

    @OnClick(R.id.btnAddMusic)
    public void onAddMusic(View view) {

        try {
            Intent audioIntent = new Intent(Intent.ACTION_PICK);
            audioIntent.setType("audio/*");
            audioIntent.setAction(Intent.ACTION_GET_CONTENT);
            audioIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Any exception, such as no app handling the intent, is swallowed and nothing happens.
            startActivityForResult(audioIntent, REQUEST_TAKE_GALLERY_AUDIO);

        } catch (Exception e) {

        }

    }

    @OnClick(R.id.btnShare)
    public void onShare(View view) {
        // Output goes to a LEGEND_ folder under the public Movies directory, created if missing.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + "LEGEND_");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        String outputName = "LEGEND_" + AppUtil.createVideoNameByTime();
        createFolder(dir.getAbsolutePath());
        // This local shadows the field of the same name until the end of the method.
        String mCurrentVideoUrl = AppUtil.getFullOutputVideoPath(dir.getPath(), outputName,
                VideoEncode.MP4);
        progressDialog.show();
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        // fromSec, in seconds, tells the command where in the audio to start.
        String[] cmd = FFmpegCommands.getInstance().genVideoWithAudio(filePath, audioPath,
                mCurrentVideoUrl, fromSec);
        fmpegUtils.executeCommand(cmd);
        // Stored so onSuccess scans and forwards this output path.
        this.mCurrentVideoUrl = mCurrentVideoUrl;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_TAKE_GALLERY_AUDIO) {
                // A successful result is expected to carry the picked URI in data.
                Uri selectedAudioUri = data.getData();
                String pickedPath = AppUtil.getRealPath(AddAudioActivity.this, selectedAudioUri);
                // An audio that can't be read keeps the current one playing.
                if (pickedPath == null) {
                    return;
                }
                audioPath = pickedPath;
                if (mp != null) {
                    // The old player is released before the new one replaces it, freeing its
                    // resources.
                    mp.release();
                }
                mp = new MediaPlayer();

                try {
                    mp.setDataSource(audioPath);
                    mp.prepare();
                    mp.start();
                    mp.setLooping(true);

                    barVisualizer.setColor(ContextCompat.getColor(this, R.color.style_color_accent));
                    barVisualizer.setDensity(70);
                    barVisualizer.setPlayer(mp.getAudioSessionId());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // duration and the end time label are refreshed only through this listener, as in
                // onCreate.
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        duration = mp.getDuration();
                        endTime.setText(getTime(duration));
                        startTime.setText("0:0");
                    }
                });
            }

        }
    }

    private void createFolder(String outputpath) {
        File v = new File(outputpath);

        if (!v.exists()) {
            // mkdirs also creates missing parents; its result is ignored.
            v.mkdirs();
        }

    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away, so the dialog is not leaked with it.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (mp != null)
            mp.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mp != null)
            mp.pause();
        super.onPause();
    }
}
