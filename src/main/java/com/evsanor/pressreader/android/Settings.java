/*
 * Builds the app's settings screen in code. onCreate prepares the cleanup labels and then has
 * createPreferenceHierarchy add the accounts, library, article view and general info sections to
 * one root screen, in that order. Each preference takes its starting state from GApp.sInstance's
 * user settings, and its change listener writes the new value straight back there. Click entries
 * either start activities supplied by the page controller or open dialogs. A press outside the
 * window bounds finishes the activity, so the screen can be dismissed like a dialog.
 */
package com.evsanor.pressreader.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.GeneralInfo;
import com.evsanor.pressreader.android.core.GlobalConfiguration;
import com.evsanor.pressreader.android.core.GoogleAnalytics;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.TranslationLanguages;

public class Settings extends PreferenceActivity {
    /**
     * Read while the smart autotranslate entry is built, and read again when the language dialog
     * closes, to fill that entry's summary.
     */
    private TranslationLanguages translationLanguages;

    /**
     * Cleanup periods in days, in dialog order. Dialog row i (for i of 1 or more) maps to element
     * i - 1, because row 0 is reserved for "never", which is stored as -1.
     */
    private int[] mAutoCleanUpPeriods = {3, 7, 14, 30, 60};
    /**
     * Labels that run parallel to the dialog rows: one "never" label followed by one label per
     * period.
     */
    private String[] mAutoCleanUpStrings;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be created before createPreferenceHierarchy, because buildArticleView reads it
        // while building the autotranslate entry.
        translationLanguages = new TranslationLanguages();

        // With the five periods above this gives six labels: never, then after 3, 7, 14, 30 and
        // 60.
        mAutoCleanUpStrings = new String[mAutoCleanUpPeriods.length + 1];
        mAutoCleanUpStrings[0] = getString(R.string.cleanup_never);
        int i = 1;
        for (Integer item : mAutoCleanUpPeriods) {
            mAutoCleanUpStrings[i++] = getString(R.string.cleanup_after, item);
        }

        setTitle(R.string.main_settings);

