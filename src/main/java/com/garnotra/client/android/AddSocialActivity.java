/*
 * Lets the user add a Twitter, Facebook or Buzz stream, using service indexes 0, 1 and 2. A click
 * does nothing but show a toast if the local store already has that service's stream. If the user
 * has the service connected, it shows a non-cancelable progress dialog and runs AddStreamTask;
 * otherwise it opens the connect screen for that service. The task does not reference the
 * activity: it posts a "socialStreamAdded" event through EventCenter. The listener registered in
 * onCreate and removed in onDestroy then closes the dialog and either shows the error or goes
 * home. A RESULT_OK from a connect screen also goes home.
 */
package com.garnotra.client.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.android.utils.FixedProgressDialog;
import com.garnotra.client.android.utils.UIEventListener;
import com.garnotra.client.android.views.TitleBar;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.api.CoreApi;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.client.core.services.facebook.FacebookService;
import com.garnotra.client.core.services.google.GoogleService;
import com.garnotra.client.core.services.twitter.TwitterService;
import com.garnotra.client.core.streams.Stream;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;

public class AddSocialActivity extends MenuActivity {

    /**
     * These positions follow the order of the arrays passed to buildItems in setup; the add
     * methods use the same numbers, as literals, for the service index.
     */
    private static final int MENUITEM_TWITTER = 0;

    private static final int MENUITEM_FACEBOOK = 1;

    private static final int MENUITEM_BUZZ = 2;

    private static final int REQUESTCODE_CONNECT = 0;

    /**
     * Event name shared by the task that posts it and the listener registration; both must use the
     * same string for the result to arrive.
     */
    private static final String SOCIAL_STREAM_ADDED = "socialStreamAdded";

    private static final int DIALOG_ADDSTREAM_PROGRESS = 0;

    /**
     * Error dialog kept so onPause can dismiss it.
     */
    private Dialog mAlert;

    /**
     * Runs on each "socialStreamAdded" event; a null error means the stream was added or already
     * existed on the server, and the activity then hands over to the home screen.
     */
    private UIEventListener mStreamAddedListener = new UIEventListener(this) {
        @Override
        public void onUIEvent(EventCenter.Event event) {
            removeDialog(DIALOG_ADDSTREAM_PROGRESS);
            GarnotraException error = event.getError();
            if (error != null) {
                mAlert = AlertUtils.showError(AddSocialActivity.this, error);
            } else {
                AlertUtils.showToast(AddSocialActivity.this, R.string.addsocial_success);
                HomeActivity.show(AddSocialActivity.this);
                finish();
            }
        }
    };

