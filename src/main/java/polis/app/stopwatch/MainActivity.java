/*
 * Runs a stopwatch screen with start, pause, lap and reset buttons, a list of laps, and share,
 * settings and rate actions. The timer state is kept in the "STOPWATCH" preferences file, so
 * onCreate can rebuild the display and laps when the activity is created again. The file holds
 * stopwatchStatus (1 after reset or when nothing is stored, 2 running, 3 paused), startTime, the
 * banked currentTime, lapNumber and one "lap"+k key per lap. While running, a Handler re-posts
 * updateTask, which derives elapsed time as accumulatedTime plus now minus startTime. The touch
 * listeners move between the states and write the file on every change. Laps are kept newest first
 * in two parallel lists that LapAdapter shows.
 */
package polis.app.stopwatch;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Holds the live timer fields shared by the tick and the four button handlers; the STOPWATCH file
 * is the copy that outlives the activity, and each handler writes it before the next state can
 * begin.
 */
public class MainActivity extends AppCompatActivity {

    private FirebaseAnalytics analytics;

    /**
     * Scratch reference reused by the handlers and onCreate to look up and change one of the four
     * buttons at a time; its value carries no meaning from one call to the next.
     */
    Button button;
    Button shareButton;
    Button settingsButton;
    FrameLayout settingsLayout;

    /**
     * Each of these ends up pointing at the second view of its digit group, the one the tick and
     * handlers write to; onCreate first borrows the field to give the digital font to the matching
     * background view.
     */
    TextView chronoText;
    TextView millisecondsText;
    TextView hoursText;
    TextView daysText;

    ListView listView;
    LapAdapter lapAdapter;
    Handler handler;
    /**
     * Wall-clock millisecond at which the current running stretch began; it is stored as startTime
     * so a running stopwatch keeps counting from the same moment after the activity is created
     * again.
     */
    long startTime;
    /**
     * Time banked from earlier running stretches: pause adds the latest stretch and stores the sum
     * as currentTime, and reset sets it back to zero.
     */
    long accumulatedTime = 0;
    /**
     * Last elapsed value, computed by a tick or by restoring a running state; the lap code reads
     * this field, so a lap records the time of the most recent tick, at most one tick period old,
     * not the exact touch moment.
     */
    long elapsedTime;
    /**
     * Elapsed time of the lap being handled; buildShareText and the rebuild loop in onCreate also
     * overwrite it as they walk the stored laps.
     */
    long lapStartTime;
    TimeFormatter timeFormatter = new TimeFormatter();
    /**
     * Index i of lapTimes and of lapSplits describe the same lap, with the newest at index 0;
     * LapAdapter reads both lists by position, so every insert or clear has to touch both to keep
     * them the same length.
     */
    ArrayList<String> lapTimes = new ArrayList<String>();
    ArrayList<String> lapSplits = new ArrayList<String>();
    /**
     * Count of recorded laps; lap k is stored under the key "lap"+k starting at 1, and lapNumber
     * in the file mirrors this count.
     */
    Integer lapCount = 0;
    /**
     * Set on the lap button's ACTION_DOWN and cleared on its ACTION_UP, so one press records one
     * lap.
     */
    boolean touchLocked = false;
    private Vibrator vibrator;

    AdView adView;

    /**
     * The periodic tick that redraws the digits while the stopwatch runs; it runs on the thread of
     * the Handler created in onCreate, which is the UI thread, so it may touch the views directly.
     */
    private Runnable updateTask = new Runnable() {
        public void run() {
            // Example: 5,000 ms banked before a pause plus 2,500 ms since the latest start gives
            // an elapsed time of 7,500 ms.
            elapsedTime = accumulatedTime + System.currentTimeMillis() - startTime;

            Integer milliseconds = timeFormatter.getMilliseconds(elapsedTime);
            millisecondsText.setText(timeFormatter.formatThreeDigits(milliseconds));
            // Minutes and seconds are redrawn only when the millisecond value is above 900 or
            // below 100. That window covers about 200 of every 1000 values, so at a 47 ms period
            // several ticks land in it each second and a change of the seconds is still caught.
            if (milliseconds > 900 || milliseconds < 100) {
                Integer secondes = timeFormatter.getSeconds(elapsedTime);
                Integer minutes = timeFormatter.getMinutes(elapsedTime);
                chronoText.setText(timeFormatter.formatTwoDigits(minutes) + ":" + timeFormatter.formatTwoDigits(secondes) + ".");
                // Hours are redrawn only while seconds fall outside 1 to 59, and days only while
                // hours also fall outside 1 to 23, so the slow fields are touched only near their
                // own rollover rather than on every tick.
                if (secondes > 59 || secondes < 1) {
                    Integer hours = timeFormatter.getHours(elapsedTime);
                    hoursText.setText(timeFormatter.formatHours(elapsedTime));
                    if (hours > 23 || hours < 1) {
                        if (secondes > 59 || secondes < 1)
                            daysText.setText(timeFormatter.formatDays(elapsedTime));
                    }
                }
            }
            // Reschedules itself. The tick keeps running until removeCallbacks is called on pause,
            // reset or destroy.
            handler.postDelayed(updateTask, 47);
        }
    };

