/*
 * Robolectric tests for helpers around the editor: export notifications, the table of effect
 * names, the scroll-driven waveform, date formatting and device details. Each test first calls
 * AppRun.newProcess() and reads the app through app(). The notification test walks one export
 * through progress, a finished state for saving and for sharing, an error, a cancel and a new
 * start. It reads each notification back by its id and checks the intent behind its tap. The
 * waveform test builds a real view tree inside an activity and drives it only through scrollTo,
 * reading results from the listener and the view.
 */
package com.elmeno.legend.helpers;

import static com.elmeno.legend.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;

import com.elmeno.legend.AppRun;
import com.elmeno.legend.BuildConfiguration;
import com.elmeno.legend.R;
import com.elmeno.legend.datas.Effects;
import com.elmeno.legend.ui.activities.MainActivity;
import com.elmeno.legend.ui.notifications.ExportNotification;
import com.elmeno.legend.utils.DeviceUtils;
import com.google.gson.Gson;
import com.meltatia.androidbridge.SXAndroidBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Before
    public void setUp() {
        AppRun.newProcess();
    }

    @Test
    public void exportNotificationsShowProgressThenTheResult() {
        // 45 is measured against a fixed maximum of 100, so the notification carries it as a plain
        // percentage: EXTRA_PROGRESS 45 against EXTRA_PROGRESS_MAX 100.
        ExportNotification.notifyExportProgress(app(), 45);
        Notification progress = AppRun.notification(ExportNotification.NOTIFICATION_ID);
        assertEquals(45, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // A tap opens the app.
        Intent open = shadowOf(progress.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        Uri file = Uri.parse("content://com.elmeno.legend.files/legends/LEGEND.gif");
        // exportFor is a static that notifyExportFinished reads to pick its text and tap action,
        // so it must be set before each finished call; the save case opens the file itself with
        // ACTION_VIEW.
        ExportNotification.exportFor = ExportNotification.EXPORT_FOR_SAVE;
        ExportNotification.notifyExportFinished(app(), file, "image/gif");
        Notification finished = AppRun.notification(ExportNotification.FINISHED_NOTIFICATION_ID);
        assertEquals(app().getString(R.string.notif_export_finished_view), AppRun.text(finished));
        Intent view = shadowOf(finished.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file, view.getData());

        ExportNotification.exportFor = ExportNotification.EXPORT_FOR_SHARE;
        ExportNotification.notifyExportFinished(app(), file, "image/gif");
        finished = AppRun.notification(ExportNotification.FINISHED_NOTIFICATION_ID);
        assertEquals(app().getString(R.string.notif_export_finished_share), AppRun.text(finished));
        // For sharing, the tap starts an outer intent whose EXTRA_INTENT holds the send, and the
        // file sits in that inner intent's EXTRA_STREAM, two levels down.
        Intent share = shadowOf(finished.contentIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(file, share.getParcelableExtra(Intent.EXTRA_STREAM));

        // An error reuses the finished id, so it replaces any finished notice; cancelling that id
        // leaves nothing, and a new start posts on the progress id again.
        ExportNotification.notifyExportError(app());
        assertEquals(app().getString(R.string.notif_export_failed), AppRun.text(AppRun.notification(ExportNotification.FINISHED_NOTIFICATION_ID)));
        ExportNotification.cancel(app(), ExportNotification.FINISHED_NOTIFICATION_ID);
        assertNull(AppRun.notification(ExportNotification.FINISHED_NOTIFICATION_ID));
        ExportNotification.notifyExportStarted(app());
        assertEquals(app().getString(R.string.notif_export_progress), AppRun.text(AppRun.notification(ExportNotification.NOTIFICATION_ID)));
    }

    @Test
    public void everyInstalledEffectHasAMarketingName() throws Exception {
        // The effect bundle is read from disk, so the test waits for the install flag before it
        // opens names.json.
        AppRun.waitUntil(() -> SXAndroidBridge.isInstalled);
        String[] names = new Gson().fromJson(new String(Files.readAllBytes(
                new File(SXAndroidBridge.BUNDLE_PATH, "effects/names.json").toPath())), String[].class);
        // Equal sizes plus a non-null lookup for every name means the map and the file hold the
        // same keys, provided names.json lists no name twice.
        assertEquals(Effects.marketMap.size(), names.length);
        for (String name : names) {
            assertTrue(name, Effects.marketMap.get(name) != null);
        }
        assertEquals("In & Out", Effects.marketMap.get("whoosh"));
    }

    @Test
    public void waveformSelectionFollowsTheScroll() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Each of the 100 samples takes 4px plus 2px of spacing, 600px in all; px units keep these
        // sizes free of screen density.
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.byteWidth, "4px").addAttribute(R.attr.byteSpacing, "2px")
                .addAttribute(R.attr.readingHeadWidth, "2px").build();
        ObservableHorizontalScrollView scroll = new ObservableHorizontalScrollView(activity, null);
        WaveformView waveform = new WaveformView(activity, attributes);
        scroll.addView(waveform);
        activity.setContentView(scroll);
        AppRun.idle(100);

        List<Float> selections = new ArrayList<>();
        List<String> ends = new ArrayList<>();
        waveform.setListener(new WaveformView.Listener() {
            @Override
            public void onWaveformScroll(float currentSelection) {
                selections.add(currentSelection);
            }

            @Override
            public void onWaveformScrollEnd() {
                ends.add("end");
            }
        });
        double[] bytes = new double[100];
        java.util.Arrays.fill(bytes, 0.5);
        // 60000 ms spread over 600px gives 100 ms for each pixel of scroll, the rate behind the
        // numbers below.
        waveform.setup(bytes, 60000, 15f, scroll);
        AppRun.idle(100);
        // The waveform is padded by half the window width on each side, so its width is 600 plus
        // twice that padding.
        int padding = activity.getWindow().getDecorView().getWidth() / 2;
        assertEquals(600 + 2 * padding, waveform.getWidth());
        assertEquals(15000, waveform.getSelectedTime(), 1);

        // 300px at 100 ms per pixel gives the 30000 ms selection the listener reports, and the
        // reading head sits at the left padding plus the scroll offset.
        scroll.scrollTo(300, 0);
        assertEquals(30000, selections.get(selections.size() - 1), 1);
        assertEquals(padding + 300, waveform.getReadingHeadPosition());
        assertTrue(ends.isEmpty());
        // A last small move: the scroll has settled.
        scroll.scrollTo(301, 0);
        assertEquals(1, ends.size());
    }

    @Test
    public void datesAndDeviceDetails() {
        // A fixed UTC zone keeps the formatted hour the same on any machine: 123420000 ms is one
        // day (86400000) plus 37020000 ms, which is 10 h 17 min, so the second day at 10:17.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("1970-01-02 10:17", TimeUtils.getFormattedDate("yyyy-MM-dd HH:mm", 123420000L));
        Calendar morning = Calendar.getInstance();
        morning.set(2026, Calendar.MARCH, 3, 1, 0);
        Calendar evening = (Calendar) morning.clone();
        evening.set(Calendar.HOUR_OF_DAY, 23);
        Calendar nextYear = (Calendar) morning.clone();
        nextYear.add(Calendar.YEAR, 1);
        // 01:00 and 23:00 on one date count as the same day, while the same month and day a year
        // later do not, so the year is compared as well.
        assertTrue(TimeUtils.isTheSameDay(morning, evening));
        assertFalse(TimeUtils.isTheSameDay(morning, nextYear));
        // The expected word is English, so this check depends on the default test locale.
        assertEquals("Yesterday", TimeUtils.getRelativeTimeInDays(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)).toString());

        // The manufacturer is capitalised and put before the model; when the model already begins
        // with the manufacturer, only the model is shown, with its first letter capitalised.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G900");
        assertEquals("Samsung SM-G900", DeviceUtils.getDeviceName());
        ShadowBuild.setManufacturer("google");
        ShadowBuild.setModel("google pixel");
        assertEquals("Google pixel", DeviceUtils.getDeviceName());
        assertEquals(BuildConfiguration.VERSION_NAME, DeviceUtils.getAppVersion());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4 GiB, 4294967296 bytes, set through the ActivityManager shadow and expected
        // back unchanged.
        memory.totalMem = 4L << 30;
        shadowOf(app().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(4L << 30, DeviceUtils.getTotalMemory(app()));
    }
}
