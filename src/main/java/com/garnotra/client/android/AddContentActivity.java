/*
 * Offers a menu of ways to add content, and handles the website item itself while every other
 * position goes to MenuActivity. Picking the website item opens EntryDialog with one empty box and
 * a hint. A non-cancelled result with text starts AddWebsiteTask, which shows a progress dialog,
 * adds the URL as a feed in the background, reloads items, then removes the dialog and shows a
 * toast or an error. Opening the screen through show() also starts a background bundles refresh
 * when the shared BundlesStore is not valid.
 */
package com.garnotra.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.android.utils.FixedProgressDialog;
import com.garnotra.client.android.views.TitleBar;
import com.garnotra.client.core.bundles.BundlesStore;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.util.GarnotraException;

import java.lang.ref.WeakReference;

public class AddContentActivity extends MenuActivity {

    /**
     * List position of the website entry; it is the fourth array passed to buildItems in setup,
     * hence index 3.
     */
    private static final int MENUITEM_WEBSITE = 3;

    private static final int REQUESTCODE_ADD_WEBSITE = 0;

    private static final int DIALOG_ADD_WEBSITE = 0;

    private Dialog mAlert;

    /**
     * The bundles refresh runs asynchronously and only when BundlesStore reports it is not valid,
     * so opening this screen does not wait on the network.
     */
    public static void show(Context context) {
        context.startActivity(new Intent(context, AddContentActivity.class));
        if (!BundlesStore.getShared().isValid()) {
            BundlesStore.getShared().updateFromServerAsync();
        }
    }

    @Override
    protected void setup() {
        TitleBar.from(this).setTitle(R.string.menu_add_content);
        buildItems(new int[] { R.array.topics_item, R.array.social_item, R.array.import_item,
                R.array.website_item });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getShared().trackPageView(AnalyticsPage.ADDCONTENT);
    }

    @Override
    protected void onPause() {
        super.onPause();

        //To avoid possible activity leak.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (position == MENUITEM_WEBSITE) {
            Analytics.getShared().trackPageView(AnalyticsPage.ADDWEBSITE);
            Intent intent = new Intent(this, EntryDialog.class);
            intent.putExtra(EntryDialog.EXTRA_TITLE, getString(R.string.addwebsite_title));
            // A one-element array of null makes EntryDialog show exactly one box: its count is
            // min(max(1, 1), 3) = 1.
            intent.putExtra(EntryDialog.EXTRA_ENTRIES, new String[1]);
            intent.putExtra(EntryDialog.EXTRA_HINT, new String[] { getString(R.string.addwebsite_hint) });
            startActivityForResult(intent, REQUESTCODE_ADD_WEBSITE);
        } else {
            super.onListItemClick(l, v, position, id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUESTCODE_ADD_WEBSITE
                && resultCode != RESULT_CANCELED) {
            // EntryDialog returns an array sized to its box count, one here, so index 0 holds the
            // typed URL; a blank entry starts no task.
            String[] url = data.getStringArrayExtra(EntryDialog.EXTRA_ENTRIES);
            if (!TextUtils.isEmpty(url[0])) {
                new AddWebsiteTask(this).execute(url[0]);
            }
        }
        
        // The base class is called for every result, so request codes other than the website one
        // still reach MenuActivity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ADD_WEBSITE:
            ProgressDialog progressDialog = new FixedProgressDialog(this);
            progressDialog.setMessage(getString(R.string.addwebsite_progress));
            progressDialog.setIndeterminate(true);
            // Cancelling only closes the dialog; the running task is not stopped and still reports
            // its result in onPostExecute.
            progressDialog.setCancelable(true);
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private static class AddWebsiteTask extends AsyncTask<String, Void, GarnotraException> {

        /**
         * Held weakly so the background work does not keep a finished activity in memory; every UI
         * callback checks for null and skips UI work when the activity is gone.
         */
        private final WeakReference<Activity> mActivity;

        public AddWebsiteTask(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        protected void onPreExecute() {
            Activity act = mActivity.get();
            if (act != null) {
                act.showDialog(DIALOG_ADD_WEBSITE);
            }
        }

        @Override
        protected GarnotraException doInBackground(String... params) {
            try {
                // A failure from addFeed is returned as the task result instead of thrown, and in
                // that case the items reload below is skipped.
                StreamsStore.getShared().addFeed(params[0]);
            } catch (GarnotraException e) {
                return e;
            }
            
            //Load the newly added stream.
            AndroidUtils.loadAllItems(true);
            return null;
        }

        @Override
        protected void onPostExecute(GarnotraException error) {
            Activity act = mActivity.get();
            if (act != null) {
                // removeDialog discards the dialog instead of just hiding it, so the next add
                // builds a fresh one in onCreateDialog.
                act.removeDialog(DIALOG_ADD_WEBSITE);
                if (error == null) {
                    AlertUtils.showToast(act, R.string.addwebsite_success);
                } else {
                    AlertUtils.showError(act, error);
                }
            }
        }
    }
}
