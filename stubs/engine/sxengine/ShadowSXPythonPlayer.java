/*
 * Stand-in for the native engine's project player (see Director): a Robolectric shadow of
 * SXPythonPlayer's natives. run() checks the project as the director would and calls the
 * player's onReady(), or onError() with the traceback; the position follows play, pause and
 * seek over the project's duration on the (Robolectric) uptime clock.
 */
package sxengine;

import android.os.SystemClock;

import com.meltatia.androidbridge.python.SXPythonPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(SXPythonPlayer.class)
public class ShadowSXPythonPlayer {

    private static long nextHandle = 1;

    @RealObject
    private SXPythonPlayer player;

    private double duration;
    private boolean playing;
    private double basePosition;
    private long baseUptime;

    @Implementation
    protected long create(String pythonModule, String inputMethod, boolean enableAudio) {
        synchronized (ShadowSXPythonPlayer.class) {
            return nextHandle++;
        }
    }

    @Implementation
    protected void run(long cptr, String input) {
        try {
            duration = Director.duration(Director.parse(input));
            basePosition = 0;
            baseUptime = SystemClock.uptimeMillis();
            ReflectionHelpers.callInstanceMethod(player, "onReady");
        } catch (Director.PythonError e) {
            ReflectionHelpers.callInstanceMethod(player, "onError",
                    ClassParameter.from(String.class, Director.traceback("avrender_with_director", e)));
        }
    }

    @Implementation
    protected void play(long cptr) {
        basePosition = position(cptr);
        baseUptime = SystemClock.uptimeMillis();
        playing = true;
    }

    @Implementation
    protected void pause(long cptr) {
        basePosition = position(cptr);
        playing = false;
    }

    @Implementation
    protected void seek(long cptr, double position) {
        basePosition = Math.max(0, Math.min(position, duration));
        baseUptime = SystemClock.uptimeMillis();
    }

    @Implementation
    protected double position(long cptr) {
        if (!playing || duration <= 0) {
            return basePosition;
        }
        double elapsed = (SystemClock.uptimeMillis() - baseUptime) / 1000.0;
        return (basePosition + elapsed) % duration;
    }

    @Implementation
    protected void drawFrame(long cptr) {
    }

    @Implementation
    protected void setupViewerAsEmbedded(long cptr, int x, int y, int width, int height) {
    }

    @Implementation
    protected void setViewport(long cptr, int x, int y, int width, int height) {
    }

    @Implementation
    protected void dispose(long cptr) {
        playing = false;
    }

}
