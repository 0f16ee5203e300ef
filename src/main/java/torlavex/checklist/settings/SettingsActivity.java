/*
 * Hosts the general preference screen in the activity's content view. One shared listener keeps
 * each listed preference's summary equal to its stored value. Tapping the backupRestore entry
 * swaps in the backup screen on the back stack, and Up and Back pop that screen before the
 * activity itself finishes.
 */
package torlavex.checklist.settings;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import torlavex.checklist.R;
import torlavex.checklist.settings.backup.BackupRestorePreferenceFragment;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.TorlavexConstants;
import torlavex.checklist.utility.TorlavexConstants.SettingsKey;

/**
 * Edits the app's settings in the default SharedPreferences, where MainActivity.getSettingsData
 * reads them, and opens the backup and restore screen.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Shows a preference's value as its summary: a list entry's label, the ringtone's title, or
     * the text itself.
     */
    private static final Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for a value that is not among the entry values, so the
                // summary is cleared instead of indexing out of range.
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else if (preference instanceof RingtonePreference) {
                // An empty value skips the lookup, and getRingtone can also give null; both cases
                // show "Default".
                Ringtone ringtone = stringValue.isEmpty() ? null
                        : RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                preference.setSummary(ringtone == null ? "Default" : ringtone.getTitle(preference.getContext()));
            } else {
                preference.setSummary(stringValue);
            }
            // Returning true lets every change be saved, because the listener only updates the
            // summary and never vetoes a value.
            return true;
        }
    };

    /**
     * Attaches the listener and calls it once with the stored string, or "" when nothing is
     * stored, so the summary is right before the user changes anything.
     */
    public static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);
        summaryListener.onPreferenceChange(preference, PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the shown fragment itself, so adding it only
        // on first creation avoids a second copy over the first.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new GeneralPreferenceFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is routed through onBackPressed, so from the backup screen it returns to the general
        // screen instead of leaving the activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Uses the platform FragmentManager because the preference fragments are platform
        // fragments, not support ones.
        if (getFragmentManager().getBackStackEntryCount() > 0)
            getFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }

    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With false the XML defaults are written only on the first run, so values the user
            // changed are kept. This must run before binding so the summaries read real values.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_settings, false);
            addPreferencesFromResource(R.xml.pref_settings);

            ListPreference currency = (ListPreference) findPreference(SettingsKey.CURRENCY_KEY);
            List<String> currencies = HelperFunctions.getAvailableCurrencies();
            String[] codes = currencies.toArray(new String[0]);
            // Entries and entry values are the same codes, so the list shows each currency code as
            // its own label.
            currency.setEntries(codes);
            currency.setEntryValues(codes);
            if (currency.getValue() == null)
                currency.setValue(TorlavexConstants.DEFAULT_CURRENCY);

            // Each key must exist in pref_settings, because findPreference would give null and
            // bindPreferenceSummaryToValue would then fail on it.
            for (String key : new String[]{SettingsKey.SORT_CHECKLIST_OPTION_KEY, SettingsKey.SORT_ITEMS_OPTION_KEY,
                    SettingsKey.SORT_ITEMS_NO_PRICE_KEY, SettingsKey.CURRENCY_KEY, SettingsKey.DATE_FORMAT_KEY,
                    SettingsKey.TITLE_FONT_SIZE_KEY, SettingsKey.SUBLIST_FONT_SIZE_KEY, SettingsKey.ALARM_TIME_FONT_SIZE_KEY,
                    SettingsKey.ITEM_FONT_SIZE_KEY, SettingsKey.PRICE_FONT_SIZE_KEY, SettingsKey.ALARM_TONE_KEY})
                bindPreferenceSummaryToValue(findPreference(key));
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Comparing from the literal side avoids a crash on preferences with no key.
            // addToBackStack is what lets onBackPressed pop back to this screen.
            if ("backupRestore".equals(preference.getKey())) {
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new BackupRestorePreferenceFragment())
                        .addToBackStack(null).commit();
                return true;
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }
}
