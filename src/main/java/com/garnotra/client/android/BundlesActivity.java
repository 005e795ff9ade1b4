/*
 * Lists the bundles from the shared BundlesStore and lets the user check several unsubscribed
 * ones, then add them all at once. One HashSet of checked bundles is shared by reference with
 * BundlesAdapter, for drawing checkboxes, and with AddBundlesTask, for the work. Store update
 * events, listened to between onStart and onStop, trigger refresh(), which reloads the list, the
 * loading and error view state, the title bar spinner and the add button. AddBundlesTask adds each
 * bundle, refreshes streams and reloads items, then goes home on success or shows a toast on
 * error.
 */
package com.garnotra.client.android;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.android.utils.FixedProgressDialog;
import com.garnotra.client.android.utils.UIEventListener;
import com.garnotra.client.android.views.TitleBar;
import com.garnotra.client.android.views.ViewStateSwitcher;
import com.garnotra.client.core.bundles.Bundle;
import com.garnotra.client.core.bundles.BundlesStore;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.util.GarnotraException;

import java.util.Collection;
import java.util.HashSet;

public class BundlesActivity extends ListActivity {

    private static final String LOGTAG = BundlesActivity.class.getSimpleName();

    private BundlesAdapter mAdapter;

    private ViewStateSwitcher mStateSwitcher;

    private TitleBar mTitleBar;

    /**
     * Becomes true when an update event carries an error; mState reports it through isError.
     */
    private boolean mError;

    /**
     * Mutated here on clicks and read by the adapter and the add task without copying, so all
     * three see the same selection.
     */
    private HashSet<Bundle> mCheckedBundles;

    /**
     * Kept so onDestroy can close the task's dialog and drop its activity reference.
     */
    private AddBundlesTask mAddTask;

    /**
     * Handles both the started and the finished update events, so the loading display follows the
     * store in both directions.
     */
    private UIEventListener mBundlesUpdateListener = new UIEventListener(this) {
        @Override
        public void onUIEvent(EventCenter.Event event) {
            if (event.getError() != null) {
                mError = true;
            }
            refresh();
        }
    };

    // A custom ViewState implementation that adapts ViewState to BundlesStore
    // state.
    private ViewStateSwitcher.ViewState mState = new ViewStateSwitcher.BaseViewState() {
        @Override
        public boolean isLoading() {
            return BundlesStore.getShared().isLoading();
        }

        @Override
        public ViewStateSwitcher.StateDisplay getLoadingDisplay() {
            return ViewStateSwitcher.StateDisplay.ALWAYS;
        }

        @Override
        public ViewStateSwitcher.StateDisplay getErrorDisplay() {
            return ViewStateSwitcher.StateDisplay.ALWAYS;
        }

        @Override
        public boolean isError() {
            return mError;
        }

        @Override
        public CharSequence getErrorText() {
            return BundlesActivity.this.getString(R.string.bundles_load_error);
        }
    };

