/*
 * Collects an Instapaper username and password, checks them in the background and, if they
 * authenticate, attaches the service to the current user and persists it. onGoPressed hides the
 * form behind a progress view and starts FinalizeConnectTask. The task returns null or the
 * GarnotraException it caught, and onPostExecute either finishes with RESULT_OK or restores the
 * form with an error. Cancel finishes with RESULT_CANCELED, so a caller that used show learns the
 * outcome under its request code.
 */
package com.garnotra.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.services.instapaper.InstapaperService;
import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;

/**
 * Activity allowing the user to connect their Instapaper account.
 */
public class InstapaperConnectActivity extends Activity {

    /**
     * Tag for the failure log written in onPostExecute.
     */
    private static final String LOGTAG = InstapaperConnectActivity.class.getSimpleName();

    private View mProgressView;
    private View mFormView;
    private EditText mUsername;
    private EditText mPassword;

    /**
     * Started for a result, so the caller's onActivityResult receives RESULT_OK or RESULT_CANCELED
     * under requestCode.
     */
    public static void show(Activity fromActivity, int requestCode) {

        Intent intent = new Intent(fromActivity, InstapaperConnectActivity.class);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_instapaperconnect);

        mProgressView = findViewById(R.id.progress);
        mFormView = findViewById(R.id.form);
        mUsername = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);
    }

    @Override
    protected void onStart() {

        super.onStart();

        Analytics.getShared().trackPageView(AnalyticsPage.INSTAPAPERCONNECT);
    }

    public void onGoPressed(View view) {

        // INVISIBLE keeps the form's space in the layout while the progress view covers the wait;
        // the two are swapped back on failure.
        mFormView.setVisibility(View.INVISIBLE);
        mProgressView.setVisibility(View.VISIBLE);

        // Argument order is the contract with doInBackground: index 0 is the username and index 1
        // the password.
        new FinalizeConnectTask().execute(mUsername.getText().toString(), mPassword.getText().toString());
    }

    public void onCancelPressed(View view) {

        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private class FinalizeConnectTask extends AsyncTask<String, Void, GarnotraException> {

        @Override
        protected GarnotraException doInBackground(String... arguments) {

            try {
                InstapaperService service = new InstapaperService(arguments[0],
                        arguments[1]);
                // A false result becomes an INSTAPAPER_CREDENTIALS error, which onPostExecute
                // shows unchanged.
                if (!service.authenticate()) {
                    throw new GarnotraException(GarnotraException.INSTAPAPER_CREDENTIALS);
                }
                // The service is set on the user before it is written to configuration and before
                // the shared Config is persisted; if a later step throws, the exception is
                // returned but the user already holds the service.
                User.getCurrent().setInstapaperService(service);
                service.saveToConfiguration();
                Config.getShared().saveToPersistence();

            } catch (GarnotraException exc) {
                return exc;
            }

            return null;
        }

        @Override
        protected void onPostExecute(GarnotraException error) {

            if (error != null) {

                Log.e(LOGTAG, "InstaPaper connect failed", error);
                // Only the credentials error is shown as it is; any other failure code is replaced
                // by the generic authorize message, and the log keeps the original.
                if (error.getErrorCode() == GarnotraException.INSTAPAPER_CREDENTIALS) {
                    AlertUtils.showError(InstapaperConnectActivity.this, error);
                } else {
                    AlertUtils.showError(InstapaperConnectActivity.this, R.string.error_instapaper_authorize);
                }

                // Restoring the form keeps the typed entries, so the user can correct them and
                // press go again.
                mFormView.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.INVISIBLE);
            } else {

                AlertUtils.showToast(InstapaperConnectActivity.this,R.string.instapaperconnect_success);
                // The result is set before finish so the caller receives RESULT_OK.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }
}
