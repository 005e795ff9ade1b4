/*
 * Lets the user import feed subscriptions from a reader service into the app's streams. The button
 * either starts a connect flow, when no ReaderService exists yet, or runs ImportTask. The connect
 * flow returns tokens in onActivityResult, which builds the service and starts the import
 * directly. ImportTask fetches the subscriptions as OPML, sends them to CoreApi, refreshes
 * StreamsStore and loads all items, naming each stage in a blocking progress dialog. mSuccess is
 * set only by a successful run, and it turns the next button press into a return home.
 */
package com.garnotra.client.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.android.utils.FixedProgressDialog;
import com.garnotra.client.android.views.TitleBar;
import com.garnotra.client.core.api.CoreApi;
import com.garnotra.client.core.services.google.ReaderService;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.util.GarnotraException;

public class ImportActivity extends Activity {

    /**
     * Request code passed to the connect activity and matched in onActivityResult; any other
     * request code is ignored there.
     */
    private static final int  REQUEST_CODE_CONNECT = 0;

    /**
     * Stays null until a connect flow returns both tokens, then is kept for the activity's
     * lifetime, so a retry after a failed import reuses it without connecting again.
     */
    private ReaderService     mReaderService;
    private boolean           mSuccess;
    private TextView          mDescription;
    private Button            mButton;

    /**
     * Starts this activity with a plain intent and no extras, so each fresh instance begins
     * unconnected with mSuccess false.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, ImportActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.activity_import, null);
        setContentView(contentView);

        mDescription = (TextView) findViewById(R.id.desc);
        mButton = (Button) findViewById(R.id.button);

        TitleBar.setActivityTitle(contentView, R.string.import_activity);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getShared().trackPageView(AnalyticsPage.IMPORT);
    }

    public void onHomeClick(View view) {
        HomeActivity.show(this);
        finish();
    }

    /**
     * One button starts, retries and finishes the import; ImportTask.onPostExecute changes its
     * label, and mSuccess picks the branch.
     */
    public void onButtonClicked(View view) {
        // Done, close activity
        if(mSuccess) {
            HomeActivity.show(this);
            finish();
        }

        // Start import
        else {
            // Without a service the press runs no import itself; the import starts from
            // onActivityResult once the connect activity returns tokens.
            if(mReaderService == null) {
                GoogleConnectActivity.showForReaderOnlyConnect(this, REQUEST_CODE_CONNECT);
            } else {
                // Disabling the button stops a second press from launching a parallel import;
                // onPostExecute enables it again.
                mButton.setEnabled(false);
                new ImportTask().execute();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_CONNECT:
                if(resultCode == Activity.RESULT_OK) {
                    String accessToken = data.getStringExtra("accessToken");
                    String tokenSecret = data.getStringExtra("tokenSecret");

                    // Both tokens must be non-empty. Otherwise, or on a cancelled result, nothing
                    // happens and mReaderService stays null, so the next press opens the connect
                    // flow again.
                    if(!TextUtils.isEmpty(accessToken) &&
                       !TextUtils.isEmpty(tokenSecret)) {

                        mReaderService = new ReaderService(accessToken, tokenSecret);
                        new ImportTask().execute();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * The result is null on success or the first GarnotraException thrown. The progress strings
     * replace the dialog message step by step.
     */
    private class ImportTask extends AsyncTask<Void, String, GarnotraException> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread; it is not
         * cancelable, so it stays up while the background steps run.
         */
        private ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            mDialog = new FixedProgressDialog(ImportActivity.this);
            mDialog.setMessage(getString(R.string.import_progress_downloading));
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected GarnotraException doInBackground(Void... params) {
            // Each step runs only if the previous one did not throw; the first GarnotraException
            // ends the chain and goes back to onPostExecute for reporting on the UI thread.
            try {
                // get OPML
                String opml = mReaderService.getUserSubscriptions().asOpml();

                // import
                publishProgress(getString(R.string.import_progress_importing));
                CoreApi.getShared().streamsImportOpml(opml);

                // update
                publishProgress(getString(R.string.import_progress_updating));
                StreamsStore.getShared().updateFromServer();
            } catch(GarnotraException exc) {
                // Returning here, instead of rethrowing, skips the item load below, so that load
                // runs only after all three steps succeeded.
                return exc;
            }

            // load all items
            AndroidUtils.loadAllItems(true);

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Each publishProgress call passes exactly one string, so values[0] is the stage
            // message to show.
            mDialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(GarnotraException error) {
            mButton.setEnabled(true);
            mDialog.dismiss();

            // On failure mSuccess stays false, so the relabelled button retries the whole import
            // with the same service.
            if(error == null) {
                mDescription.setText(R.string.import_finished);
                mButton.setText(R.string.import_button_done);
                mSuccess = true;
            } else {
                mButton.setText(R.string.import_button_tryagain);
                AlertUtils.showError(ImportActivity.this, error);
            }
        }
    }
}
