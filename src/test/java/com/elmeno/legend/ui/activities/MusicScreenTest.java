/*
 * Tests, under Robolectric, the screen that plays a picked audio track over an exported video and
 * muxes the two for sharing. setUp starts a fresh app process, grants permissions and renders a
 * two-second red 128x128 H.264 clip into the cache. track() renders an AAC sine track and
 * registers its duration with Robolectric's media player. open() launches AddAudioActivity with
 * both paths, as the share screen would. The tests then read the activity's fields and views
 * directly: player state, the seek bar's chosen start, the picker intent, the progress dialog and
 * the intent that leads on to FullShareActivity.
 */
package com.elmeno.legend.ui.activities;

import static com.elmeno.legend.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.elmeno.legend.AppRun;
import com.elmeno.legend.R;
import com.elmeno.legend.RunApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicScreenTest {

    /**
     * Rebuilt for each test; the failed-mux test overwrites it with three bytes before the screen
     * opens.
     */
    private File video;
    /**
     * Kept so a test can drive lifecycle steps such as pause and resume after open().
     */
    private ActivityController<AddAudioActivity> controller;
    private AddAudioActivity activity;

    @Before
    public void setUp() throws Exception {
        AppRun.newProcess();
        AppRun.grantPermissions();
        // The lavfi colour source renders a solid red 128x128 picture for two seconds; the share
        // test later expects those dimensions in the muxed file.
        video = AppRun.ffmpeg(new File(app().getCacheDir(), "LEGEND.mp4"), "-f", "lavfi", "-i",
                "color=c=red:s=128x128:d=2", "-c:v", "libx264", "-pix_fmt", "yuv420p");
    }

    /** A track that a music app holds; the phone's decoder knows its duration. */
    private static File track(String name, int seconds) throws Exception {
        File track = AppRun.ffmpeg(new File(app().getCacheDir(), name), "-f", "lavfi", "-i", "sine=d=" + seconds,
                "-c:a", "aac", "-b:a", "32k");
        // Robolectric's MediaPlayer knows a duration only for sources registered here; a 65-second
        // track is reported as 65000 ms, with a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return track;
    }

    /** Opens the music screen as the share screen does, with the exported video and a picked track. */
    private void open(File track) {
        Intent intent = new Intent(app(), AddAudioActivity.class)
                .putExtra(app().getString(R.string.filePath), video.getPath())
                .putExtra(app().getString(R.string.audioPath), track.getPath());
        controller = Robolectric.buildActivity(AddAudioActivity.class, intent).create();
        // Robolectric's player drops its pending "prepared" event on the seek that onResume makes,
        // where the phone still delivers it: let it arrive first.
        AppRun.idle(10);
        controller.start().postCreate(null).resume().visible();
        activity = controller.get();
        AppRun.idle(100);
    }

    private void touchSeekBar(float fraction) {
        int width = activity.rangeSeekBar.getWidth();
        int height = activity.rangeSeekBar.getHeight();
        // Maps the fraction onto the span between two insets of half the bar's height, so 0 lands
        // at height/2 and 1 at width - height/2; for a 600x40 bar, 0.5 gives 20 + 560 * 0.5 = 300.
        float x = height / 2f + (width - height) * fraction;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap rather than a drag.
        activity.rangeSeekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, height / 2f, 0));
        activity.rangeSeekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, height / 2f, 0));
    }

    @Test
    public void playsTheTrackLoopedAndTheSeekBarPicksTheStart() throws Exception {
        open(track("song.m4a", 65));
        RunApp.screenshot(activity, "music-screen.png");
        assertTrue(activity.mp.isPlaying());
        assertTrue(activity.mp.isLooping());
        assertEquals("00:01:05", activity.endTime.getText().toString());

        // Half of the 65-second track sets the start to 32.5 s; the label shows whole seconds,
        // 00:00:32.
        touchSeekBar(0.5f);
        AppRun.idle(10);
        assertEquals(32.5f, activity.fromSec, 0.01f);
        assertEquals("00:00:32", activity.startTime.getText().toString());

        // Back on the screen, the chosen start is kept.
        controller.pause();
        controller.resume();
        AppRun.idle(10);
        assertEquals(32.5f, activity.fromSec, 0.01f);
        assertEquals("00:00:32", activity.startTime.getText().toString());
        assertTrue(activity.mp.isPlaying());
    }

    @Test
    public void anotherTrackCanBePicked() throws Exception {
        open(track("song.m4a", 65));
        // Kept to check that picking a track replaces the player instead of reusing it.
        MediaPlayer first = activity.mp;
        activity.btnAddMusic.performClick();
        // The add-music button must start a GET_CONTENT pick for any audio type, expecting a
        // result.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());

        File other = track("other.m4a", 12);
        // Answers the pick with a file Uri; the activity must store that file's path, build a new
        // looping player and report the 12-second duration registered by track().
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        assertEquals(other.getPath(), activity.audioPath);
        assertNotSame(first, activity.mp);
        assertTrue(activity.mp.isPlaying());
        assertTrue(activity.mp.isLooping());
        assertEquals(12000, activity.mp.getDuration());
    }

    @Test
    public void aFailedMuxClosesTheProgressDialog() throws Exception {
        // Three bytes are not a readable MP4, so muxing fails; the dialog must still close and no
        // next screen may start.
        java.nio.file.Files.write(video.toPath(), new byte[]{1, 2, 3});
        open(track("song.m4a", 65));
        activity.btnShare.performClick();
        assertTrue(activity.progressDialog.isShowing());
        AppRun.waitUntil(() -> !activity.progressDialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareMuxesTheTrackUnderTheVideoAndShowsItForSharing() throws Exception {
        open(track("song.m4a", 65));
        // Moves the start to a quarter of the track, 16.25 s, before muxing.
        touchSeekBar(0.25f);
        AppRun.idle(100);
        activity.btnShare.performClick();
        assertTrue(activity.progressDialog.isShowing());
        // The end of the mux shows up as a started activity, so the test waits for one.
        AppRun.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullShareActivity.class.getName(), full.getComponent().getClassName());
        File muxed = new File(full.getStringExtra(activity.getString(R.string.filePath)));
        // The muxed file goes into a LEGEND_ folder under the public Movies directory and is named
        // LEGEND_ plus eight digits, an underscore and six digits.
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "LEGEND_");
        assertEquals(movies, muxed.getParentFile());
        assertTrue(muxed.getName().matches("LEGEND_\\d{8}_\\d{6}\\.mp4"));
        // One H.264 128x128 video stream from the source clip plus one AAC audio stream from the
        // track.
        assertEquals("h264,video,128,128;aac,audio", AppRun.probe(muxed));
        // A media-scanner broadcast must name the muxed file, so the media store indexes it.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(muxed).equals(i.getData())));

        // Registers an app for video/mp4 sends, so the share has a target.
        AppRun.installAppFor(Intent.ACTION_SEND, "video/mp4");
        FullShareActivity fullShare = Robolectric.buildActivity(FullShareActivity.class, full).setup().get();
        fullShare.findViewById(R.id.btnShare).performClick();
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(fullShare).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri must read back every byte of the muxed file through the content resolver.
        assertEquals(muxed.length(), app().getContentResolver().openInputStream(stream).readAllBytes().length);
    }
}
