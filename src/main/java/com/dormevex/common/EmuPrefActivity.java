/*
 * Builds the settings screen from the pref XML resource and attaches extra behaviour to some of
 * its entries. Some entries open other activities through intents, the easy-settings entry opens a
 * dialog that writes three preferences in one step, and four edit-layout entries start
 * EditLayoutActivity with an orientation extra. On KitKat or later the hide-navbar checkbox
 * follows the fullscreen checkbox: it can be used only while fullscreen is checked and is cleared
 * when fullscreen is turned off. On older systems it is always unchecked and disabled. Every
 * findPreference result is used without a null check, so each key looked up here must exist in the
 * XML.
 */
package com.dormevex.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dormevex.johngba.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Display a preference screen.
 */
public class EmuPrefActivity extends PreferenceActivity {

    /**
     * Opened with ACTION_VIEW, so the system hands it to whichever app handles the market: scheme.
     */
    private final static String MARKET_URI = "market://search?q=pub:Placeholder Publisher";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findPreference call below, because those calls look up entries that
        // this step inflates.
        addPreferencesFromResource(R.xml.pref);

        // Setting the Gamepad Settings Intent
        Preference pref = findPreference(getString(R.string.pref_key_input_gamepad_settings));
        // With an intent set, a click starts the activity directly and no click listener is
        // needed.
        pref.setIntent(new Intent(this, GamePadDeviceActivity.class));

        // Setting the About Intent
        pref = findPreference(getString(R.string.pref_key_about));
        pref.setIntent(new Intent(this, AboutActivity.class));

        // Setting for Easy Settings
        pref = findPreference(getString(R.string.pref_key_easy_settings));
        