    public static void show(Context context) {
        context.startActivity(new Intent(context, AddSocialActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole lifetime of the activity and paired with the removal in
        // onDestroy.
        EventCenter.getShared().addListener(SOCIAL_STREAM_ADDED, mStreamAddedListener);
    }

    @Override
    protected void setup() {
        TitleBar.from(this).setTitle(R.string.addsocial_activity);
        buildItems(new int[] { R.array.add_twitter_item, R.array.add_facebook_item,
                R.array.add_buzz_item });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getShared().trackPageView(AnalyticsPage.ADDSOCIAL);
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
    protected void onDestroy() {
        super.onDestroy();
        EventCenter.getShared().removeListener(mStreamAddedListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK, from whichever connect screen, goes straight home; no stream is added
        // here, and the request code is not checked.
        if (resultCode == RESULT_OK) {
            HomeActivity.show(this);
            finish();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (position) {
        case MENUITEM_TWITTER:
            addTwitter();
            break;
        case MENUITEM_FACEBOOK:
            addFacebook();
            break;
        case MENUITEM_BUZZ:
            addBuzz();
            break;
        default:
            super.onListItemClick(l, v, position, id);
            break;
        }
    }

    /**
     * All three methods (twitter, facebook and buzz) work a similar way.
     * If stream already exists in local storage, no action is taken
     * Otherwise if the service is connected - 'addStream' API call is made
     * If there is no connection - service connection activity for corresponding service is launched.
     */
    
    /**
     * Adds the Twitter stream unless it is already present,
     * or shows the Twitter connect screen if no account is connected
     */
    private void addTwitter() {
        // Index 0 is Twitter, the same value passed to AddStreamTask below.
        Stream stream = StreamsStore.getShared().getServiceStream(0);
        if (stream != null) {
            AlertUtils.showToast(this, R.string.error_already_subscribed);
        } else {
            TwitterService twitterService = User.getCurrent().getTwitterService();
            if (twitterService != null) {
                // The dialog is shown before the task starts and removed only by
                // mStreamAddedListener when the event arrives.
                showDialog(DIALOG_ADDSTREAM_PROGRESS);
                new AddStreamTask().execute(0);
            } else {
                TwitterConnectActivity.show(this, REQUESTCODE_CONNECT);
            }
        }
    }

    /**
     * Adds the Facebook stream unless it is already present,
     * or shows the Facebook connect screen if no account is connected
     */
    private void addFacebook() {
        // Index 1 is Facebook, matching the value given to AddStreamTask.
        Stream stream = StreamsStore.getShared().getServiceStream(1);
        if (stream != null) {
            AlertUtils.showToast(this, R.string.error_already_subscribed);
        } else {
            FacebookService facebookService = User.getCurrent().getFacebookService();
            if (facebookService != null) {
                showDialog(DIALOG_ADDSTREAM_PROGRESS);
                new AddStreamTask().execute(1);
            } else {
                FacebookConnectActivity.show(this, REQUESTCODE_CONNECT);
            }
        }
    }

    /**
     * Adds the Buzz stream unless it is already present,
     * or shows the Google connect screen if no account is connected
     */
    private void addBuzz() {
        // Index 2 is Buzz, whose account comes from the Google service on the user.
        Stream stream = StreamsStore.getShared().getServiceStream(2);
        if (stream != null) {
            AlertUtils.showToast(this, R.string.error_already_subscribed);
        } else {
            GoogleService buzzService = User.getCurrent().getBuzzService();
            if (buzzService != null) {
                showDialog(DIALOG_ADDSTREAM_PROGRESS);
                new AddStreamTask().execute(2);
            } else {
                GoogleConnectActivity.showForBuzz(this, REQUESTCODE_CONNECT);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ADDSTREAM_PROGRESS:
            ProgressDialog progressDialog = new FixedProgressDialog(this);
            progressDialog.setMessage(getString(R.string.addsocial_progress));
            // Not cancelable, so the screen stays blocked until the task's event removes the
            // dialog.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Static and without an activity field; its only output is the EventCenter event posted in
     * onPostExecute.
     */
    private static class AddStreamTask extends AsyncTask<Integer, Void, GarnotraException> {

        @Override
        protected GarnotraException doInBackground(Integer... params) {
            int service = params[0];
            try {
                // The server call returns the new stream or null; when non-null, its id and the
                // current time are saved under the two Config keys below.
                Stream stream = CoreApi.getShared().streamsAddService(service);
                if (stream != null) {
                    Config.getShared().setLong("lastStreamAddedId", stream.getId());
                    Config.getShared().setLong("lastStreamAddedTime",
                            System.currentTimeMillis());
                }
                
                // Refreshes the local streams store so the next getServiceStream check sees the
                // new stream.
                StreamsStore.getShared().updateFromServer();
            } catch (GarnotraException e) {
                // Error 112: the stream already exists on the server
                if (e.getErrorCode() == GarnotraException.ALREADY_SUBSCRIBED) {
                    try {
                        StreamsStore.getShared().updateFromServer();
                    } catch (GarnotraException e2) {
                        return e2;
                    }
                } else {
                    return e;
                }
            }
            
            //In any case, we need to load the newly added stream.
            AndroidUtils.loadAllItems(true);
            return null;
        }

        @Override
        protected void onPostExecute(GarnotraException error) {
            // The task itself is the event source; the error is null on success.
            EventCenter.getShared().postEvent(SOCIAL_STREAM_ADDED, this, error);
        }
    }
}
