/*
 * Launches MainActivity through create, start, resume and visible, then prints the clock fields,
 * each button's label, visibility and enabled state, and every lap row to standard output. It
 * asserts nothing; the output is for a person to read. Lap rows come from the adapter without a
 * recycled view, in adapter order.
 */
package polis.app.stopwatch;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity as Android would (Robolectric is the host here) and prints what the screen
 * shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Robolectric's setup() would also call postCreate; this chain leaves that step out.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        StringBuilder screen = new StringBuilder("clock:");
        for (int id : new int[] {R.id.number_Days, R.id.number_Hours, R.id.chrono, R.id.milliseconds})
            screen.append(' ').append(((TextView) activity.findViewById(id)).getText());
        screen.append('\n');
        // Share is listed beside the four control buttons, since it has an enabled state of its
        // own.
        for (int id : new int[] {R.id.start_button, R.id.pause_button, R.id.lap_button, R.id.reset_button, R.id.button_share}) {
            TextView button = activity.findViewById(id);
            screen.append(button.getText()).append(": ")
                    .append(button.getVisibility() == View.VISIBLE ? "visible" : "hidden")
                    .append(button.isEnabled() ? ", enabled\n" : ", disabled\n");
        }
        ListView list = activity.findViewById(R.id.list);
        // Position 0 is the newest lap, as in MainActivityTest.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            screen.append("lap ").append(((TextView) row.findViewById(R.id.LAPNumber)).getText())
                    .append("  ").append(((TextView) row.findViewById(R.id.LAPTime)).getText())
                    .append("  ").append(((TextView) row.findViewById(R.id.ElapsedTime)).getText()).append('\n');
        }
        System.out.print(screen);
    }
}