        // Returning true marks the click as handled, so the preference does no default handling of
        // its own.
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showEasySetupDialog();
                return true;
            }
        });
        
        // Two preference entries per orientation share one listener, which passes its orientation
        // as the "Orientation" extra.
        Preference.OnPreferenceClickListener editLayoutPort = 
                new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Display EditLayoutActivity to edit the virtual pad.
                showEditLayoutActivity(EmuActivity.ORIENTATION_PORTRAIT);
                return true;
            }
        };
        
        // Setting for Portrait
        pref = findPreference(getString(R.string.pref_key_input_edit_layout_portrait));
        // The portrait and portrait2 keys are two entries on the same screen that open the same
        // editor.
        pref.setOnPreferenceClickListener(editLayoutPort);
        
        pref = findPreference(getString(R.string.pref_key_input_edit_layout_portrait2));
        pref.setOnPreferenceClickListener(editLayoutPort);
        
        // This is the landscape counterpart of editLayoutPort and is also shared by two entries.
        Preference.OnPreferenceClickListener editLayoutLand = 
            new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Display EditLayoutActivity to edit the virtual pad.
                showEditLayoutActivity(EmuActivity.ORIENTATION_LANDSCAPE);
                return true;
            }
        };
        
        // Setting for Landscape
        pref = findPreference(getString(R.string.pref_key_input_edit_layout_landscape));
        pref.setOnPreferenceClickListener(editLayoutLand);
        
        pref = findPreference(getString(R.string.pref_key_input_edit_layout_landscape2));
        pref.setOnPreferenceClickListener(editLayoutLand);

        // Open the market search for other apps.
        pref = findPreference(getString(R.string.pref_key_other_apps));
        // The parsed URI is a search query, so a click opens search results in the handling app
        // rather than one item.
        pref.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URI)));

        // Declared final so the change listener below can capture it.
        final CheckBoxPreference hideNavBarPref = (CheckBoxPreference) findPreference(
                getString(R.string.pref_key_other_hide_navbar));

        if (EmuEnvironment.isKitkatOrLater()) {
            pref = findPreference(getString(R.string.pref_key_other_fullscreen));
            
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                // A CheckBoxPreference passes a Boolean, so toString followed by Boolean.valueOf
                // yields the same value. Returning true lets the new value be stored.
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean val = Boolean.valueOf(newValue.toString());
                    // Turning fullscreen on only re-enables the checkbox and leaves it unchecked.
                    // Turning it off both disables and clears it, so hide-navbar is never left on
                    // without fullscreen.
                    if (val == true) {
                        hideNavBarPref.setEnabled(true);
                    } else {
                        hideNavBarPref.setEnabled(false);
                        hideNavBarPref.setChecked(false);
                    }
                    return true;
                }
            });
            
            // The change listener fires only on later changes, so the saved state at the time the
            // screen opens has to be applied here.
            boolean enableHideNavBar = ((CheckBoxPreference) pref).isChecked();
            if (!enableHideNavBar) {
                hideNavBarPref.setChecked(false);
                hideNavBarPref.setEnabled(false);
            }
        } else {
            // Before KitKat the option is forced off, and any value stored earlier is cleared as
            // well.
            hideNavBarPref.setChecked(false);
            hideNavBarPref.setEnabled(false);
        }
    }

    private void showEditLayoutActivity(int orientation) {
        Intent intent = new Intent(EmuPrefActivity.this, EditLayoutActivity.class);
        // Both orientations use the same extra key and differ only in its value.
        intent.putExtra("Orientation", orientation);
        startActivity(intent);
    }

    private void showEasySetupDialog() {
        ListView listView = new ListView(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(listView);
        builder.setTitle(R.string.title_easy_settings);
        builder.setNegativeButton(R.string.button_cancel, null);
        // The dialog is shown first and filled afterwards. It is final so the item listener can
        // dismiss it, and Cancel closes it without touching any preference.
        final AlertDialog dlg = builder.show();
        
        List<Map<String, String>> listInfo = new ArrayList<Map<String, String>>();
        final int itemName[] = {R.string.easy_settings_mode_name_high_quality,
                                R.string.easy_settings_mode_name_powersave,
                                R.string.easy_settings_mode_name_extreme_powersave};
        final int itemSammary[] = {R.string.easy_settings_mode_sammary_high_quality,
                                   R.string.easy_settings_mode_sammary_powersave,
                                   R.string.easy_settings_mode_sammary_extreme_powersave};
        // These arrays run parallel to itemName and are indexed by list position, so all five must
        // keep the same length and order. For example, position 2 sets frame skip to "-2", turns
        // animation off and sets vibration to VIB_OFF.
        final int itemFrameSkip[] = {-1, -2, -2};
        final boolean itemFrameAnimation[] = {true, true, false};
        final int itemVibrateLength[] = {EmuVirtualPad.VIB_NORMAL, EmuVirtualPad.VIB_NORMAL, EmuVirtualPad.VIB_OFF};

        // The list length comes from itemName alone, so an entry added only there would throw
        // ArrayIndexOutOfBoundsException on click.
        for (int i = 0; i < itemName.length; i++) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", getString(itemName[i]));
            map.put("sammary", getString(itemSammary[i]));
            listInfo.add(map);
        }
        
        // The map keys "name" and "sammary" fill text1 and text2 of the platform's two-line item
        // layout, which shows the title above the summary.
        SimpleAdapter adapter = new SimpleAdapter(this, listInfo, android.R.layout.simple_list_item_2,
                                        new String[]{"name", "sammary"},
                                        new int[]{android.R.id.text1, android.R.id.text2});

        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListPreference prefFrameSkip = (ListPreference) findPreference(
                                    getString(R.string.pref_key_graphics_frame_skip));
                // ListPreference keeps its value as a string, so "" + -1 becomes "-1". setValue
                // also persists the value at once.
                prefFrameSkip.setValue("" + itemFrameSkip[position]);
                CheckBoxPreference prefAnimation = (CheckBoxPreference) findPreference(
                                    getString(R.string.pref_key_input_vpad_animation));
                prefAnimation.setChecked(itemFrameAnimation[position]);
                ListPreference prefVibrateLength =  (ListPreference) findPreference(
                                    getString(R.string.pref_key_input_vpad_vibrate_length));
                prefVibrateLength.setValue("" + itemVibrateLength[position]);

                // The chosen mode's name is substituted into the message's format specifier.
                String msg = String.format(getString(R.string.msg_easy_settings_changed),
                        getString(itemName[position]));
                
                Toast.makeText(EmuPrefActivity.this, msg, Toast.LENGTH_SHORT).show();
                
                dlg.dismiss();
            }
        });
    }
}