        setPreferenceScreen(createPreferenceHierarchy());
    }

    /**
     * A press whose coordinates fall outside the decor view's hit rectangle finishes the activity,
     * but only on ACTION_DOWN. The event is still passed to super in every case.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                finish();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
    	// Records a screen view on every resume, including the first one after onCreate.
    	GoogleAnalytics.view("/pressreader/settings");
        super.onResume();
    }

    /**
     * The order of the calls sets the order on screen. The accounts entry sits on the root with no
     * category, so it comes first.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
                this);

        buildAccounts(root);
        buildMyLibrary(root);
        buildArticleView(root);
        buildGeneralInfo(root);

        return root;
    }

    /**
     * Adds the EULA, feedback, FAQ and version entries. In debug builds it also adds a category
     * for switching the backend server.
     */
    private void buildGeneralInfo(PreferenceScreen root) {
        PreferenceCategory cat = new PreferenceCategory(this);
        cat.setTitle(R.string.general_information);
        root.addPreference(cat);

        PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(
                this);
        pref.setTitle(R.string.pref_eula);
        pref.setSummary(getString(R.string.pref_eula_summary,
                getString(R.string.app_name)));
        // Opens the bundled EULA in the web viewer with the summary string as its title, then may
        // close this screen through finishDialog.
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(
                		GApp.sInstance.getPageController()
                		.getWebViewer(R.raw.eula, R.string.pref_eula_summary));
                finishDialog();
                return true;
            }
        });
        cat.addPreference(pref);

        pref = getPreferenceManager().createPreferenceScreen(this);
        pref.setTitle(R.string.pref_feedback);
        pref.setSummary(R.string.pref_feedback_summary);
        // Composes the feedback email first and only then calls finishDialog, so the intent is
        // started while the activity is still alive.
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                sendFeedback();
                finishDialog();
                return true;
            }
        });
        cat.addPreference(pref);

        pref = getPreferenceManager().createPreferenceScreen(this);
        pref.setTitle(R.string.pref_faq);
        pref.setSummary(getString(R.string.pref_faq_summary,
                getString(R.string.app_name)));
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(
                		GApp.sInstance.getPageController()
                		.getWebViewer(R.raw.faq, R.string.pref_faq_summary));
                finishDialog();
                return true;
            }
        });
        cat.addPreference(pref);

        // A bare screen entry that getVersionView fills with the title, summary and enabled state.
        pref = getPreferenceManager().createPreferenceScreen(this);
        getVersionView(pref);
        cat.addPreference(pref);

        // Shown only when the app configuration is in debug mode. The server picker can be used
        // only while the user's own debug flag is on.
        if (GApp.sInstance.getAppConfiguration().isDebugMode()) {
            PreferenceCategory debugCategory = new PreferenceCategory(this);
            debugCategory.setTitle("Debug mode");
            root.addPreference(debugCategory);

            final ListPreference serverPref = new ListPreference(this);
            serverPref.setTitle("Service name");
            serverPref.setSummary(GApp.sInstance.getUserSettings()
                    .getDebugServerName());
            // Entries and values come from the same array, so the value handed to the listener is
            // the server name itself.
            serverPref.setEntries(HttpRequestHelper.getServers());
            serverPref.setEntryValues(HttpRequestHelper.getServers());
            serverPref.setDefaultValue(GApp.sInstance.getUserSettings()
                    .getDebugServerName());
            serverPref.setDialogTitle("Select service");
            serverPref.setEnabled(GApp.sInstance.getUserSettings().isDebugMode());
            // Stores the chosen name, switches HttpRequestHelper to it, tells the app the service
            // changed, and shows the name as the summary.
            serverPref.setOnPreferenceChangeListener(
                    new OnPreferenceChangeListener() {
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
	                        String value = (String) newValue;
	                        GApp.sInstance.getUserSettings().setDebugServerName(value);
	                        HttpRequestHelper.setCurrentServer(value);
	                        GApp.sInstance.serviceWasChanged();
	                        preference.setSummary(value);
	                        return true;
                        }
                    });

            // serverPref is final so this listener can enable or disable it whenever the flag is
            // toggled.
            CheckBoxPreference debugModePref = new CheckBoxPreference(this);
            debugModePref.setTitle("Enable debug mode");
            debugModePref.setChecked(GApp.sInstance.getUserSettings().isDebugMode());

            debugModePref
                    .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                        public boolean onPreferenceChange(Preference preference,
                                Object newValue) {
                            Boolean value = (Boolean) newValue;
                            GApp.sInstance.getUserSettings().setDebugMode(value);
                            serverPref.setEnabled(value);

                            // Turning the flag on applies the stored debug server and notifies the
                            // app. Turning it off restores the productive server without calling
                            // serviceWasChanged.
                            if (value) {
                                HttpRequestHelper.setCurrentServer(GApp.sInstance
                	                    .getUserSettings().getDebugServerName());
                                GApp.sInstance.serviceWasChanged();
                            } else {
                                HttpRequestHelper.restoreProductiveServer();
                            }
                            return true;
                        }
                    });

            // The checkbox is added before the server picker, so the toggle appears above the list
            // it controls.
            debugCategory.addPreference(debugModePref);
            debugCategory.addPreference(serverPref);
        }
    }

    /**
     * Adds the zoom and full-screen toggles. When smart flow is enabled in the app configuration,
     * it also adds the new article view toggle and the autotranslate entry.
     */
    private void buildArticleView(PreferenceScreen root) {
        PreferenceCategory cat = new PreferenceCategory(this);
        cat.setTitle(R.string.settings_article_view);
        root.addPreference(cat);

        CheckBoxPreference pref = new CheckBoxPreference(this);
        pref.setTitle(R.string.smart_zoom);
        pref.setChecked(GApp.sInstance.getUserSettings().isSmartZoomEnabled());
        pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                GApp.sInstance.getUserSettings().setSmartZoomEnabled((Boolean) newValue);
                return true;
            }
        });
        cat.addPreference(pref);

        if (GApp.sInstance.getAppConfiguration().isSmartFlowEnabled()) {
            CheckBoxPreference newArticleViewPref = new CheckBoxPreference(this);
            newArticleViewPref.setTitle(R.string.new_article_view);
            newArticleViewPref.setChecked(GApp.sInstance.getUserSettings().isNewArticleView());
            newArticleViewPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference,
                        Object newValue) {
                    GApp.sInstance.getUserSettings().setNewArticleView((Boolean) newValue);
                    return true;
                }
            });
            cat.addPreference(newArticleViewPref);

            PreferenceScreen prefScreen = getPreferenceManager().createPreferenceScreen(this);
            // The title is the smart button text and the autotranslate text joined by one space.
            prefScreen.setTitle(getString(R.string.btn_text_smart) + " " + getString(R.string.autotranslate));
            // The summary shows the current language's display name, or the "off" string when
            // translation is disabled.
            if (translationLanguages.isEnabled()) {
                prefScreen.setSummary(translationLanguages.getCurrent().displayName);
            } else {
                prefScreen.setSummary(R.string.off);
            }
            prefScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // The dialog may change the language, so its dismiss listener repeats the
                    // summary logic above on the clicked preference.
                    final TranslationLanguageDialog translationLanguageDialog = new TranslationLanguageDialog(
                        Settings.this);
                    translationLanguageDialog.listener = new TranslationLanguageDialog.Listener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (translationLanguages.isEnabled()) {
                                preference.setSummary(translationLanguages.getCurrent().displayName);
                            } else {
                                preference.setSummary(R.string.off);
                            }
                        }
                    };
                    translationLanguageDialog.show();
                    return true;
                }
            });
            cat.addPreference(prefScreen);
        }        
        

        // The full-screen option reads and writes the single-tap toggle zoom setting.
        final CheckBoxPreference fullScreenPref  = new CheckBoxPreference(this);
        fullScreenPref.setTitle(R.string.full_sreen_setting);
        fullScreenPref.setSummary(R.string.full_sreen_setting_description);
        fullScreenPref.setChecked(GApp.sInstance.getUserSettings().isSingleTapToggleZoom());
        fullScreenPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                GApp.sInstance.getUserSettings().setSingleTapToggleZoom((Boolean) newValue);
                return true;
            }
        });
        cat.addPreference(fullScreenPref);

        // Added to root rather than to cat, so the tips entry sits at root level after the article
        // view items.
        PreferenceScreen prefs = getPreferenceManager()
                .createPreferenceScreen(this);
        prefs.setTitle(R.string.pref_tips);
        prefs.setSummary(getString(R.string.pref_tips_summary,
                getString(R.string.app_name)));
        prefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Returns true to mark the click as handled. Unlike the general info entries, it
                // does not call finishDialog.
                showTipsDialog();
                return true;
            }
        });
        root.addPreference(prefs);
    }

    /**
     * Adds the auto-delivery, cleanup and Wi-Fi-only entries. It adds the storage toggle only when
     * external storage is not writeable.
     */
    private void buildMyLibrary(PreferenceScreen root) {
        PreferenceCategory cat = new PreferenceCategory(this);
        cat.setTitle(R.string.main_my_library);
        root.addPreference(cat);

        PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(
                this);
        pref.setTitle(R.string.pref_autodelivery);
        pref.setSummary(R.string.pref_autodelivery_summary);
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Opens the subscriptions screen without calling finishDialog, so this screen
                // stays open underneath.
                startActivity(GApp.sInstance.getPageController().getSubscriptions());
                return true;
            }
        });
        cat.addPreference(pref);

        pref = getPreferenceManager().createPreferenceScreen(this);
        pref.setTitle(R.string.pref_cleanup);
        // A stored value of -1 shows "never". Any other value is formatted as a day count, so 14
        // gives the cleanup_after text for 14.
        final int autoCleanup = GApp.sInstance.getUserSettings().getAutoCleanUp();
        pref.setSummary(autoCleanup == -1 ? getString(R.string.cleanup_never)
                : getString(R.string.cleanup_after, autoCleanup));
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showCleanupDialog(preference);
                return true;
            }
        });
        cat.addPreference(pref);

        CheckBoxPreference cpref = new CheckBoxPreference(this);
        cpref.setTitle(R.string.pref_dataaccess);
        cpref.setSummary(R.string.pref_dataaccess_caption);
        cpref.setChecked(GApp.sInstance.getUserSettings().isWifiOnly());
        cpref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                GApp.sInstance.getUserSettings().setWifiOnly((Boolean) newValue);
                return true;
            }
        });
        cat.addPreference(cpref);
        
        // The internal storage option appears only while external storage cannot be written.
        if (!DataStorageHelper.isExternalStorageWriteable()){
	        CheckBoxPreference internalStoragePref = new CheckBoxPreference(this);
	        internalStoragePref.setTitle(R.string.pref_storage);
	        internalStoragePref.setSummary(R.string.pref_storage_summary);
	        internalStoragePref.setChecked(GApp.sInstance.getUserSettings().isInternalStorageAvailable());
	        internalStoragePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference,
	                    Object newValue) {
	            	
	                GApp.sInstance.getUserSettings().setInternalStorageAvailable((Boolean) newValue);
	                return true;
	            }
	        });
	        cat.addPreference(internalStoragePref);
        }
    }

    /**
     * A single root-level entry that opens the accounts screen.
     */
    private void buildAccounts(PreferenceScreen root) {
        PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(
                this);
        pref.setTitle(R.string.pref_accounts);
        pref.setSummary(R.string.pref_accounts_summary);
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(
                		GApp.sInstance.getPageController()
                		.getAccounts());
                return true;
            }
        });
        root.addPreference(pref);
    }
    
    /**
     * Shows the label list and saves the chosen period. The clicked preference's summary is
     * updated in place, so the screen shows the new value without a rebuild.
     */
    private void showCleanupDialog(final Preference preference) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(getString(R.string.pref_cleanup));
        ArrayAdapter<String> items = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, mAutoCleanUpStrings);

        dialog.setAdapter(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int index) {
                int days = -1;
                // Row 0 means never (-1); any other row is offset by one. Example: row 3 gives
                // mAutoCleanUpPeriods[2], which is 14 days.
                if (index == 0) {
                    days = -1;
                } else {
                    days = mAutoCleanUpPeriods[index - 1];
                }
                GApp.sInstance.getUserSettings().setAutoCleanUp(days);
                preference.setSummary(days == -1 ? getString(R.string.cleanup_never)
                        : getString(R.string.cleanup_after, days));
            }
        });

        dialog.show();
    }

    /**
     * Asks whether tips should be shown again. Answering yes calls resetTips; answering no only
     * closes the dialog.
     */
    private void showTipsDialog() {
        // A mutable holder shared by both button listeners, so that only the first press is
        // handled.
        final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(
                false);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setTitle(getString(R.string.pref_tips))
            .setMessage(
                    getString(R.string.dlg_show_tips))
            .setPositiveButton(R.string.btn_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int whichButton) {
                            // Ignores the press if the activity is finishing or a button has
                            // already been handled. The flag is set before cancel so a repeated
                            // press does nothing.
                            if (isFinishing() || flag.value)
                                return;
                            flag.value = true;
                            dialog.cancel();
                            GApp.sInstance.getUserSettings().resetTips();
                        }
                    })
            .setNegativeButton(R.string.btn_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int whichButton) {
                            if (isFinishing() || flag.value)
                                return;
                            flag.value = true;
                            dialog.cancel();
                        }
                    });
        dialog.show();
    }

    /**
     * Starts a mailto intent. The subject carries the app name, version and user id, and the body
     * carries device details plus four values from the downloader preferences.
     */
    private void sendFeedback() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", getString(R.string.pref_feedback_email), null));

        String version;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            // Builds the version as name and code joined by a slash, for example "3.1/42".
            version = pi.versionName + "/" + pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup of this app's own package name is not expected to fail, so the checked
            // exception is wrapped in an unchecked one.
            throw new IllegalStateException("Invalid package name", e);
        }

        // Falls back to the activation number when no activation id is set; empty without an
        // active service (after the last one was deauthorized).
        Service active = Service.getActive();
        String userId = active == null ? "" : active.getActivationId();
        // userId can be null here only when active is non-null, because the null case already
        // produced "". The activation number lookup therefore never runs on a null service.
        if (userId == null)
            userId = active.getActivationNumber();

        final String text = getString(R.string.pref_feedback_subject,
                getString(R.string.app_name), version, userId);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, text);

        // Reads four strings from the downloader's private preferences. A missing key becomes an
        // empty string.
        SharedPreferences preferences = GApp.sInstance.getSharedPreferences(
                "resource_url_downloader_settings",
                Context.MODE_PRIVATE);
        // The argument order must match the placeholders in pref_feedback_text: manufacturer,
        // model, OS release, device id, then the four downloader values.
        emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(
                getString(R.string.pref_feedback_text),
                GeneralInfo.getSystemManufacturer(),
                GeneralInfo.getSystemModel(), Build.VERSION.RELEASE,
                GeneralInfo.getDeviceId(),
                preferences.getString("online-view-files", ""),
                preferences.getString("online-view-fonts", ""),
                preferences.getString("dialogs", ""),
                preferences.getString("pdf-fonts-files", "")));

        // With no app able to handle mailto, a short toast is shown instead. The toast is skipped
        // if the activity is already finishing.
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (isFinishing())
                        return;
                    Toast.makeText(Settings.this,
                    		getString(R.string.dlg_no_email_client),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Sets the version title and summary in the same "name/code" form as the feedback subject. The
     * entry is left enabled only on models whose names start with GT-P1000 or GT-P1010.
     */
    private void getVersionView(PreferenceScreen root) {
        root.setTitle(R.string.pref_version);

        String version;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            version = pi.versionName + "/" + pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Invalid package name", e);
        }

        root.setSummary(getString(R.string.pref_version_caption,
                getString(R.string.app_name), version));
        // Starts as true, so every other model gets a disabled entry.
        boolean needDisable = true;
            if (Build.MODEL.startsWith("GT-P1000")
                    || Build.MODEL.startsWith("GT-P1010")) {
                needDisable = false;
            }

            if (needDisable) {
                root.setEnabled(false);
            }
    }

    /**
     * Closes the activity only when the screen layout size is large or bigger and the API level is
     * Honeycomb or later. On other devices the settings screen stays open behind the started
     * activity.
     */
    private void finishDialog() {
        if (GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            finish();
        }
    }
}