    public static void show(Context context) {
        Intent intent = new Intent(context, BundlesActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts a background load when the store is not valid; its events arrive once onStart has
        // registered the listener.
        if (!BundlesStore.getShared().isValid()) {
            BundlesStore.getShared().updateFromServerAsync();
        }

        mCheckedBundles = new HashSet<Bundle>();
        // The adapter receives the same set instance, so its checkboxes reflect later changes
        // after reload().
        mAdapter = new BundlesAdapter(this, mCheckedBundles);

        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_bundles, null);
        setContentView(contentView);
        ListView listView = getListView();
        listView.setAdapter(mAdapter);
        // The switcher swaps the container between the list and the loading or error views
        // according to mState.
        mStateSwitcher = new ViewStateSwitcher(findViewById(R.id.container), mState, contentView);
        mTitleBar = new TitleBar(findViewById(R.id.titlebar));
        mTitleBar.setTitle(R.string.bundles_activity);
        listView.setItemsCanFocus(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAddTask != null) {
            mAddTask.cleanup();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getShared().trackPageView(AnalyticsPage.BUNDLES);
        // The same listener instance is registered for both events; onStop removes it from all of
        // them with one call.
        EventCenter.getShared().addListener("bundlesUpdateStarted",
                mBundlesUpdateListener);
        EventCenter.getShared().addListener("bundlesUpdateFinished",
                mBundlesUpdateListener);
        refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventCenter.getShared().removeListener(mBundlesUpdateListener);
    }

    /**
     * Reloading the adapter re-sorts the bundles from the store, and the button update reads the
     * current size of mCheckedBundles.
     */
    private void refresh() {
        mAdapter.reload();
        mStateSwitcher.refresh();
        mTitleBar.setProgressVisibility(BundlesStore.getShared().isLoading());
        updateAddButton();
    }

    /**
     * Picks the label by selection size; for example, 3 checked bundles enables the button and
     * formats the plural string with "3".
     */
    private void updateAddButton() {
        int count = mCheckedBundles.size();
        Button addButton = (Button) findViewById(R.id.addButton);
        if (count == 0) {
            addButton.setEnabled(false);
            addButton.setText(R.string.bundles_add_button_zero);
        } else if (count == 1) {
            addButton.setEnabled(true);
            addButton.setText(R.string.bundles_add_button_one);
        } else {
            addButton.setEnabled(true);
            addButton.setText(getString(R.string.bundles_add_button_many, String.valueOf(count)));
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        Bundle bundle = (Bundle) mAdapter.getItem(position);
        // Toggles the selection; subscribed bundles can be unchecked but never newly checked.
        if (mCheckedBundles.contains(bundle)) {
            mCheckedBundles.remove(bundle);
        } else if (!bundle.isSubscribed()) {
            mCheckedBundles.add(bundle);
        }
        refresh();

        // The refresh reloads the list, so for items near the bottom the
        // clicked position is selected again after a short delay to keep it
        // in view.

        if (position >= mAdapter.getCount() - 2) {
            getListView().postDelayed(new Runnable() {

                @Override
                public void run() {
                    getListView().setSelection(position);
                }
            }, 10);
        }
    }

    public void onAddPressed(View view) {
        addBundles();
    }

    public void onHomeClick(View view) {
        HomeActivity.show(this);
    }

    private void addBundles() {
        // The live set is passed, not a copy, so the task iterates the same collection the list
        // edits.
        mAddTask = new AddBundlesTask(this, mCheckedBundles);
        mAddTask.execute();
    }

    private static class AddBundlesTask extends AsyncTask<Void, String, GarnotraException> {

        /**
         * A strong reference, cleared by cleanup() so a destroyed activity is no longer used.
         */
        private BundlesActivity mActivity;

        private ProgressDialog mProgressDialog;

        private Collection<Bundle> mBundles;

        public AddBundlesTask(BundlesActivity activity, Collection<Bundle> bundles) {
            mActivity = activity;
            mBundles = bundles;
            mProgressDialog = new FixedProgressDialog(mActivity);
            mProgressDialog.setCancelable(false);
        }

        /**
         * Called from onDestroy and from onPostExecute; the null checks make a second call do
         * nothing.
         */
        public void cleanup() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mActivity = null;
        }

        @Override
        protected void onPreExecute() {
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
        }

        @Override
        protected GarnotraException doInBackground(Void... params) {
            // The loop stops at the first failing addBundle; bundles added before it stay added,
            // and somethingAdded still triggers the refresh.
            GarnotraException error = null;
            boolean somethingAdded = false;
            try {
                BundlesStore bundlesStore = BundlesStore.getShared();
                for (Bundle bundle : mBundles) {
                    publishProgress(bundle.getTitle());
                    bundlesStore.addBundle(bundle.getId());
                    somethingAdded = true;
                }
            } catch (GarnotraException e) {
                error = e;
            }

            if (somethingAdded) {
                try {
                    StreamsStore.getShared().updateFromServer();
                    AndroidUtils.loadAllItems(true);
                } catch (GarnotraException e) {
                    // A refresh failure replaces any earlier add error, so only the last error is
                    // reported.
                    error = e;
                }
            }

            return error;
        }

        @Override
        public void onProgressUpdate(String... values) {
            if (mProgressDialog != null) {
                // values[0] is the title of the bundle about to be added, published at the top of
                // the loop.
                mProgressDialog.setMessage(mActivity.getString(R.string.bundles_add_task_message,
                        values[0]));
            }
        }

        @Override
        protected void onPostExecute(GarnotraException error) {
            // The activity is null here if onDestroy already ran cleanup, and then no toast or
            // navigation happens.
            if (mActivity != null) {

                if (error != null) {
                    AlertUtils.showToast(mActivity, error);
                } else {
                    HomeActivity.show(mActivity);
                    mActivity.finish();
                }
            }
            cleanup();
        }
    }
}