    /**
     * Starts or resumes the timer on press and shows the running layout on release. Returning true
     * consumes every event, so the button's own click handling never runs and the pressed look has
     * to be set by hand.
     */
    View.OnTouchListener startTouchListener = new View.OnTouchListener() {
        @SuppressWarnings("deprecation")
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setPressed(true);
                // The haptic setting comes from the default preferences, not from the STOPWATCH
                // file; when it is on, the 30 ms vibrate adds a buzz on top of the view's own
                // feedback.
                if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("hapticFeedback", false)) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    vibrator.vibrate(30);
                }
                SharedPreferences sharedPref = getSharedPreferences("STOPWATCH", MODE_PRIVATE);
                int stopwatchStatus = sharedPref.getInt("stopwatchStatus", 1);
                // Status 2 in the file means a stored start still applies, so startTime is taken
                // from the file rather than from now, and the digits are redrawn at once. Any
                // other status starts a fresh stretch from now, with accumulatedTime carrying the
                // time from before a pause.
                if (stopwatchStatus == 2) {
                    startTime = sharedPref.getLong("startTime", System.currentTimeMillis());
                    elapsedTime = accumulatedTime + System.currentTimeMillis() - startTime;
                    Integer secondes = timeFormatter.getSeconds(elapsedTime);
                    Integer minutes = timeFormatter.getMinutes(elapsedTime);
                    Integer hours = timeFormatter.getHours(elapsedTime);
                    Integer days = timeFormatter.getDays(elapsedTime);
                    chronoText.setText(timeFormatter.formatTwoDigits(minutes) + ":" + timeFormatter.formatTwoDigits(secondes));
                    hoursText.setText(hours.toString());
                    daysText.setText(days.toString());
                } else
                    startTime = System.currentTimeMillis();

                // The first tick comes 10 ms later, then the tick's own 47 ms cycle takes over;
                // the file write follows so the running state is stored even if the activity is
                // recreated right after.
                handler.postDelayed(updateTask, 10);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putLong("startTime", startTime);
                editor.putInt("stopwatchStatus", 2);
                // commit writes to storage synchronously, so status 2 and startTime are saved
                // before this handler returns.
                editor.commit();
            }

            // On release the running layout shows Pause and an enabled Lap, and hides Start and
            // Reset.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setPressed(false);
                button = (Button) findViewById(R.id.start_button);
                button.setVisibility(View.INVISIBLE);
                button = (Button) findViewById(R.id.pause_button);
                button.setVisibility(View.VISIBLE);
                button = (Button) findViewById(R.id.lap_button);
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
                button = (Button) findViewById(R.id.reset_button);
                button.setVisibility(View.INVISIBLE);

            }
            return true;
        }
    };

    /**
     * Pauses on press, optionally recording a lap first, and on release shows Start and Reset in
     * place of Pause and Lap. Like the start listener it returns true, so it handles the pressed
     * look itself.
     */
    View.OnTouchListener pauseTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setPressed(true);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                Boolean hapticFeedback = preferences.getBoolean("hapticFeedback", false);
                if (hapticFeedback) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    vibrator.vibrate(30);
                }

                SharedPreferences sharedPref = getSharedPreferences("STOPWATCH", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                int stopwatchStatus = sharedPref.getInt("stopwatchStatus", 1);
                // A stored status of 3 means a pause is already in effect: the banked time is
                // reloaded from currentTime and shown, and neither the tick nor the file is
                // changed.
                if (stopwatchStatus == 3) {
                    accumulatedTime = sharedPref.getLong("currentTime", accumulatedTime);
                    Integer days = timeFormatter.getDays(accumulatedTime);
                    Integer hours = timeFormatter.getHours(accumulatedTime);
                    Integer minutes = timeFormatter.getMinutes(accumulatedTime);
                    Integer secondes = timeFormatter.getSeconds(accumulatedTime);
                    Integer milliseconds = timeFormatter.getMilliseconds(accumulatedTime);
                    hoursText.setText(hours.toString());
                    daysText.setText(days.toString());
                    chronoText.setText(timeFormatter.formatTwoDigits(minutes) + ":" + timeFormatter.formatTwoDigits(secondes));
                    millisecondsText.setText(timeFormatter.formatThreeDigits(milliseconds));
                } else {
                    // Banks the stretch since startTime: for example 7,500 ms already banked plus
                    // a 2,000 ms stretch gives 9,500 ms. The tick is then removed so the display
                    // freezes at the last value it drew.
                    accumulatedTime = accumulatedTime + System.currentTimeMillis() - startTime;
                    handler.removeCallbacks(updateTask);
                    editor.putLong("currentTime", accumulatedTime);

                    // With lapOnPause set in the default preferences, the pause also records a
                    // lap, using the same steps as the Lap button and the elapsedTime of the last
                    // tick.
                    if (preferences.getBoolean("lapOnPause", false)) {
                        lapStartTime = elapsedTime;
                        String keyName = "lap" + lapCount.toString();
                        // The split is this lap minus the previous stored lap. For the first lap
                        // the key "lap0" is never written, so the default hands back lapStartTime
                        // unchanged and the split equals the elapsed time. With laps at 30,000 and
                        // 75,000 ms, the second split is 45,000 ms.
                        long lapTimeSplit = sharedPref.getLong(keyName, lapStartTime);
                        if (lapTimeSplit != lapStartTime) {
                            lapTimeSplit = lapStartTime - lapTimeSplit;
                        }
                        lapCount++;

                        // Times with a day count get the day value, the R.string.d suffix and a
                        // space in front of hours:minutes:seconds.milliseconds; inserting at index
                        // 0 keeps the newest lap at the top of the list.
                        if (timeFormatter.getDays(lapStartTime) > 0)
                            lapTimes.add(0, timeFormatter.formatDays(lapStartTime) + getString(R.string.d) + " " + timeFormatter.formatHours(lapStartTime) + ":" + timeFormatter.formatMinutes(lapStartTime) + ":" + timeFormatter.formatSeconds(lapStartTime) + "." + timeFormatter.formatMilliseconds(lapStartTime));
                        else
                            lapTimes.add(0, timeFormatter.formatHours(lapStartTime) + ":" + timeFormatter.formatMinutes(lapStartTime) + ":" + timeFormatter.formatSeconds(lapStartTime) + "." + timeFormatter.formatMilliseconds(lapStartTime));

                        if (timeFormatter.getDays(lapTimeSplit) > 0)
                            lapSplits.add(0, timeFormatter.formatDays(lapTimeSplit) + getString(R.string.d) + " " + timeFormatter.formatHours(lapTimeSplit) + ":" + timeFormatter.formatMinutes(lapTimeSplit) + ":" + timeFormatter.formatSeconds(lapTimeSplit) + "." + timeFormatter.formatMilliseconds(lapTimeSplit));
                        else
                            lapSplits.add(0, timeFormatter.formatHours(lapTimeSplit) + ":" + timeFormatter.formatMinutes(lapTimeSplit) + ":" + timeFormatter.formatSeconds(lapTimeSplit) + "." + timeFormatter.formatMilliseconds(lapTimeSplit));

                        lapAdapter.notifyDataSetChanged();
                        editor.putInt("lapNumber", lapCount);
                        editor.putLong("lap" + lapCount.toString(), lapStartTime);
                        // currentTime is replaced by the lap time, so a later restore of this
                        // pause shows the value of the lap that was just recorded.
                        editor.putLong("currentTime", lapStartTime);
                        shareButton.setEnabled(true);
                    }

                    // Status 3 goes into the same commit as the banked time and any lap, so all of
                    // them are saved together.
                    editor.putInt("stopwatchStatus", 3);
                    editor.commit();
                }
            }
            // On release the paused layout shows Start and Reset and hides Pause and Lap.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setPressed(false);
                button = (Button) findViewById(R.id.start_button);
                button.setVisibility(View.VISIBLE);
                button = (Button) findViewById(R.id.pause_button);
                button.setVisibility(View.INVISIBLE);
                button = (Button) findViewById(R.id.lap_button);
                button.setVisibility(View.INVISIBLE);
                button = (Button) findViewById(R.id.reset_button);
                button.setVisibility(View.VISIBLE);
            }

            return true;
        }
    };

    /**
     * Records one lap per press from the latest elapsedTime, puts it at the top of both lists,
     * stores it as "lap"+count and enables Share.
     */
    View.OnTouchListener lapTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            // While touchLocked is set, any further ACTION_DOWN is ignored until the ACTION_UP
            // below clears it.
            if (event.getAction() == MotionEvent.ACTION_DOWN && touchLocked == false) {
                view.setPressed(true);
                touchLocked = true;
                lapStartTime = elapsedTime;
                if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("hapticFeedback", false)) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    vibrator.vibrate(30);
                }
                SharedPreferences sharedPref = getSharedPreferences("STOPWATCH", MODE_PRIVATE);
                String keyName = "lap" + lapCount.toString();
                // Same split rule as the pause path: the previous lap key is read with this lap's
                // time as the default, so lap 1 gets a split equal to its elapsed time.
                long lapTimeSplit = sharedPref.getLong(keyName, lapStartTime);
                if (lapTimeSplit != lapStartTime) {
                    lapTimeSplit = lapStartTime - lapTimeSplit;
                }
                // The count goes up before the key is built, so the first lap is stored as "lap1"
                // and lapNumber equals the highest lap key in use.
                lapCount++;

                if (timeFormatter.getDays(lapStartTime) > 0)
                    lapTimes.add(0, timeFormatter.formatDays(lapStartTime) + getString(R.string.d) + " " + timeFormatter.formatHours(lapStartTime) + ":" + timeFormatter.formatMinutes(lapStartTime) + ":" + timeFormatter.formatSeconds(lapStartTime) + "." + timeFormatter.formatMilliseconds(lapStartTime));
                else
                    lapTimes.add(0, timeFormatter.formatHours(lapStartTime) + ":" + timeFormatter.formatMinutes(lapStartTime) + ":" + timeFormatter.formatSeconds(lapStartTime) + "." + timeFormatter.formatMilliseconds(lapStartTime));

                if (timeFormatter.getDays(lapTimeSplit) > 0)
                    lapSplits.add(0, timeFormatter.formatDays(lapTimeSplit) + getString(R.string.d) + " " + timeFormatter.formatHours(lapTimeSplit) + ":" + timeFormatter.formatMinutes(lapTimeSplit) + ":" + timeFormatter.formatSeconds(lapTimeSplit) + "." + timeFormatter.formatMilliseconds(lapTimeSplit));
                else
                    lapSplits.add(0, timeFormatter.formatHours(lapTimeSplit) + ":" + timeFormatter.formatMinutes(lapTimeSplit) + ":" + timeFormatter.formatSeconds(lapTimeSplit) + "." + timeFormatter.formatMilliseconds(lapTimeSplit));

                // The adapter is notified only after both lists have their new entry, because
                // getView reads the same position from each.
                lapAdapter.notifyDataSetChanged();
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("lapNumber", lapCount);
                editor.putLong("lap" + lapCount.toString(), lapStartTime);
                editor.commit();
                // Share is enabled as soon as at least one lap exists.
                if (shareButton.isEnabled() == false)
                    shareButton.setEnabled(true);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setPressed(false);
                touchLocked = false;
            }
            return true;
        }
    };

    /**
     * Reset is a click listener rather than a touch listener, so onCreate can fire it with
     * performClick when the stored status is 1. It shows Lap disabled and hides Reset, and leaves
     * the visibility of Start and Pause as it is.
     */
    View.OnClickListener resetClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            lapCount = 0;
            if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("hapticFeedback", false)) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                vibrator.vibrate(30);
            }

            button = (Button) findViewById(R.id.lap_button);
            button.setVisibility(View.VISIBLE);
            button.setEnabled(false);

            button = (Button) findViewById(R.id.reset_button);
            button.setVisibility(View.INVISIBLE);

            SharedPreferences sharedPref = getSharedPreferences("STOPWATCH", MODE_PRIVATE);
            // The tick is removed first, so a pending run cannot redraw over the zeroed digits
            // that follow.
            handler.removeCallbacks(updateTask);
            chronoText.setText("00:00");
            millisecondsText.setText("000");
            hoursText.setText("00");
            daysText.setText("00");
            accumulatedTime = 0;
            lapTimes.clear();
            lapSplits.clear();
            lapAdapter.notifyDataSetChanged();
            SharedPreferences.Editor editor = sharedPref.edit();
            // clear() empties the whole "STOPWATCH" file, including laps and startTime. These two
            // flags and the launch count are read first so they can be written back afterwards.
            Boolean displayMode = sharedPref.getBoolean("displayMode", false);
            Boolean lapOnPause = sharedPref.getBoolean("lapOnPause", false);
            int runCount = sharedPref.getInt("RunCount", 0);
            editor.clear();
            editor.putBoolean("displayMode", displayMode);
            editor.putBoolean("lapOnPause", lapOnPause);
            editor.putInt("RunCount", runCount);
            // Status 1 and a zero currentTime are written back, so the next launch finds a reset
            // stopwatch and replays the reset.
            editor.putInt("stopwatchStatus", 1);
            editor.putLong("currentTime", 0);
            editor.commit();
            // Reset clears every lap, so Share has nothing to send.
            if (shareButton.isEnabled() == true)
                shareButton.setEnabled(false);
        }
    };

    /**
     * Asks for a store rating; setCancelable(false) means the dialog closes only through one of
     * its buttons.
     */
    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(getString(R.string.rate))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.rateOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The market: scheme opens the store app; when no activity handles it,
                            // ActivityNotFoundException falls back to the store web page for the
                            // same package id.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=polis.app.stopwatch")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=polis.app.stopwatch")));
                        }
                    }
                })
                .setNeutralButton(getString(R.string.rateLater), new DialogInterface.OnClickListener() {
                    // Later sets RunCount to 0, so the dialog appears again after ten more
                    // launches. The rate button leaves the counter growing past 10, and the == 10
                    // test in onCreate does not fire again after that.
                    public void onClick(DialogInterface dialog, int id) {

                        SharedPreferences sharedPref = getSharedPreferences("STOPWATCH", MODE_PRIVATE);
                        SharedPreferences.Editor runCountEditor = sharedPref.edit();
                        runCountEditor.putInt("RunCount", 0);

                        // Commit to storage
                        runCountEditor.commit();
                    }
                });

        AlertDialog rateDialog = builder.create();
        rateDialog.show();
    }

    /**
     * Builds one line per lap from the stored lap keys, oldest first, as the lap label and number,
     * the lap time, " - " and the split, each ended by CRLF. It returns an empty string when
     * lapCount is 0. It recomputes splits by the same rule as the lap handlers and overwrites the
     * lapStartTime field as it goes.
     */
    public String buildShareText() {
        String result = "";
        Integer count = 1;
        SharedPreferences sharedPref = getSharedPreferences("STOPWATCH", MODE_PRIVATE);
        while (count <= lapCount) {
            int OldCount = count - 1;
            // A missing lap key reads as 0.
            lapStartTime = sharedPref.getLong("lap" + count.toString(), 0);
            // Concatenating the int gives the same key form as count.toString(). For count 1 the
            // key "lap0" is absent, so the split equals the lap time.
            long lapTimeSplit = sharedPref.getLong("lap" + OldCount, lapStartTime);
            if (lapTimeSplit != lapStartTime)
                lapTimeSplit = lapStartTime - lapTimeSplit;

            if (timeFormatter.getDays(lapStartTime) > 0)
                result = result + getString(R.string.lap) + count.toString() + " " + timeFormatter.formatDays(lapStartTime) + getString(R.string.d) + " " + timeFormatter.formatHours(lapStartTime) + ":" + timeFormatter.formatMinutes(lapStartTime) + ":" + timeFormatter.formatSeconds(lapStartTime) + "." + timeFormatter.formatMilliseconds(lapStartTime);
            else
                result = result + getString(R.string.lap) + count.toString() + " " + timeFormatter.formatHours(lapStartTime) + ":" + timeFormatter.formatMinutes(lapStartTime) + ":" + timeFormatter.formatSeconds(lapStartTime) + "." + timeFormatter.formatMilliseconds(lapStartTime);

            if (timeFormatter.getDays(lapTimeSplit) > 0)
                result = result + " - " + timeFormatter.formatDays(lapTimeSplit) + getString(R.string.d) + " " + timeFormatter.formatHours(lapTimeSplit) + ":" + timeFormatter.formatMinutes(lapTimeSplit) + ":" + timeFormatter.formatSeconds(lapTimeSplit) + "." + timeFormatter.formatMilliseconds(lapTimeSplit);
            else
                result = result + " - " + timeFormatter.formatHours(lapTimeSplit) + ":" + timeFormatter.formatMinutes(lapTimeSplit) + ":" + timeFormatter.formatSeconds(lapTimeSplit) + "." + timeFormatter.formatMilliseconds(lapTimeSplit);
            // CRLF ends every line, including the last one.
            result = result + "\r\n";

            count++;
        }
        return result;
    }

    /**
     * Builds the UI, wires the listeners, restores the timer and laps from STOPWATCH, counts
     * launches and then replays the stored status so the screen matches it. The views, handler and
     * adapter are set up before the restore, because the restore paths and the reset performClick
     * all use them.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_main);

        // pretend there is no hardware menu key so the overflow menu is shown
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on the private sHasPermanentMenuKey field; any failure, such as the field
            // not existing, is caught and ignored, which leaves the platform's default behaviour.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        // Create an ad.
        this.adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        this.adView.loadAd(adRequest);

        shareButton = (Button) findViewById(R.id.button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Share does nothing until at least one lap exists.
                if (lapCount > 0) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    // The stored email becomes the recipient, or the fallback text when none is
                    // set. The chooser lets the user pick the app that sends the lap list built by
                    // buildShareText.
                    String email_address = pref.getString("email", "Configure email address in Settings");

                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email_address});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, buildShareText());
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.share)));
                }
            }
        });

        settingsButton = (Button) findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), Settings.class);
                startActivity(i);
            }
        });

        // Used only to add a 30 ms buzz when haptic feedback is switched on.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Start, pause and lap take touch listeners, which act on press and on release; reset
        // takes a click listener, which performClick can trigger.
        button = (Button) findViewById(R.id.start_button);
        button.setOnTouchListener(startTouchListener);

        button = (Button) findViewById(R.id.pause_button);
        button.setOnTouchListener(pauseTouchListener);

        button = (Button) findViewById(R.id.reset_button);
        button.setOnClickListener(resetClickListener);

        button = (Button) findViewById(R.id.lap_button);
        button.setOnTouchListener(lapTouchListener);

        chronoText = (TextView) findViewById(R.id.chrono_background);
        // The font is loaded from assets once and shared by all eight digit views.
        Typeface clockFont = Typeface.createFromAsset(getAssets(), "fonts/ds-digital.TTF");
        chronoText.setTypeface(clockFont);
        chronoText = (TextView) findViewById(R.id.chrono);
        chronoText.setTypeface(clockFont);

        daysText = (TextView) findViewById(R.id.number_Days_background);
        daysText.setTypeface(clockFont);
        daysText = (TextView) findViewById(R.id.number_Days);
        daysText.setTypeface(clockFont);

        hoursText = (TextView) findViewById(R.id.number_Hours_Background);
        hoursText.setTypeface(clockFont);
        hoursText = (TextView) findViewById(R.id.number_Hours);
        hoursText.setTypeface(clockFont);

        millisecondsText = (TextView) findViewById(R.id.milliseconds_background);
        millisecondsText.setTypeface(clockFont);
        millisecondsText = (TextView) findViewById(R.id.milliseconds);
        millisecondsText.setTypeface(clockFont);

        settingsLayout = (FrameLayout) findViewById(R.id.layout_settings);

        listView = (ListView) findViewById(R.id.list);
        // The adapter is backed by lapTimes only, but its getView also reads lapSplits at the same
        // position.
        lapAdapter = new LapAdapter(this, R.id.list, lapTimes);
        listView.setAdapter(lapAdapter);

        // Created on the UI thread, so posted ticks run there and may update the views.
        handler = new Handler();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences sharedPref = getSharedPreferences("STOPWATCH", MODE_PRIVATE);
        // Restores the fields the tick and handlers depend on; with nothing stored, startTime, the
        // banked time and the lap count are all 0.
        startTime = sharedPref.getLong("startTime", 0);
        accumulatedTime = sharedPref.getLong("currentTime", 0);
        lapCount = sharedPref.getInt("lapNumber", 0);
        int RunCount = sharedPref.getInt("RunCount", 0);
        // Launch counter: it goes up each time the activity is created, and the rate dialog shows
        // only when the count reaches exactly 10.
        RunCount++;

        SharedPreferences.Editor runCountEditor = sharedPref.edit();
        runCountEditor.putInt("RunCount", RunCount);

        // Commit to storage
        runCountEditor.commit();
        if (RunCount == 10)
            showRateDialog();

        // Keeps the screen on while displayMode is set in the default preferences; onResume
        // applies the same rule again.
        Boolean displayMode = prefs.getBoolean("displayMode", false);
        int stopwatchStatus = sharedPref.getInt("stopwatchStatus", 1);
        View mainView = findViewById(R.id.main);
        if (displayMode)
            mainView.setKeepScreenOn(true);
        else
            mainView.setKeepScreenOn(false);

        // Rebuilds the lists from the stored keys, oldest to newest, inserting each at index 0, so
        // laps 1, 2, 3 end as [3, 2, 1], the same order live recording gives. With no laps, Share
        // is disabled.
        if (lapCount > 0) {
            Integer count = 1;
            Integer oldCount;

            while (count <= lapCount) {
                oldCount = count - 1;
                lapStartTime = sharedPref.getLong("lap" + count.toString(), 0);
                long lapTimeSplit = sharedPref.getLong("lap" + oldCount, lapStartTime);
                if (lapTimeSplit != lapStartTime) {
                    lapTimeSplit = lapStartTime - lapTimeSplit;
                }

                if (timeFormatter.getDays(lapStartTime) > 0)
                    lapTimes.add(0, timeFormatter.formatDays(lapStartTime) + getString(R.string.d) + " " + timeFormatter.formatHours(lapStartTime) + ":" + timeFormatter.formatMinutes(lapStartTime) + ":" + timeFormatter.formatSeconds(lapStartTime) + "." + timeFormatter.formatMilliseconds(lapStartTime));
                else
                    lapTimes.add(0, timeFormatter.formatHours(lapStartTime) + ":" + timeFormatter.formatMinutes(lapStartTime) + ":" + timeFormatter.formatSeconds(lapStartTime) + "." + timeFormatter.formatMilliseconds(lapStartTime));

                if (timeFormatter.getDays(lapTimeSplit) > 0)
                    lapSplits.add(0, timeFormatter.formatDays(lapTimeSplit) + getString(R.string.d) + " " + timeFormatter.formatHours(lapTimeSplit) + ":" + timeFormatter.formatMinutes(lapTimeSplit) + ":" + timeFormatter.formatSeconds(lapTimeSplit) + "." + timeFormatter.formatMilliseconds(lapTimeSplit));
                else
                    lapSplits.add(0, timeFormatter.formatHours(lapTimeSplit) + ":" + timeFormatter.formatMinutes(lapTimeSplit) + ":" + timeFormatter.formatSeconds(lapTimeSplit) + "." + timeFormatter.formatMilliseconds(lapTimeSplit));

                count++;
            }
            lapAdapter.notifyDataSetChanged();
        } else
            shareButton.setEnabled(false);

        // Replays the stored status: 1 resets, 2 resumes the running display and the tick, and 3
        // redraws the paused display and its buttons.
        switch (stopwatchStatus) {
            case 1:
                button = (Button) findViewById(R.id.reset_button);
                // performClick runs resetClickListener, which clears the file apart from the
                // preserved flags and launch count, and also clears any laps rebuilt above.
                button.performClick();
                break;
            case 2:
                button = (Button) findViewById(R.id.start_button);
                if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("hapticFeedback", false)) {
                    button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }

                sharedPref = getSharedPreferences("STOPWATCH", MODE_PRIVATE);
                if (sharedPref.getInt("stopwatchStatus", 1) == 2) {
                    // Uses the stored start, so time that passed while the activity was gone is
                    // counted: started at T and reopened 5 minutes later, the display shows
                    // accumulatedTime plus the full span since T.
                    startTime = sharedPref.getLong("startTime", System.currentTimeMillis());
                    elapsedTime = accumulatedTime + System.currentTimeMillis() - startTime;
                    Integer secondes = timeFormatter.getSeconds(elapsedTime);
                    Integer minutes = timeFormatter.getMinutes(elapsedTime);
                    chronoText.setText(timeFormatter.formatTwoDigits(minutes) + ":" + timeFormatter.formatTwoDigits(secondes));
                    hoursText.setText(timeFormatter.formatHours(elapsedTime));
                    daysText.setText(timeFormatter.formatDays(elapsedTime));

                } else
                    startTime = System.currentTimeMillis();

                // The editor left over from the launch-count write is reused to store the running
                // state again.
                handler.postDelayed(updateTask, 10);
                runCountEditor.putLong("startTime", startTime);
                runCountEditor.putInt("stopwatchStatus", 2);
                runCountEditor.commit();
                // Same running layout the start listener sets on release.
                button = (Button) findViewById(R.id.start_button);
                button.setVisibility(View.INVISIBLE);
                button = (Button) findViewById(R.id.pause_button);
                button.setVisibility(View.VISIBLE);
                button = (Button) findViewById(R.id.lap_button);
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
                button = (Button) findViewById(R.id.reset_button);
                button.setVisibility(View.INVISIBLE);

                break;
            case 3:
                button = (Button) findViewById(R.id.pause_button);
                if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("hapticFeedback", false)) {
                    button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }

                sharedPref = getSharedPreferences("STOPWATCH", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // A stored status of 3 reloads currentTime as the banked time and shows it; the
                // tick is not posted, so the display stays still.
                if (sharedPref.getInt("stopwatchStatus", 1) == 3) {
                    accumulatedTime = sharedPref.getLong("currentTime", accumulatedTime);
                    Integer minutes = timeFormatter.getMinutes(accumulatedTime);
                    Integer secondes = timeFormatter.getSeconds(accumulatedTime);
                    Integer milliseconds = timeFormatter.getMilliseconds(accumulatedTime);
                    hoursText.setText(timeFormatter.formatHours(accumulatedTime));
                    daysText.setText(timeFormatter.formatDays(accumulatedTime));
                    chronoText.setText(timeFormatter.formatTwoDigits(minutes) + ":" + timeFormatter.formatTwoDigits(secondes));
                    millisecondsText.setText(timeFormatter.formatThreeDigits(milliseconds));
                } else {
                    // Same banking, optional lap and status write as the pause listener, including
                    // replacing currentTime with the lap time.
                    accumulatedTime = accumulatedTime + System.currentTimeMillis() - startTime;
                    handler.removeCallbacks(updateTask);
                    editor.putLong("currentTime", accumulatedTime);

                    if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("lapOnPause", false)) {
                        lapStartTime = elapsedTime;
                        String keyName = "lap" + lapCount.toString();
                        long lapTimeSplit = sharedPref.getLong(keyName, lapStartTime);
                        if (lapTimeSplit != lapStartTime) {
                            lapTimeSplit = lapStartTime - lapTimeSplit;
                        }
                        lapCount++;

                        if (timeFormatter.getDays(lapStartTime) > 0)
                            lapTimes.add(0, timeFormatter.formatDays(lapStartTime) + getString(R.string.d) + " " + timeFormatter.formatHours(lapStartTime) + ":" + timeFormatter.formatMinutes(lapStartTime) + ":" + timeFormatter.formatSeconds(lapStartTime) + "." + timeFormatter.formatMilliseconds(lapStartTime));
                        else
                            lapTimes.add(0, timeFormatter.formatHours(lapStartTime) + ":" + timeFormatter.formatMinutes(lapStartTime) + ":" + timeFormatter.formatSeconds(lapStartTime) + "." + timeFormatter.formatMilliseconds(lapStartTime));

                        if (timeFormatter.getDays(lapTimeSplit) > 0)
                            lapSplits.add(0, timeFormatter.formatDays(lapTimeSplit) + getString(R.string.d) + " " + timeFormatter.formatHours(lapTimeSplit) + ":" + timeFormatter.formatMinutes(lapTimeSplit) + ":" + timeFormatter.formatSeconds(lapTimeSplit) + "." + timeFormatter.formatMilliseconds(lapTimeSplit));
                        else
                            lapSplits.add(0, timeFormatter.formatHours(lapTimeSplit) + ":" + timeFormatter.formatMinutes(lapTimeSplit) + ":" + timeFormatter.formatSeconds(lapTimeSplit) + "." + timeFormatter.formatMilliseconds(lapTimeSplit));

                        lapAdapter.notifyDataSetChanged();
                        editor.putInt("lapNumber", lapCount);
                        editor.putLong("lap" + lapCount.toString(), lapStartTime);
                        editor.putLong("currentTime", lapStartTime);
                    }

                    editor.putInt("stopwatchStatus", 3);
                    editor.commit();
                }

                // Same paused layout the pause listener sets on release.
                button = (Button) findViewById(R.id.start_button);
                button.setVisibility(View.VISIBLE);
                button = (Button) findViewById(R.id.pause_button);
                button.setVisibility(View.INVISIBLE);
                button = (Button) findViewById(R.id.lap_button);
                button.setVisibility(View.INVISIBLE);
                button = (Button) findViewById(R.id.reset_button);
                button.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onDestroy()
    {
        // Releases the ad view and stops the tick together with the activity; a recreated
        // activity starts its own tick again from the stored state. Called before super.onDestroy().
        this.adView.destroy();
        handler.removeCallbacks(updateTask);
        super.onDestroy();
    }

    /**
     * Only the ad is paused here; the tick is not removed, so it keeps posting while the activity
     * is in the background until a pause, a reset or onDestroy removes it.
     */
    @Override
    public void onPause()
    {
        this.adView.pause();
        super.onPause();
    }


    /**
     * displayMode is read again from the default preferences on each return, so a value changed
     * while the activity was hidden takes effect without recreating the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.adView.resume();
        Boolean displayMode = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("displayMode", false);
        View mainView = findViewById(R.id.main);
        if (displayMode)
            mainView.setKeepScreenOn(true);
        else
            mainView.setKeepScreenOn(false);
    }

    /**
     * ArrayAdapter over lapTimes whose rows also show the split at the same index of lapSplits and
     * a lap number counted up from the bottom of the list.
     */
    public class LapAdapter extends ArrayAdapter<String> {
        private LayoutInflater inf;

        public LapAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            inf = LayoutInflater.from(context);
        }

        @SuppressWarnings("deprecation")
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                // A new row is inflated only when there is no recycled view, so each row's text
                // size is set below from its own text.
                v = inf.inflate(R.layout.list, null);
            }
            String Elapsed = lapTimes.get(position);
            String Split = lapSplits.get(position);
            // Lap numbers count down from the top: with 3 laps, position 0 shows 3 and position 2
            // shows 1.
            Integer count = lapTimes.size() - position;
            if (Elapsed != null) {
                TextView number = (TextView) v.findViewById(R.id.LAPNumber);
                number.setText(count.toString());
                TextView time = (TextView) v.findViewById(R.id.LAPTime);
                // Splits longer than 15 characters get a fixed smaller size; setTextSize(float)
                // takes scaled sp units, while the other branch passes raw pixels from the
                // dimension resource.
                if (Split.length() > 15)
                    time.setTextSize(14);
                else
                    time.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.lap_split_size));

                time.setText(Split);
                TextView elapsedTime = (TextView) v.findViewById(R.id.ElapsedTime);
                // The elapsed time follows the same 15-character rule, but with 18 sp for long
                // strings and its own dimension resource otherwise.
                if (Elapsed.length() > 15)
                    elapsedTime.setTextSize(18);
                else
                    elapsedTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.lap_elapsed_size));
                elapsedTime.setText(Elapsed);

            }
            return v;
        }
    }
}
