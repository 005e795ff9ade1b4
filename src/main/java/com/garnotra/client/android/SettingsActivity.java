/*
 * Builds a settings screen whose keyed list preferences persist to a named SharedPreferences
 * store. A change listener copies each new string value into Config and redraws every title,
 * summary and checkbox through refreshSync. Checkbox rows for services, volume keys and database
 * location are not persisted. Their click listeners start a connect activity, open a confirm
 * dialog, flip a Config flag or start background work, and refresh then puts the box back to the
 * real state. Long work runs in plain threads or AsyncTasks, each paired with a non-cancelable
 * progress dialog that is removed only by its matching completion path: a task's onPostExecute or
 * an EventCenter listener registered in onCreate and removed in onDestroy.
 */
package com.garnotra.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsEvent;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.images.ImagesStore;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.ConnectivityUtils;
import com.garnotra.client.android.utils.FixedProgressDialog;
import com.garnotra.client.android.utils.StorageUtils;
import com.garnotra.client.android.utils.UIEventListener;
import com.garnotra.client.android.widget.WidgetService;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.client.core.items.ItemsStore;
import com.garnotra.client.core.iterators.IteratorsStore;
import com.garnotra.client.core.services.facebook.FacebookService;
import com.garnotra.client.core.services.google.BuzzService;
import com.garnotra.client.core.services.google.GoogleService;
import com.garnotra.client.core.services.instapaper.InstapaperService;
import com.garnotra.client.core.services.twitter.TwitterService;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;

import java.io.File;

/**
 * Settings screen built in code, not from XML. Keyed list preferences persist to the
 * "garnotra_preferences_1" store and are mirrored into Config. The checkboxes for services, volume
 * and storage location show state kept elsewhere and start actions when clicked.
 */
public class SettingsActivity extends PreferenceActivity
{
    private static final String LOGTAG = SettingsActivity.class.getSimpleName();
    /**
     * One request code is passed to all four connect activities started from the service click
     * listeners, so the code alone does not tell which service was being connected.
     */
    private static final int REQUESTCODE_CONNECT = 0;
    /**
     * Managed dialog ids used with showDialog, removeDialog and onCreateDialog. Each id must stay
     * distinct because the activity caches one dialog per id. Progress dialogs are removed with
     * removeDialog rather than dismissed, so the next showDialog for that id builds a fresh one.
     */
    private static final int DIALOG_LOGOUT = 0;
    private static final int DIALOG_LOGOUT_PROGRESS = 1;
    private static final int DIALOG_DISCONNECT_FACEBOOK = 2;
    private static final int DIALOG_DISCONNECT_TWITTER = 3;
    private static final int DIALOG_DISCONNECT_BUZZ = 4;
    private static final int DIALOG_DISCONNECT_INSTAPAPER = 5;
    private static final int DIALOG_DISCONNECT_PROGRESS = 6;
    private static final int DIALOG_SDCARD_PROGRESS = 7;
    private static final int DIALOG_CLEARDATA_PROGRESS = 8;

    /**
     * Service checkboxes have no key and are not persistent; refreshSync sets their checked state
     * from whether the current User holds the matching service object.
     */
    private CheckBoxPreference mFacebookPref;
    private CheckBoxPreference mTwitterPref;
    private CheckBoxPreference mBuzzPref;
    /**
     * Keyed list preferences: their chosen values are written to the named store and reach Config
     * through mSharedPrefChangeListener.
     */
    private ListPreference mLoadItemPref;
    private ListPreference mTimeFilterPref;
    private ListPreference mTwitterLinksPref;
    private ListPreference mFontSizePref;
    private ListPreference mStartupScreenPref;
    private ListPreference mBackgroundDataPref;
    private ListPreference mWidgetTickingPref;
    private CheckBoxPreference mInstapaperPref;
    /**
     * Checked means the global sdcardDatabase flag in Config is set; clicking starts a migration
     * instead of storing the box's own state.
     */
    private CheckBoxPreference mSdcardDatabasePref;
    /**
     * Shows Config's volumeControls flag, which counts as true when unset.
     */
    private CheckBoxPreference mVolumePref;

    /**
     * Starts this screen with a plain explicit intent on the given context.
     */
    public static void show(Context context)
    {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_activity);

        // The store name must be set before getSharedPreferences is called and before the
        // hierarchy is built, so that every keyed preference reads and writes this store and the
        // change listener watches the same one.
        getPreferenceManager().setSharedPreferencesName("garnotra_preferences_1");
        // Registered before the hierarchy exists; it fires only on later writes, such as a list
        // preference persisting a new choice.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(mSharedPrefChangeListener);

        // createPreferenceHierarchy also fills the titles and summaries through refresh, which
        // runs synchronously here because onCreate is on the UI thread.
        setPreferenceScreen(createPreferenceHierarchy());

        // One listener handles all four service update events by revalidating connections and
        // redrawing the checkboxes.
        EventCenter.getShared().addListener("facebookServiceUpdated", mServiceUpdateListener);
        EventCenter.getShared().addListener("twitterServiceUpdated", mServiceUpdateListener);
        EventCenter.getShared().addListener("buzzServiceUpdated", mServiceUpdateListener);
        EventCenter.getShared().addListener("instapaperServiceUpdated", mServiceUpdateListener);
        EventCenter.getShared().addListener("logout", mLogoutListener);
        EventCenter.getShared().addListener("databaseMigrated", mDatabaseMigratedListener);
        // Pairs with DIALOG_CLEARDATA_PROGRESS: the event posted by ClearDataTask.onPostExecute is
        // what removes that dialog.
        EventCenter.getShared().addListener(ClearDataTask.CLEAR_DATA_FINISHED, mClearDataFinishedListener);

