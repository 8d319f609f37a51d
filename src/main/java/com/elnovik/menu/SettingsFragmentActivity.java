/*
 * Binds each settings control to its shared preference and writes every change back at once. Four
 * check boxes share bindCheckBox, which reads a stored value with a default and logs each toggle.
 * The font row steps a per-list-mode counter, shows it, and broadcasts event_font so open feeds
 * resize. The language row shows only when LocaleManager reports several locales. A back-stack
 * listener refreshes its label after PickLocaleFragment closes.
 */
package com.elnovik.menu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.FragmentHandler;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;

/**
 * Settings screen for the preferences the app reads: open links in the external browser, skip to
 * the site, push notifications and their vibration, the feed's font size (per list mode) and, when
 * more than one locale ships, the content language (PickLocaleFragment over this screen).
 */
public class SettingsFragmentActivity extends ActionBarFragmentActivity {

    private TextView fontSizeValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setUpActionBarSeettings();

        // The link and site options start unchecked when never set; both notification options
        // start checked.
        bindCheckBox(R.id.settings_external_browser, SharedPreference.EXTERNAL_BROWSER_ENABLED, false);
        bindCheckBox(R.id.settings_skip_to_site, SharedPreference.SKIP_TO_SITE_ENABLED, false);
        bindCheckBox(R.id.settings_notifications, SharedPreference.NOTIFICATIONS_ENABLED, true);
        bindCheckBox(R.id.settings_notifications_vibrate, SharedPreference.NOTIFICATIONS_VIBRATE_ENABLED, true);

        fontSizeValue = (TextView) findViewById(R.id.settings_font_size_value);
        updateFontSizeValue();
        setFontOnClickListeners(findViewById(R.id.settings_font_size));

        View language = findViewById(R.id.settings_language);
        // With a single locale there is nothing to pick, so the row is hidden and gets no
        // listeners.
        if (LocaleManager.getInstance().isMultiLanguage()) {
            language.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.settings_language_value))
                    .setText(LocaleManager.getInstance().getCurrentLocale().getNativeLang());
            language.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new FragmentHandler(SettingsFragmentActivity.this, R.id.window_container).showPickLocaleFragment();
                }
            });
            // PickLocaleFragment opens over this screen, so a back-stack change is when a new
            // locale may have been chosen; the label is read again from LocaleManager then.
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    ((TextView) findViewById(R.id.settings_language_value))
                            .setText(LocaleManager.getInstance().getCurrentLocale().getNativeLang());
                }
            });
        } else {
            language.setVisibility(View.GONE);
        }
    }

    /**
     * The listener is set after setChecked, so loading the stored value neither writes it back nor
     * logs an event.
     */
    private void bindCheckBox(int id, final String key, boolean defaultValue) {
        CheckBox checkBox = (CheckBox) findViewById(id);
        checkBox.setChecked(SharedPreference.readBoolean(key, defaultValue));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreference.writeBoolean(key, isChecked);
                AnalyticsManager.log("Setting changed", EventParameter.from("Setting", key),
                        EventParameter.from("Enabled", isChecked));
            }
        });
    }

    /**
     * The feed keeps one font step per list mode (font_size, font_size_collapsed), each within
     * -3..3. Feeds resize on event_font.
     */
    @Override
    public void changeFont(boolean bIsFontPlus) {
        // The step read depends on the current list mode. Changing the font while collapsed leaves
        // the expanded step untouched.
        String key = UIUtils.getListMode(this) == Constants.MODE_COLLAPSED ? SharedPreference.CHANGED_FONT_SIZE_COLLAPSED
                : SharedPreference.CHANGED_FONT_SIZE;
        int fontIncrement = SharedPreference.readInteger(key, 0);
        // Both checks run before any write, so at a limit nothing is stored or broadcast. For
        // example, a step of 2 plus one becomes 3, and a further plus returns since 3 > 2.
        if (!bIsFontPlus && fontIncrement < -2)
            return;
        if (bIsFontPlus && fontIncrement > 2)
            return;
        fontIncrement += bIsFontPlus ? 1 : -1;
        SharedPreference.writeInteger(key, fontIncrement);
        updateFontSizeValue();
        // Sent only after the new step is stored, so receivers reading the preference see the new
        // value.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("event_font"));
    }

    private void updateFontSizeValue() {
        String key = UIUtils.getListMode(this) == Constants.MODE_COLLAPSED ? SharedPreference.CHANGED_FONT_SIZE_COLLAPSED
                : SharedPreference.CHANGED_FONT_SIZE;
        int fontIncrement = SharedPreference.readInteger(key, 0);
        // Positive steps get an explicit sign: 2 shows "+2", while -1 and 0 show as "-1" and "0".
        fontSizeValue.setText(fontIncrement > 0 ? "+" + fontIncrement : String.valueOf(fontIncrement));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
