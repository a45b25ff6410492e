/*
 * Drives MainActivity under Robolectric by pressing its buttons and advancing the main looper
 * clock. It then checks the shown clock, the buttons, the lap rows and what the activity saved to
 * the "STOPWATCH" preferences. Helpers render views as short strings, so assertions read like
 * screens, and twoLaps builds a common starting point. Time moves only in run(), and ticks come 10
 * ms after Start and then every 47 ms, so the display holds the last tick: odd values such as 1467
 * come from this. Preferences persist across launches within one test, so a later launch sees what
 * an earlier one saved.
 */
package polis.app.stopwatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that MainActivity's System.currentTimeMillis() follows Robolectric's clock.
@Config(instrumentedPackages = "polis.app.stopwatch")
@SuppressWarnings("deprecation")
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The activity's saved state. Status is 1 stopped, 2 running and 3 paused, as the assertions
     * show; the file also holds the times, the lap count, the lapN totals and the launch counter.
     */
    private final SharedPreferences state = context.getSharedPreferences("STOPWATCH", Context.MODE_PRIVATE);
    /**
     * The user settings that Settings edits and MainActivity reads.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void framesTakeNoTime() {
        // Time moves only in run(), not on each drawn frame.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void touch(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        // Down and up share one timestamp. Start, Pause and Lap are pressed this way; Reset, Share
        // and Settings are clicked with performClick.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, 1f, 0));
    }

    private static void run(long milliseconds) {
        // Advances the looper clock and runs every message due in that span, including the
        // activity's tick. run(0) only runs what is already queued, such as work posted by a
        // dialog button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** days, hours, chrono and milliseconds as shown. */
    private static String clock(MainActivity activity) {
        String shown = "";
        // A ticking clock gives "00 00 00:01. 467", while a paused clock filled from saved state
        // at launch gives "01 23 59:59 500", without the dot and space.
        for (int id : new int[] {R.id.number_Days, R.id.number_Hours, R.id.chrono, R.id.milliseconds})
            shown += ((TextView) activity.findViewById(id)).getText() + " ";
        return shown.trim();
    }

    /** "number split total" of a lap row. */
    private static String row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        // A null convertView makes the adapter build a fresh row. Position 0 is the newest lap.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.LAPNumber)).getText() + " " + ((TextView) row.findViewById(R.id.LAPTime)).getText()
                + " " + ((TextView) row.findViewById(R.id.ElapsedTime)).getText();
    }

    /** Start, Pause, Lap and Reset: V visible, v visible but disabled, - hidden. */
    private static String buttons(MainActivity activity) {
        String shown = "";
        for (int id : new int[] {R.id.start_button, R.id.pause_button, R.id.lap_button, R.id.reset_button}) {
            View button = activity.findViewById(id);
            // Right after launch this gives "V-v-": Start shown, Pause hidden, Lap shown but
            // disabled, Reset hidden.
            shown += button.getVisibility() != View.VISIBLE ? "-" : button.isEnabled() ? "V" : "v";
        }
        return shown;
    }

    /** Laps at 1467 ms and 2454 ms (ticks come 10 ms after Start, then every 47 ms). */
    private static MainActivity twoLaps() {
        MainActivity activity = launch();
        touch(activity, R.id.start_button);
        // The last tick before 1500 ms is 10 + 47 × 31 = 1467, which the first lap records. The
        // second lap, at 2500 ms, records 10 + 47 × 52 = 2454.
        run(1500);
        touch(activity, R.id.lap_button);
        run(1000);
        touch(activity, R.id.lap_button);
        return activity;
    }

    @Test
    public void startTiming() {
        MainActivity activity = launch();
        assertEquals("V-v-", buttons(activity));
        assertFalse(activity.findViewById(R.id.button_share).isEnabled());
        touch(activity, R.id.start_button);
        run(1500);
        // 1500 ms have passed, but the display holds the 1467 ms tick.
        assertEquals("00 00 00:01. 467", clock(activity));
        assertEquals("-VV-", buttons(activity));
        assertEquals(2, state.getInt("stopwatchStatus", 0));
    }

    @Test
    public void pauseKeepsTheTotalAndStartGoesOnFromIt() {
        MainActivity activity = launch();
        touch(activity, R.id.start_button);
        run(1500);
        touch(activity, R.id.pause_button);
        assertEquals("V--V", buttons(activity));
        assertEquals(3, state.getInt("stopwatchStatus", 0));
        // The saved total is the real 1500 ms, not the shown 1467.
        assertEquals(1500, state.getLong("currentTime", 0));
        run(5000);
        assertEquals("00 00 00:01. 467", clock(activity));
        touch(activity, R.id.start_button);
        run(1000);
        // Going on from 1500, ticks again fall 10 + 47k ms later; the last within 1000 ms is 997,
        // giving 2497.
        assertEquals("00 00 00:02. 497", clock(activity));
    }

    @Test
    public void lapShowsSplitSinceThePreviousLapNewestOnTop() {
        MainActivity activity = twoLaps();
        // The split is 2454 − 1467 = 987. Rows show number, split, then total.
        assertEquals("2 00:00:00.987 00:00:02.454", row(activity, 0));
        assertEquals("1 00:00:01.467 00:00:01.467", row(activity, 1));
        assertEquals(2, state.getInt("lapNumber", 0));
        // Laps are saved as totals, and splits are worked out when shown.
        assertEquals(2454, state.getLong("lap2", 0));
        assertTrue(activity.findViewById(R.id.button_share).isEnabled());
    }

    @Test
    public void lapOnPauseSetInSettingsRecordsALapThatCanBeShared() {
        // Checking the box through the screen saves lapOnPause in the default preferences before
        // MainActivity launches.
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        ((CheckBoxPreference) screen.findPreference("lapOnPause")).setChecked(true);
        MainActivity activity = launch();
        touch(activity, R.id.start_button);
        run(1500);
        touch(activity, R.id.pause_button);
        assertEquals("1 00:00:01.467 00:00:01.467", row(activity, 0));
        assertEquals(1467, state.getLong("lap1", 0));
        // With a lap taken on pause, the saved total is the shown 1467 ms, not the real 1500 ms
        // saved in the plain pause test.
        assertEquals(1467, state.getLong("currentTime", 0));
        assertTrue(activity.findViewById(R.id.button_share).isEnabled());
    }

    @Test
    public void resetClearsDisplayLapsAndShare() {
        MainActivity activity = twoLaps();
        touch(activity, R.id.pause_button);
        // Reset is only shown once paused, hence the Pause touch first.
        activity.findViewById(R.id.reset_button).performClick();
        assertEquals("00 00 00:00 000", clock(activity));
        assertEquals("V-v-", buttons(activity));
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(1, state.getInt("stopwatchStatus", 0));
        assertFalse(state.contains("lap1"));
        assertFalse(activity.findViewById(R.id.button_share).isEnabled());
        activity.findViewById(R.id.button_share).performClick();
        // Share is disabled with no laps, so clicking it starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareSendsOneLinePerLapOldestFirstToTheSetAddress() {
        settings.edit().putString("email", "me@example.org").commit();
        MainActivity activity = twoLaps();
        activity.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Stopwatch laps", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Lines run oldest first, each giving total then split (the reverse of the field order in
        // a row), and each ends in CRLF.
        assertEquals("Lap 1 00:00:01.467 - 00:00:01.467\r\nLap 2 00:00:02.454 - 00:00:00.987\r\n", send.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] {"me@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void settingsButtonOpensTheSettingsScreen() {
        MainActivity activity = launch();
        activity.findViewById(R.id.button_settings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        // Building Settings from the started intent checks that this intent really opens the
        // screen.
        Settings screen = Robolectric.buildActivity(Settings.class, intent).setup().get();
        for (String key : new String[] {"hapticFeedback", "lapOnPause", "displayMode"})
            assertTrue(screen.findPreference(key) instanceof CheckBoxPreference);
        ((EditTextPreference) screen.findPreference("email")).setText("me@example.org");
        // setText saves into the default preferences at once.
        assertEquals("me@example.org", settings.getString("email", null));
    }

    @Test
    public void keepScreenOnIsReadAgainOnResume() {
        settings.edit().putBoolean("displayMode", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View main = controller.get().findViewById(R.id.main);
        assertTrue(main.getKeepScreenOn());
        settings.edit().putBoolean("displayMode", false).commit();
        // Only pause and resume run here, with no new create, so the setting must be read again on
        // resume.
        controller.pause().resume();
        assertFalse(main.getKeepScreenOn());
    }

    @Test
    public void hapticFeedbackVibratesOnPress() {
        settings.edit().putBoolean("hapticFeedback", true).commit();
        MainActivity activity = launch();
        // The order matters: after Start, Lap and Pause are enabled, and after Pause, Reset is
        // shown. Each press must vibrate for 30 ms.
        for (int id : new int[] {R.id.start_button, R.id.lap_button, R.id.pause_button, R.id.reset_button}) {
            // Clears the recorded vibration so each assertion sees only the press just made.
            ShadowVibrator.reset();
            if (id == R.id.reset_button)
                activity.findViewById(id).performClick();
            else
                touch(activity, id);
            assertEquals(30, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        }
    }

    @Test
    public void restoresRunningAndPausedStateWithLaps() {
        long total = 93784005; // 1 d 02:03:04.005
        // The running state is kept as a start time on the uptime clock, so subtracting the total
        // makes the restored clock stand at 1 d 02:03:04.005 at launch.
        state.edit().putInt("stopwatchStatus", 2).putLong("startTime", SystemClock.uptimeMillis() - total)
                .putInt("lapNumber", 2).putLong("lap1", 65000).putLong("lap2", 90000).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("-VV-", buttons(activity));
        // The split of lap 2 is 90000 − 65000 = 25000.
        assertEquals("2 00:00:25.000 00:01:30.000", row(activity, 0));
        assertEquals("1 00:01:05.000 00:01:05.000", row(activity, 1));
        run(1000);
        // 93784005 + 997 (10 + 47 × 21, the last tick within 1000 ms) = 93785002, which is 1 d
        // 02:03:05.002.
        assertEquals("01 02 03:05. 002", clock(activity));
        controller.recreate(); // as on a rotation: the old screen's tick stops with it
        run(1000);
        assertEquals("01 02 03:05. 002", clock(activity));
        // The recreated screen comes back running.
        assertEquals("-VV-", buttons(controller.get()));

        // Two days less 500 ms is 172799500, which fits in an int, so the int product does not
        // overflow.
        state.edit().putInt("stopwatchStatus", 3).putLong("currentTime", 86400000 * 2 - 500).commit();
        activity = launch();
        assertEquals("V--V", buttons(activity));
        // A paused launch shows the saved total, 1 d 23:59:59.500.
        assertEquals("01 23 59:59 500", clock(activity));
        // The two laps saved during the first launch are still there.
        assertEquals(2, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        touch(activity, R.id.start_button);
        run(600);
        // 172799500 + 574 (10 + 47 × 12) = 172800074, which rolls over to 2 d 00:00:00.074.
        assertEquals("02 00 00:00. 074", clock(activity));
    }

    @Test
    public void rateDialogOnTheTenthLaunch() {
        // The counter persists across these launches, so only the tenth shows the dialog.
        for (int i = 1; i < 10; i++) {
            launch();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(context.getString(R.string.rate), shadowOf(dialog).getMessage().toString());
        // Neutral sets the counter back to 0 once the queued work runs in run(0).
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        run(0);
        assertEquals(0, state.getInt("RunCount", -1));

        // Robolectric starts any intent by default, so the store link comes back as it is.
        assertEquals("market://details?id=polis.app.stopwatch", rate().getDataString());
        // Without a store app the web page opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checking on, an intent starts only if something resolves it, and here only the web
        // page gets a resolver.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        String page = "http://play.google.com/store/apps/details?id=polis.app.stopwatch";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        assertEquals(page, rate().getDataString());
    }

    /** The intent that Rate starts in the dialog of a tenth launch. */
    private Intent rate() {
        // A count of 9 makes the next launch the tenth, whatever the earlier launches in the test
        // left.
        state.edit().putInt("RunCount", 9).commit();
        MainActivity activity = launch();
        // Positive is the Rate button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void recycledLapRowGetsTheSizeOfItsOwnText() {
        // Lap 1's total is over a day, so its split carries a day prefix; lap 2 adds 1000 ms to
        // it.
        state.edit().putInt("stopwatchStatus", 3).putInt("lapNumber", 2).putLong("lap1", 93784005).putLong("lap2", 93785005).commit();
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(1, null, list); // split 01d 02:03:04.005
        TextView split = row.findViewById(R.id.LAPTime);
        // The text size used for the long split with a day prefix.
        float small = split.getTextSize();
        // Reuses that row as convertView for a short split, which must get back the normal size
        // from R.dimen.lap_split_size.
        adapter.getView(0, row, list); // split 00:00:01.000
        assertEquals(activity.getResources().getDimension(R.dimen.lap_split_size), split.getTextSize(), 0.01);
        assertTrue(small < split.getTextSize());
    }
}