        // The probes make service calls, so they are skipped without a connection;
        // mServiceUpdateListener runs them again on every service update event.
        if(ConnectivityUtils.getShared().isConnected())
        validateConnections();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Tracked in onStart, so the page view is counted every time the screen becomes visible,
        // not only when it is created.
        Analytics.getShared().trackPageView(AnalyticsPage.SETTINGS);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Undoes every registration made in onCreate, so preference writes and posted events stop
        // reaching this finished activity's listeners and dialogs.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mSharedPrefChangeListener);
        EventCenter.getShared().removeListener(mServiceUpdateListener);
        EventCenter.getShared().removeListener(mLogoutListener);
        EventCenter.getShared().removeListener(mDatabaseMigratedListener);
        EventCenter.getShared().removeListener(mClearDataFinishedListener);
    }

    /**
     * Copies a persisted list value into Config under the same key the preference uses, which is
     * the string from conf.getUserKey, then redraws. A null value, as when the key is removed from
     * the store, is ignored and nothing is mirrored or redrawn.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            String value = sharedPreferences.getString(key, null);
            if (value != null)
            {
                Config.getShared().setGlobalString(key, value);
                // refresh rather than refreshSync, so the redraw is posted to the UI thread
                // whenever the write arrives from another thread.
                refresh();
            }
        }
    };

    /**
     * Builds a root screen with four categories; the general category nests three sub-screens for
     * interface, content and advanced options. Every m*Pref field is assigned before the final
     * refresh call, because refreshSync reads all of them.
     */
    private PreferenceScreen createPreferenceHierarchy()
    {
        final Config conf = Config.getShared();
        final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        // GENERAL
        final PreferenceCategory generalCat = new PreferenceCategory(this);
        generalCat.setTitle(R.string.settings_general_category);
        root.addPreference(generalCat);

        // Interface Options
        PreferenceScreen interfaceScreen = getPreferenceManager().createPreferenceScreen(this);
        interfaceScreen.setTitle(R.string.settings_interface_title);
        interfaceScreen.setSummary(R.string.settings_interface_summary);
        generalCat.addPreference(interfaceScreen);

        // Display
        PreferenceCategory displayCat = new PreferenceCategory(this);
        displayCat.setTitle(R.string.settings_display_category);
        interfaceScreen.addPreference(displayCat);

        mFontSizePref = new ListPreference(this);
        // Entries and values are paired by index: choosing the third entry stores "100". Adding an
        // option means adding to both arrays at the same position.
        final String[] fontSizeValues = new String[] { "80", "90", "100", "115", "125" };
        final String[] fontSizeEntries = new String[] { getString(R.string.settings_fontsize_entry_tiny), getString(R.string.settings_fontsize_entry_small),
                getString(R.string.settings_fontsize_entry_medium), getString(R.string.settings_fontsize_entry_large), getString(R.string.settings_fontsize_entry_huge) };

        mFontSizePref.setEntries(fontSizeEntries);
        mFontSizePref.setEntryValues(fontSizeValues);
        mFontSizePref.setDialogTitle(R.string.settings_fontsize_title);
        // The same key string is later used as the Config global key by mSharedPrefChangeListener,
        // so persisted and mirrored values stay under one name.
        mFontSizePref.setKey(conf.getUserKey("fontSize"));
        mFontSizePref.setPersistent(true);

        displayCat.addPreference(mFontSizePref);

        // Widget
        PreferenceCategory widgetCat = new PreferenceCategory(this);
        widgetCat.setTitle(R.string.settings_widget_category);
        interfaceScreen.addPreference(widgetCat);

        mWidgetTickingPref = new ListPreference(this);
        // Index 0 stores "0"; the other values are paired by index with their labels, e.g. the
        // fourth entry stores "30".
        final String[] widgetTickingValues = new String[] { "0", "8", "15", "30", "60" };
        final String[] widgetTickingEntries = new String[] { getString(R.string.settings_widgetticking_entry_disabled), getString(R.string.settings_widgetticking_entry_8),
                getString(R.string.settings_widgetticking_entry_15), getString(R.string.settings_widgetticking_entry_30), getString(R.string.settings_widgetticking_entry_60) };

        mWidgetTickingPref.setEntries(widgetTickingEntries);
        mWidgetTickingPref.setEntryValues(widgetTickingValues);
        mWidgetTickingPref.setDialogTitle(R.string.settings_widgetticking_title);
        mWidgetTickingPref.setKey(conf.getUserKey("widgetTicking"));
        // This listener runs before the ListPreference persists the value, which lets it push the
        // new value to Config and reschedule ahead of the store write.
        mWidgetTickingPref.setOnPreferenceChangeListener(mWidgetTickingChangeListener);
        mWidgetTickingPref.setPersistent(true);

        widgetCat.addPreference(mWidgetTickingPref);

        // Navigation Categories
        PreferenceCategory navCat = new PreferenceCategory(this);
        navCat.setTitle(R.string.settings_navigation_category);
        interfaceScreen.addPreference(navCat);

        mStartupScreenPref = new ListPreference(this);

        String[] startupScreenValues = new String[] { "0", "1" };
        String[] startupScreenEntries = new String[] { getString(R.string.settings_startupscreen_entry_home), getString(R.string.settings_startupscreen_entry_mycontent) };

        mStartupScreenPref.setEntries(startupScreenEntries);
        mStartupScreenPref.setEntryValues(startupScreenValues);
        mStartupScreenPref.setDialogTitle(R.string.settings_startupscreen_title);
        mStartupScreenPref.setKey(conf.getUserKey("startupScreen"));
        mStartupScreenPref.setPersistent(true);

        navCat.addPreference(mStartupScreenPref);

        // No key and no persistence; mVolumeClickListener flips the flag in Config directly.
        mVolumePref = new CheckBoxPreference(this);
        mVolumePref.setOnPreferenceClickListener(mVolumeClickListener);

        navCat.addPreference(mVolumePref);

        // CONTENT
        PreferenceScreen contentScreen = getPreferenceManager().createPreferenceScreen(this);
        contentScreen.setTitle(R.string.settings_content_title);
        contentScreen.setSummary(R.string.settings_content_summary);
        generalCat.addPreference(contentScreen);

        // Content Filters
        PreferenceCategory filterCat = new PreferenceCategory(this);
        filterCat.setTitle(R.string.settings_filter_category);
        contentScreen.addPreference(filterCat);

        mTimeFilterPref = new ListPreference(this);

        // Index 0 is the no-filter choice with its own label; the other four values are also
        // passed as format arguments, so the third entry is the hours label filled with "24".
        final String[] timeFilterValues = new String[] { "0", "12", "24", "48", "72" };
        String[] timeFilterEntries = new String[] { getString(R.string.settings_timefilter_entry_none),
                getString(R.string.settings_timefilter_entry_hours, timeFilterValues[1]),
                getString(R.string.settings_timefilter_entry_hours, timeFilterValues[2]),
                getString(R.string.settings_timefilter_entry_hours, timeFilterValues[3]),
                getString(R.string.settings_timefilter_entry_hours, timeFilterValues[4]) };

        mTimeFilterPref.setEntries(timeFilterEntries);
        mTimeFilterPref.setEntryValues(timeFilterValues);
        mTimeFilterPref.setDialogTitle(R.string.settings_timefilter_title);
        mTimeFilterPref.setKey(conf.getUserKey("timeFilter"));
        // Both filter preferences share mFilterChangeListener, which clears cached iterators
        // whenever either choice changes.
        mTimeFilterPref.setOnPreferenceChangeListener(mFilterChangeListener);
        mTimeFilterPref.setPersistent(true);

        filterCat.addPreference(mTimeFilterPref);

        mTwitterLinksPref = new ListPreference(this);

        // Values "false" and "true" pair by index with the everything and links-only labels.
        final String[] twitterLinksValues = new String[] { "false", "true" };
        final String[] twitterLinksEntries = new String[] { getString(R.string.settings_twitterlinks_entry_everything), getString(R.string.settings_twitterlinks_entry_linksonly)
        };

        mTwitterLinksPref.setEntries(twitterLinksEntries);
        mTwitterLinksPref.setEntryValues(twitterLinksValues);
        mTwitterLinksPref.setDialogTitle(R.string.settings_twitterlinks_title);
        mTwitterLinksPref.setKey(conf.getUserKey("tweetsLinksOnly"));
        mTwitterLinksPref.setOnPreferenceChangeListener(mFilterChangeListener);
        mTwitterLinksPref.setPersistent(true);

        filterCat.addPreference(mTwitterLinksPref);

        // Delayed Viewing
        PreferenceCategory savedItemsCat = new PreferenceCategory(this);
        savedItemsCat.setTitle(R.string.settings_save_category);
        contentScreen.addPreference(savedItemsCat);

        mInstapaperPref = new CheckBoxPreference(this);
        mInstapaperPref.setOnPreferenceClickListener(mInstapaperClickListener);

        savedItemsCat.addPreference(mInstapaperPref);

        // ADVANCED
        PreferenceScreen advancedScreen = getPreferenceManager().createPreferenceScreen(this);
        advancedScreen.setTitle(R.string.settings_advanced_title);
        advancedScreen.setSummary(R.string.settings_advanced_summary);
        generalCat.addPreference(advancedScreen);

        // Data Usage
        PreferenceCategory dataCat = new PreferenceCategory(this);
        dataCat.setTitle(R.string.settings_data_category);
        advancedScreen.addPreference(dataCat);

        // Background Data
        mBackgroundDataPref = new ListPreference(this);

        mBackgroundDataPref.setEntries(new String[] { getString(R.string.settings_background_data_wifionly), getString(R.string.settings_background_data_any) });
        // "false" pairs with the Wi-Fi-only label and "true" with the any-network label;
        // mBandwidthDataChangeListener warns when "true" is newly chosen.
        mBackgroundDataPref.setEntryValues(new String[] { "false", "true" });
        mBackgroundDataPref.setDialogTitle(R.string.settings_background_data_title);
        mBackgroundDataPref.setKey(conf.getUserKey("prefetchOnMobile"));
        mBackgroundDataPref.setOnPreferenceChangeListener(mBandwidthDataChangeListener);
        mBackgroundDataPref.setPersistent(true);

        dataCat.addPreference(mBackgroundDataPref);

        // Items Fetched
        mLoadItemPref = new ListPreference(this);
        // Each label is the same format string filled with its value, e.g. "30" gives the
        // load-items label for 30.
        String[] loadItemValues = new String[] { "10", "20", "30", "40", "50" };
        String[] loadItemEntries = new String[loadItemValues.length];
        for (int i = 0; i < loadItemValues.length; i++)
            loadItemEntries[i] = getString(R.string.settings_load_items_entry, loadItemValues[i]);

        mLoadItemPref.setEntries(loadItemEntries);
        mLoadItemPref.setEntryValues(loadItemValues);
        mLoadItemPref.setDialogTitle(R.string.settings_load_items_title);
        mLoadItemPref.setKey(conf.getUserKey("itemsCount"));
        mLoadItemPref.setPersistent(true);

        dataCat.addPreference(mLoadItemPref);

        // Storage
        PreferenceCategory storageCat = new PreferenceCategory(this);
        storageCat.setTitle(R.string.settings_storage_category);
        advancedScreen.addPreference(storageCat);

        // An action row with no stored value; clicking starts ClearDataTask behind a progress
        // dialog.
        Preference clearDataPref = new Preference(this);
        clearDataPref.setTitle(R.string.settings_cleardata_title);
        clearDataPref.setSummary(R.string.settings_cleardata_summary);
        clearDataPref.setOnPreferenceClickListener(mClearDataClickListener);

        storageCat.addPreference(clearDataPref);

        mSdcardDatabasePref = new CheckBoxPreference(this);
        mSdcardDatabasePref.setOnPreferenceClickListener(mSdcardDatabaseClickListener);

        storageCat.addPreference(mSdcardDatabasePref);

        // SOCIAL
        PreferenceCategory socialCat = new PreferenceCategory(this);
        socialCat.setTitle(R.string.settings_social_category);
        root.addPreference(socialCat);

        mTwitterPref = new CheckBoxPreference(this);
        mTwitterPref.setOnPreferenceClickListener(mTwitterClickListener);

        socialCat.addPreference(mTwitterPref);

        mFacebookPref = new CheckBoxPreference(this);
        mFacebookPref.setOnPreferenceClickListener(mFacebookClickListener);

        socialCat.addPreference(mFacebookPref);

        mBuzzPref = new CheckBoxPreference(this);
        mBuzzPref.setOnPreferenceClickListener(mBuzzClickListener);

        socialCat.addPreference(mBuzzPref);

        // ACCOUNT
        PreferenceCategory accountCat = new PreferenceCategory(this);
        accountCat.setTitle(R.string.settings_account_category);
        root.addPreference(accountCat);

        Preference signoutPref = new Preference(this);
        signoutPref.setTitle(R.string.settings_signout_title);
        // The address is HTML-encoded before it goes into a string parsed by Html.fromHtml, so
        // characters such as & or < show literally; e.g. "a&b" is inserted as "a&amp;b".
        signoutPref.setSummary(Html.fromHtml(getString(R.string.settings_signout_summary,TextUtils.htmlEncode(User.getCurrent().getEmail()))));
        signoutPref.setOnPreferenceClickListener(mSignoutClickListener);

        accountCat.addPreference(signoutPref);

        // ABOUT
        PreferenceCategory aboutCat = new PreferenceCategory(this);
        aboutCat.setTitle(R.string.settings_about_category);
        root.addPreference(aboutCat);

        Preference faqPref = new Preference(this);
        faqPref.setTitle(R.string.settings_faq_title);
        faqPref.setSummary(R.string.settings_faq_summary);
        faqPref.setOnPreferenceClickListener(mFaqClickListener);

        aboutCat.addPreference(faqPref);

        Preference feedbackPref = new Preference(this);
        feedbackPref.setTitle(R.string.settings_feedback_title);
        feedbackPref.setSummary(R.string.settings_feedback_message);
        feedbackPref.setOnPreferenceClickListener(mFeedbackClickListener);

        aboutCat.addPreference(feedbackPref);

        Preference shareThisAppPref = new Preference(this);
        shareThisAppPref.setTitle(R.string.settings_sharethisapp_title);
        shareThisAppPref.setSummary(R.string.settings_sharethisapp_summary);
        shareThisAppPref.setOnPreferenceClickListener(mShareThisAppClickListener);

        aboutCat.addPreference(shareThisAppPref);

        Preference garnotraPref = new Preference(this);
        garnotraPref.setTitle(R.string.settings_garnotra_title);
        // When the global appInternal flag is set, the summary shows both version and build;
        // otherwise it shows only the version.
        if (conf.getGlobalBoolean("appInternal"))
        {
            garnotraPref.setSummary(getString(R.string.settings_garnotra_summary_internal, conf.getGlobalString("appVersion"), Config.getShared().getGlobalString(
                    "appBuild")));
        }
        else
        {
            garnotraPref.setSummary(getString(R.string.settings_garnotra_summary, conf.getGlobalString("appVersion")));
        }

        aboutCat.addPreference(garnotraPref);

        // Fills every title, summary and checked state now that all fields are set; running it
        // before the last assignment would leave refreshSync dereferencing a null field.
        refresh();

        return root;
    }

    /**
     * Recomputes all shown text and checkbox states from Config and the current User, so it must
     * run on the UI thread. The list summaries for time filter, tweet links, item count and
     * background data are read from Config, not from the preference objects.
     */
    private void refreshSync()
    {
        Config conf = Config.getShared();

        mFontSizePref.setTitle(R.string.settings_fontsize_title);
        mFontSizePref.setSummary(R.string.settings_fontsize_summary);

        mWidgetTickingPref.setTitle(R.string.settings_widgetticking_title);
        mWidgetTickingPref.setSummary(R.string.settings_widgetticking_summary);

        mStartupScreenPref.setTitle(R.string.settings_startupscreen_title);
        mStartupScreenPref.setSummary(R.string.settings_startupscreen_summary);

        mVolumePref.setTitle(R.string.settings_volume_title);
        mVolumePref.setSummary(R.string.settings_volume_summary);
        mVolumePref.setChecked(conf.getBoolean("volumeControls", true));

        mTimeFilterPref.setTitle(R.string.settings_timefilter_title);
        // 0 means no filter and gets its own summary; any other value, e.g. 48, is formatted into
        // the hours summary as 48.
        int hours = conf.getInt("timeFilter", 0);
        if(hours == 0)
            mTimeFilterPref.setSummary(R.string.settings_timefilter_summary_none);
        else
            mTimeFilterPref.setSummary(getString(R.string.settings_timefilter_summary_hours, hours));

        mTwitterLinksPref.setTitle(R.string.settings_twitterlinks_title);
        boolean links = conf.getBoolean("tweetsLinksOnly");
        mTwitterLinksPref.setSummary(links ? R.string.settings_twitterlinks_summary_linksonly : R.string.settings_twitterlinks_summary_everything);

        mLoadItemPref.setTitle(R.string.settings_load_items_title);
        // The item count is read as a string and dropped straight into the summary format.
        mLoadItemPref.setSummary(getString(R.string.settings_load_items_summary, conf.getString("itemsCount")));

        mBackgroundDataPref.setTitle(R.string.settings_background_data_title);
        // true selects the any-network summary and false the Wi-Fi-only one.
        mBackgroundDataPref.setSummary(conf.getBoolean("prefetchOnMobile") ? R.string.settings_background_data_summary_any : R.string.settings_background_data_summary_wifionly);

        // Each service checkbox is checked exactly when the current User returns a non-null
        // service; the click listeners use the same null test to choose between disconnect and
        // connect.
        InstapaperService instapaperService = User.getCurrent().getInstapaperService();
        mInstapaperPref.setTitle(R.string.settings_instapaper_title);
        if (instapaperService != null)
        {
            mInstapaperPref.setSummary(R.string.settings_instapaper_summary_connected);
            mInstapaperPref.setChecked(true);
        }
        else
        {
            mInstapaperPref.setSummary(R.string.settings_instapaper_summary_notconnected);
            mInstapaperPref.setChecked(false);
        }

        // The checkbox and its summary both follow the global sdcardDatabase flag, e.g. true gives
        // a checked box with the external summary.
        boolean sdcardDatabase = conf.getGlobalBoolean("sdcardDatabase");
        mSdcardDatabasePref.setTitle(R.string.settings_sdcard_title);
        mSdcardDatabasePref.setSummary(sdcardDatabase ? R.string.settings_sdcard_summary_external
                                                      : R.string.settings_sdcard_summary_internal);
        mSdcardDatabasePref.setChecked(sdcardDatabase);

        mFacebookPref.setTitle(R.string.settings_facebook_title);

        FacebookService facebookService = User.getCurrent().getFacebookService();
        if (facebookService != null)
        {
            mFacebookPref.setSummary(R.string.settings_facebook_summary_connected);
            mFacebookPref.setChecked(true);
        }
        else
        {
            mFacebookPref.setSummary(R.string.settings_facebook_summary_notconnected);
            mFacebookPref.setChecked(false);
        }

        mTwitterPref.setTitle(R.string.settings_twitter_title);

        TwitterService twitterService = User.getCurrent().getTwitterService();
        if (twitterService != null)
        {
            mTwitterPref.setSummary(R.string.settings_twitter_summary_connected);
            mTwitterPref.setChecked(true);
        }
        else
        {
            mTwitterPref.setSummary(R.string.settings_twitter_summary_notconnected);
            mTwitterPref.setChecked(false);
        }

        mBuzzPref.setTitle(R.string.settings_buzz_title);

        GoogleService buzzService = User.getCurrent().getBuzzService();
        if (buzzService != null)
        {
            mBuzzPref.setSummary(R.string.settings_buzz_summary_connected);
            mBuzzPref.setChecked(true);
        }
        else
        {
            mBuzzPref.setSummary(R.string.settings_buzz_summary_notconnected);
            mBuzzPref.setChecked(false);
        }

    }

    /**
     * Safe to call from any thread: runOnUiThread runs refreshSync at once when already on the UI
     * thread and posts it otherwise.
     */
    private void refresh()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                refreshSync();
            }
        });
    }

    /**
     * Shows the logout progress dialog, then does the logout and store clearing on a separate
     * thread. This method never removes the dialog; mLogoutListener removes it and finishes the
     * activity when a logout event arrives.
     */
    private void performLogout()
    {
        showDialog(DIALOG_LOGOUT_PROGRESS);

        new Thread("performLogout")
        {
            @Override
            public void run()
            {
                Analytics.getShared().trackEvent(AnalyticsEvent.SIGNOUT, "", 0);

                // The user is logged out first and the shared image, iterator, stream and item
                // stores are cleared after; the thread posts no event of its own.
                User.getCurrent().logout();
                ImagesStore.getShared().clear();
                IteratorsStore.getShared().clear();
                StreamsStore.getShared().clear();
                ItemsStore.getShared().clear();
            }
        }.start();
    }

    /**
     * Probes the facebook and buzz services, when present, by requesting user info on a background
     * thread. The returned info is discarded and a GarnotraException is only logged, so this
     * method changes neither the User nor the checkboxes.
     */
    private void validateConnections()
    {
        new Thread("validateConnections")
        {
            @Override
            public void run()
            {
                FacebookService facebookService = User.getCurrent().getFacebookService();
                if (facebookService != null)
                {
                    try
                    {
                        facebookService.getUserInfo(facebookService.getUserId());
                    }
                    catch (GarnotraException e)
                    {
                        Log.e(LOGTAG, "Couldn't validate Facebook connection", e);
                    }
                }

                BuzzService buzzService = User.getCurrent().getBuzzService();
                if (buzzService != null)
                {
                    try
                    {
                        buzzService.getUserInfo("@me");
                    }
                    catch (GarnotraException e)
                    {
                        Log.e(LOGTAG, "Couldn't validate Google Buzz connection", e);
                    }
                }
            }

        }.start();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds dialogs on demand for showDialog; the activity keeps each result per id until
        // removeDialog. Confirm dialogs run their action on the positive button, while progress
        // dialogs are indeterminate and non-cancelable so they stay until their completion path
        // removes them. An unknown id yields null.
        Dialog result;
        switch (id)
        {
        case DIALOG_LOGOUT:
            result = createConfirmDialog(R.string.logout_dialog_title, R.string.logout_dialog_message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            performLogout();
                        }
                    });
            break;
        case DIALOG_DISCONNECT_FACEBOOK:
            result = createConfirmDialog(R.string.facebook_disconnect_title, R.string.facebook_disconnect_message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            (new DisconnectServiceTask(DisconnectServiceTask.SERVICE_FACEBOOK)).execute();
                        }
                    });
            break;
        case DIALOG_DISCONNECT_TWITTER:
            result = createConfirmDialog(R.string.twitter_disconnect_title, R.string.twitter_disconnect_message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            (new DisconnectServiceTask(DisconnectServiceTask.SERVICE_TWITTER)).execute();
                        }
                    });
            break;
        case DIALOG_DISCONNECT_BUZZ:
            result = createConfirmDialog(R.string.buzz_disconnect_title, R.string.buzz_disconnect_message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            (new DisconnectServiceTask(DisconnectServiceTask.SERVICE_BUZZ)).execute();
                        }
                    });
            break;
        // Disconnecting Instapaper is local only: the service is cleared from the user and the
        // configuration, with no server call and no progress dialog.
        case DIALOG_DISCONNECT_INSTAPAPER:
            result = createConfirmDialog(R.string.instapaper_disconnect_title, R.string.instapaper_disconnect_message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            InstapaperService instapaperService = User.getCurrent().getInstapaperService();
                            if (instapaperService != null)
                                instapaperService.removeFromConfiguration();
                            User.getCurrent().setInstapaperService(null);
                            // Saves Config after the service has been cleared from both the
                            // configuration and the User.
                            Config.getShared().saveToPersistence();
                        }
                    });
            break;

        case DIALOG_DISCONNECT_PROGRESS:
            ProgressDialog progressDialog = new FixedProgressDialog(this);
            progressDialog.setMessage(getString(R.string.serverupdate_progress_message));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            result = progressDialog;
            break;

        case DIALOG_SDCARD_PROGRESS:
            result = new FixedProgressDialog(this);
            ((FixedProgressDialog)result).setMessage(getString(R.string.sdcard_dialog_progress));
            ((FixedProgressDialog)result).setCancelable(false);
            ((FixedProgressDialog)result).setIndeterminate(true);
            break;

        case DIALOG_LOGOUT_PROGRESS:
            // Reuses the progressDialog variable declared in the disconnect case, which shares the
            // switch's scope; it is assigned here before use.
            progressDialog = new FixedProgressDialog(this);
            progressDialog.setMessage(getString(R.string.logout_progress));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            result = progressDialog;
            break;

        case DIALOG_CLEARDATA_PROGRESS:
            result = new FixedProgressDialog(this);
            ((FixedProgressDialog)result).setMessage(getString(R.string.settings_cleardata_progress));
            ((FixedProgressDialog)result).setCancelable(false);
            ((FixedProgressDialog)result).setIndeterminate(true);
            break;

        default:
            result = null;
            break;
        }
        return result;
    }

    /**
     * Builds a yes/no alert. The no button has an empty handler, so it only closes the dialog, and
     * onClick runs only on yes.
     */
    private Dialog createConfirmDialog(int title, int message, DialogInterface.OnClickListener onClick)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(getText(R.string.no_button_title), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).setPositiveButton(getText(R.string.yes_button_title), onClick);
        return builder.create();
    }

    /**
     * Reacts to any of the four service update events by probing connections again and redrawing,
     * so checkboxes follow connects and disconnects finished elsewhere.
     */
    private UIEventListener mServiceUpdateListener = new UIEventListener(this)
    {
        @Override
        public void onUIEvent(EventCenter.Event event)
        {
            validateConnections();
            refresh();
        }
    };

    /**
     * Removes the logout progress dialog before finish so it does not outlive the activity, then
     * opens HomeActivity from this activity's context.
     */
    private UIEventListener mLogoutListener = new UIEventListener(this)
    {
        @Override
        public void onUIEvent(EventCenter.Event event)
        {
            removeDialog(DIALOG_LOGOUT_PROGRESS);
            finish();
            HomeActivity.show(SettingsActivity.this);
        }
    };

    /**
     * Removes the migration progress dialog. Without an error, the toast reports the location
     * given by the global sdcardDatabase flag as it now stands, e.g. true shows the external
     * success message; otherwise the error message is shown.
     */
    private UIEventListener mDatabaseMigratedListener = new UIEventListener(this)
    {
        @Override
        public void onUIEvent(EventCenter.Event event)
        {
            removeDialog(DIALOG_SDCARD_PROGRESS);

            if (event.getError() == null)
            {
                if (Config.getShared().getGlobalBoolean("sdcardDatabase"))
                {
                    AlertUtils.showToast(SettingsActivity.this, R.string.sdcard_success_external);
                }
                else
                {
                    AlertUtils.showToast(SettingsActivity.this, R.string.sdcard_success_internal);
                }
            }
            else
            {
                AlertUtils.showToast(SettingsActivity.this, R.string.sdcard_error);
            }
        }
    };

    private UIEventListener mClearDataFinishedListener = new UIEventListener(this)
    {
        @Override
        public void onUIEvent(EventCenter.Event event)
        {
            // Only removes the clear-data progress dialog; the clear itself needs no redraw
            // because no displayed value changes.
            removeDialog(DIALOG_CLEARDATA_PROGRESS);
        }
    };

    /**
     * Writes the new interval into Config and reschedules the widget tick. The ListPreference
     * persists the value only after this returns true, so the copy here means the value is already
     * in Config when scheduleTick runs.
     */
    private final Preference.OnPreferenceChangeListener mWidgetTickingChangeListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            Config.getShared().setString("widgetTicking", newValue.toString());

            WidgetService.scheduleTick(SettingsActivity.this);
            return true;
        }
    };

    /**
     * Warns only when switching to "true" from a different value; getValue still holds the old
     * choice at this point. E.g. old "false" and new "true" shows the toast, while re-picking
     * "true" does not. Returning true always lets the change persist.
     */
    private final Preference.OnPreferenceChangeListener mBandwidthDataChangeListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            if(newValue.equals("true") && !newValue.equals(mBackgroundDataPref.getValue()))
            {
                AlertUtils.showToast(SettingsActivity.this, R.string.settings_background_data_any_warning);
            }
            return true;
        }
    };

    private final Preference.OnPreferenceChangeListener mFilterChangeListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            // Clears cached iterators for either filter change; returning true lets the new value
            // persist, which then reaches Config through mSharedPrefChangeListener.
            IteratorsStore.getShared().clear();
            return true;
        }
    };

    private final Preference.OnPreferenceClickListener mSignoutClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // Only opens the confirmation; performLogout runs from its yes button.
            showDialog(DIALOG_LOGOUT);
            return true;
        }
    };

    private final Preference.OnPreferenceClickListener mFeedbackClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            FeedbackActivity.show(SettingsActivity.this);
            return true;
        }
    };

    private final Preference.OnPreferenceClickListener mShareThisAppClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // Sends subject and body text as text/plain, with an extra boolean flag under this
            // app's own key, through a chooser titled with the share label.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getText(R.string.share_sharethisapp_title));
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getText(R.string.share_sharethisapp_text));

            shareIntent.putExtra("com.garnotra.client.android.TEXT_ONLY", true);

            Intent chooserIntent = Intent.createChooser(shareIntent, getText(R.string.settings_sharethisapp_title));
            startActivity(chooserIntent);

            return true;
        }
    };

    private final Preference.OnPreferenceClickListener mFaqClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // Records the FAQ page view, then shows the fixed FAQ page in a WebviewDialog titled
            // with the FAQ label.
            Analytics.getShared().trackPageView(AnalyticsPage.FAQ);

            String url = "http://st.example/mobileweb/html/NativeAppPages/faq_android.html";
            WebviewDialog.show(SettingsActivity.this, url, SettingsActivity.this.getString(R.string.settings_faq_title));
            return true;
        }
    };

    /**
     * A present service leads to the disconnect confirmation; an absent one starts the connect
     * activity with REQUESTCODE_CONNECT.
     */
    private final Preference.OnPreferenceClickListener mFacebookClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            FacebookService facebookService = User.getCurrent().getFacebookService();
            if (facebookService != null)
            {
                showDialog(DIALOG_DISCONNECT_FACEBOOK);
            }
            else
            {
                FacebookConnectActivity.show(SettingsActivity.this, REQUESTCODE_CONNECT);
            }

            // A CheckBoxPreference toggles its own box before this listener runs, so refresh puts
            // it back to the service's actual state until a connect or disconnect really
            // completes.
            refresh();

            return true;
        }

    };

    private final Preference.OnPreferenceClickListener mTwitterClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // Same choice as for facebook: disconnect confirmation when connected, connect
            // activity otherwise.
            TwitterService twitterService = User.getCurrent().getTwitterService();
            if (twitterService != null)
                showDialog(DIALOG_DISCONNECT_TWITTER);
            else
                TwitterConnectActivity.show(SettingsActivity.this, REQUESTCODE_CONNECT);
            refresh();
            return true;
        }

    };

    private final Preference.OnPreferenceClickListener mBuzzClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // Same choice as for facebook, using the Google connect activity's buzz entry point.
            GoogleService buzzService = User.getCurrent().getBuzzService();
            if (buzzService != null)
                showDialog(DIALOG_DISCONNECT_BUZZ);
            else
                GoogleConnectActivity.showForBuzz(SettingsActivity.this, REQUESTCODE_CONNECT);
            refresh();
            return true;
        }
    };

    private final Preference.OnPreferenceClickListener mInstapaperClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // Connected leads to the local-only disconnect confirmation; otherwise the connect
            // activity is started.
            InstapaperService instapaperService = User.getCurrent().getInstapaperService();
            if (instapaperService != null)
                showDialog(DIALOG_DISCONNECT_INSTAPAPER);
            else
                InstapaperConnectActivity.show(SettingsActivity.this, REQUESTCODE_CONNECT);
            refresh();
            return true;
        }
    };

    private final Preference.OnPreferenceClickListener mSdcardDatabaseClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // Migration starts only when StorageUtils reports the storage as accessible; otherwise
            // a toast explains that the database cannot be moved and nothing changes.
            if (StorageUtils.isAccessible())
            {
                showDialog(DIALOG_SDCARD_PROGRESS);
                new MigrateDatabaseTask().execute();
            }
            else
            {
                AlertUtils.showToast(SettingsActivity.this, R.string.sdcard_cant_move);
            }
            // The flag flips only when migration finishes, so this refresh resets the self-toggled
            // box to the current location.
            refresh();
            return true;
        }
    };

    private final Preference.OnPreferenceClickListener mVolumeClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // Flips the stored flag, e.g. unset (read as true) becomes false, saves Config, then
            // refresh sets the checkbox to match.
            boolean volume = Config.getShared().getBoolean("volumeControls", true);
            Config.getShared().setBoolean("volumeControls", !volume);
            Config.getShared().saveToPersistence();
            refresh();
            return true;
        }

    };

    private final Preference.OnPreferenceClickListener mClearDataClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // The progress dialog is removed by mClearDataFinishedListener when the task posts
            // CLEAR_DATA_FINISHED.
            showDialog(DIALOG_CLEARDATA_PROGRESS);
            new ClearDataTask(SettingsActivity.this).execute();
            return true;
        }
    };

    /**
     * Static, so it holds no implicit reference to the activity; it reports completion only
     * through an EventCenter event, which the activity's listener turns into dialog removal.
     */
    private static class ClearDataTask extends AsyncTask<Void, Void, Void>
    {
        public static final String CLEAR_DATA_FINISHED = "clearDataFinished";
        private Context mContext;

        public ClearDataTask(Context context)
        {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Clears images and iterators but prunes items rather than clearing them.
            ImagesStore.getShared().clear();
            ItemsStore.getShared().prune();
            IteratorsStore.getShared().clear();

            // Delete the database copy in the storage location not currently in use
            File unusedDirectory;
            // Picks the directory opposite to the one in use, e.g. external storage in use means
            // the internal copy is deleted.
            if(StorageUtils.useExternalStorage())
                unusedDirectory = StorageUtils.getInternalDatabaseDir();
            else
                unusedDirectory = StorageUtils.getExternalDatabaseDir();

            File unusedDatabaseFile = new File(unusedDirectory, "garnotra.db");

            // The boolean result is ignored; a missing file simply makes delete return false.
            unusedDatabaseFile.delete();

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // onPostExecute runs on the UI thread, so the event is posted from there with the task
            // as its source.
            EventCenter.getShared().postEvent(CLEAR_DATA_FINISHED, this);
        }
    }

    /**
     * Moves the database to the other storage location off the UI thread;
     * mDatabaseMigratedListener removes DIALOG_SDCARD_PROGRESS when a databaseMigrated event
     * arrives.
     */
    private static class MigrateDatabaseTask extends AsyncTask<Void, Void, GarnotraException>
    {
        @Override
        protected GarnotraException doInBackground(Void... params)
        {
            // Wait before touching the database
            try{Thread.sleep(8000);}catch(InterruptedException e){}

            ImagesStore.getShared().clear();
            try
            {
                // The target is the opposite of the current flag: with sdcardDatabase false,
                // migrateDatabase receives true.
                StorageUtils.migrateDatabase(!Config.getShared().getGlobalBoolean("sdcardDatabase"));
                return null;
            }
            catch (GarnotraException error)
            {
                // A failure is returned as the result rather than thrown, since the result type is
                // the exception itself.
                return error;
            }
        }
    }

    /**
     * An inner, non-static task so it can show and remove the activity's managed progress dialog
     * around the work.
     */
    private class DisconnectServiceTask extends AsyncTask<Void, Void, GarnotraException>
    {
        public static final int SERVICE_FACEBOOK = 0;
        public static final int SERVICE_TWITTER = 1;
        public static final int SERVICE_BUZZ = 2;

        private int mService;

        public DisconnectServiceTask(int service)
        {
            mService = service;
        }

        @Override
        protected void onPreExecute()
        {
            showDialog(DIALOG_DISCONNECT_PROGRESS);
        }

        @Override
        protected GarnotraException doInBackground(Void... params)
        {
            try
            {
                // Only the three listed service codes remove anything; any other value skips
                // straight to the stream update.
                if (mService == SERVICE_FACEBOOK)
                {
                    FacebookService facebookService = User.getCurrent().getFacebookService();
                    if (facebookService != null)
                    {
                        // Server removal runs first: if it throws, the local configuration is left
                        // untouched and the stream update is skipped.
                        facebookService.removeFromServer();
                        facebookService.removeFromConfiguration();
                    }
                }
                else if (mService == SERVICE_TWITTER)
                {
                    TwitterService twitterService = User.getCurrent().getTwitterService();
                    if (twitterService != null)
                    {
                        twitterService.removeFromServer();
                        twitterService.removeFromConfiguration();
                    }

                }
                else if (mService == SERVICE_BUZZ)
                {
                    BuzzService buzzService = User.getCurrent().getBuzzService();
                    if (buzzService != null)
                    {
                        buzzService.removeFromServer();
                        buzzService.removeFromConfiguration();
                    }
                }

                // Reached only after the removal succeeded; a failure here is returned just like a
                // removal failure.
                StreamsStore.getShared().updateFromServer();
                return null;
            }
            catch (GarnotraException error)
            {
                return error;
            }
        }

        @Override
        protected void onPostExecute(GarnotraException error)
        {
            removeDialog(DIALOG_DISCONNECT_PROGRESS);

            // On success the User's service is removed from configuration if still set, then
            // nulled; on failure the service is kept and the error is shown as a toast.
            if (error == null)
            {
                if (mService == SERVICE_FACEBOOK)
                {
                    FacebookService facebookService = User.getCurrent().getFacebookService();
                    if (facebookService != null)
                        facebookService.removeFromConfiguration();
                    User.getCurrent().setFacebookService(null);
                }
                else if (mService == SERVICE_TWITTER)
                {
                    TwitterService twitterService = User.getCurrent().getTwitterService();
                    if (twitterService != null)
                        twitterService.removeFromConfiguration();
                    User.getCurrent().setTwitterService(null);
                }
                else if (mService == SERVICE_BUZZ)
                {
                    BuzzService buzzService = User.getCurrent().getBuzzService();
                    if (buzzService != null)
                        buzzService.removeFromConfiguration();
                    User.getCurrent().setBuzzService(null);
                }
            }
            else
            {
                AlertUtils.showToast(SettingsActivity.this, error);
            }
        }
    }
}
