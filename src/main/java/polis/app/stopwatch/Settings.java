/*
 * Shows the preference screen defined in R.xml.settings; its widgets save straight to the default
 * shared preferences.
 */
package polis.app.stopwatch;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that MainActivity reads from the default shared preferences: hapticFeedback,
 * lapOnPause, displayMode (keep the screen on) and email.
 */
public class Settings extends PreferenceActivity {

    /**
     * addPreferencesFromResource on PreferenceActivity is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
