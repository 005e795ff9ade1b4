/*
 * Runs the sign-in screen: it fills the username and password boxes from the launching intent,
 * checks them locally, then hands the credentials to the current User's asynchronous login and
 * waits for the "loginFinished" event on the shared EventCenter. On success it runs the post-login
 * configuration, records an analytics event, opens the home screen and finishes. On failure it
 * shows an error dialog; for invalid credentials that dialog also offers a password reset. The
 * reset runs CoreApi on a worker thread and reports back through its own event. Both listeners are
 * registered in onCreate and removed in onDestroy, and mAlert holds the latest error alert so
 * onPause can close it.
 */
package com.garnotra.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsEvent;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.ErrorUtils;
import com.garnotra.client.android.utils.FixedProgressDialog;
import com.garnotra.client.android.utils.UIEventListener;
import com.garnotra.client.android.views.TitleBar;
import com.garnotra.client.core.api.CoreApi;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;
import com.garnotra.util.StringUtils;

public class LoginActivity extends Activity {
    /**
     * Intent extra keys read in onCreate; EXTRA_AUTOLOGIN is a boolean that defaults to false when
     * absent.
     */
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_AUTOLOGIN = "autologin";

    private static final String LOGTAG = LoginActivity.class.getSimpleName();
    /**
     * Used both when the reset thread posts its result and when the listener is registered, so the
     * two must stay equal.
     */
    private static final String FORGOT_PASSWORD_FINISHED = "forgotPasswordFinished";
    
    /**
     * Managed-dialog ids passed to showDialog, removeDialog and dismissDialog, and turned into
     * dialogs by onCreateDialog.
     */
    private static final int DIALOG_LOGIN = 0;
    private static final int DIALOG_FORGOTPASSWORD_CONFIRM = 1;
    private static final int DIALOG_FORGOTPASSWORD_PROGRESS = 2;

    /**
     * Latest error alert from login or reset; the managed progress dialogs are not kept here.
     */
    Dialog mAlert;

    EditText mUsernameBox;
    EditText mPasswordBox;

    /**
     * Utility method for navigating to the login activity.
     * 
     * @param context the calling context
     */
    public static void show(Context context) {
        // Passes nulls, so onCreate leaves both boxes as the layout defines them and no automatic
        // login happens.
        show(context, null, null, false);
    }

    /**
     * Utility method for navigating to the login activity.
     * 
     * @param context the calling context
     * @param username if provided, the username box will be pre-filled
     * @param password if provided, the password box will be pre-filled
     * @param autologin if true, log in immediately
     */
    public static void show(Context context, String username, String password, boolean autologin) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_USERNAME, username);
        intent.putExtra(EXTRA_PASSWORD, password);
        intent.putExtra(EXTRA_AUTOLOGIN, autologin);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check for extras containing login data
        Intent intent = getIntent();
        String username = intent.getStringExtra(EXTRA_USERNAME);
        String password = intent.getStringExtra(EXTRA_PASSWORD);
        boolean autologin = intent.getBooleanExtra(EXTRA_AUTOLOGIN, false);

        // The content must be set before setupClickEvents and the findViewById lookups below,
        // which search this view hierarchy.
        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_login, null);
        setContentView(contentView);
        setupClickEvents();

        TitleBar titlebar = new TitleBar(contentView.findViewById(R.id.titlebar));
        titlebar.setTitle(R.string.login_title);

        mUsernameBox = (EditText) findViewById(R.id.username);
        mPasswordBox = (EditText) findViewById(R.id.password);

        // A null or empty extra leaves the box untouched.
        if (!TextUtils.isEmpty(username)) {
            mUsernameBox.setText(username);
        }

        if (!TextUtils.isEmpty(password)) {
            mPasswordBox.setText(password);
        }

        if (autologin) {
            // If we are performing an auto-login, we don't want to re-login after
            // resuming the activity
            intent.putExtra(EXTRA_AUTOLOGIN, false);
            // Runs after both boxes are filled, because login() reads its credentials from them.
            login();
        }
        
        mPasswordBox.setOnEditorActionListener(mActionGoListener);

        // "loginFinished" is a literal here, while the reset event uses a constant; each
        // registration pairs with a removeListener in onDestroy.
        EventCenter.getShared().addListener("loginFinished", mLoginFinishedListener);
        EventCenter.getShared().addListener(FORGOT_PASSWORD_FINISHED, mForgotPasswordListener);
    }

    private void setupClickEvents() {
        findViewById(R.id.titlebar_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHomeClick(v);
            }
        });

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick(v);
            }
        });
        findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignupClick(v);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.getShared().trackPageView(AnalyticsPage.LOGIN);

        // While a login is still running, the progress dialog is kept; otherwise removeDialog
        // drops any leftover one together with its cached instance.
        if (!User.getCurrent().isLoggingIn()) {
            // If we are not logging in, then remove the progress dialog
            removeDialog(DIALOG_LOGIN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closing the alert when paused keeps it from staying attached to a window that is no
        // longer in front; nulling it avoids dismissing it twice.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister from callbacks
        EventCenter.getShared().removeListener(mLoginFinishedListener);
        EventCenter.getShared().removeListener(mForgotPasswordListener);
    }

    /**
     * Starts a background task to log in.
     */
    public void login() {
        // Values are read at call time, so autologin uses the prefilled text and the Go key uses
        // whatever the user has typed.
        String username = mUsernameBox.getText().toString();
        String password = mPasswordBox.getText().toString();

        // Only the first problem is reported and focus moves to that box; for example "bob" with
        // an empty password shows only the invalid-username error.
        if (!StringUtils.validateEmailAddress(username)) {
            mAlert = AlertUtils.showError(this, R.string.error_login_invalid_username);
            mUsernameBox.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            mAlert = AlertUtils.showError(this, R.string.error_login_invalid_password);
            mPasswordBox.requestFocus();
        } else {
            // This progress dialog is not cancelable, so it stays until mLoginFinishedListener
            // removes it.
            showDialog(DIALOG_LOGIN);

            // The result arrives through the loginFinished event
            User.getCurrent().loginAsync(username, password);
        }
    }

    /**
     * Finish the login process.
     */
    public void postLogin() {
        // Configuration runs before analytics and navigation; finish() then closes this screen
        // once the home screen has been started.
        GarnotraApplication.postLoginConfiguration();

        // Empty label and zero value.
        Analytics.getShared().trackEvent(AnalyticsEvent.SIGNIN, "", 0);

        HomeActivity.show(this);
        finish();
    }

    /**
     * Login has failed, show appropriate error dialog.
     */
    private void loginFailed(GarnotraException error) {
        // The OK button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this) //
                .setTitle(R.string.error_title_major) //
                .setMessage(ErrorUtils.getErrorMessage(this, error)) //
                .setIcon(android.R.drawable.ic_dialog_alert) //
                .setPositiveButton(R.string.ok_button_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });

        // Only an invalid-credentials error adds the reset button; every other error shows OK
        // alone.
        if (error.getErrorCode() == GarnotraException.INVALID_CREDENTIALS) {
            builder.setNegativeButton(R.string.login_forgot_password,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The reset first asks for confirmation; confirming calls
                            // forgotPassword.
                            showDialog(DIALOG_FORGOTPASSWORD_CONFIRM);
                        }
                    });
        }

        Log.e(LOGTAG, "Login failed", error);

        // show() both creates and displays the dialog; it is kept in mAlert so onPause can close
        // it.
        mAlert = builder.show();
    }

    /**
     * Starts a background task. Call will be made on the background thread.
     */
    private void forgotPassword() {
        // Show progress
        showDialog(DIALOG_FORGOTPASSWORD_PROGRESS);

        // Start new thread to forgot password
        Thread thread = new Thread("forgotPassword") {
            // Runs off the UI thread and reports through the event instead of touching views
            // itself; error stays null when the request succeeds.
            public void run() {
                GarnotraException error = null;

                try {
                    CoreApi.getShared().forgotPassword(mUsernameBox.getText().toString());
                } catch (GarnotraException e) {
                    error = e;
                }

                // The event is posted on success too, so the listener always gets the chance to
                // dismiss the progress dialog; a null error means success.
                EventCenter.getShared().postEvent(FORGOT_PASSWORD_FINISHED, this, error);
            }
        };
        // Returns immediately; the progress dialog shown above stays until the event arrives.
        thread.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_LOGIN: {
                ProgressDialog loginProgress = new FixedProgressDialog(this);
                loginProgress.setIndeterminate(true);
                loginProgress.setMessage(getText(R.string.login_progress));
                // With cancel disabled, the back key cannot hide the dialog while the login is
                // pending.
                loginProgress.setCancelable(false);
                dialog = loginProgress;
                break;
            }
            case DIALOG_FORGOTPASSWORD_CONFIRM: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this) //
                        .setTitle(R.string.login_forgot_password) //
                        .setMessage(R.string.login_forgot_password_message) //
                        .setIcon(android.R.drawable.ic_dialog_info) //
                        .setPositiveButton(R.string.ok_button_title,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        forgotPassword();
                                    }
                                }) //
                        .setNegativeButton(R.string.cancel_button_title,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing
                                    }
                                });
                // create() rather than show(): showDialog displays the instance this method
                // returns.
                dialog = builder.create();
                break;
            }
            case DIALOG_FORGOTPASSWORD_PROGRESS: {
                ProgressDialog forgotPasswordProgress = new FixedProgressDialog(this);
                forgotPasswordProgress.setIndeterminate(true);
                forgotPasswordProgress.setMessage(getText(R.string.login_forgot_password_progress));
                // Unlike the login progress, this one can be cancelled by the user.
                forgotPasswordProgress.setCancelable(true);
                dialog = forgotPasswordProgress;
                break;
            }
            default:
                break;
        }

        // Null for any id not handled above.
        return dialog;
    }

    // Listener for the login completion event
    private UIEventListener mLoginFinishedListener = new UIEventListener(this) {
        @Override
        public void onUIEvent(EventCenter.Event event) {
            // removeDialog discards the cached progress dialog, so the next login builds a fresh
            // one.
            removeDialog(DIALOG_LOGIN);

            // The event's error decides the path: null leads to postLogin, anything else to the
            // failure dialog.
            if (event.getError() == null) {
                postLogin();
            } else {
                loginFailed(event.getError());
            }
        }
    };

    // Listener for the forgot password completion event
    private UIEventListener mForgotPasswordListener = new UIEventListener(this) {
        @Override
        public void onUIEvent(EventCenter.Event event) {
            // dismissDialog keeps the cached instance, so the next reset reuses it.
            dismissDialog(DIALOG_FORGOTPASSWORD_PROGRESS);
            
            if(event.getError() != null) {
                // Shown only on failure; success closes the progress dialog silently.
                mAlert = AlertUtils.showError(LoginActivity.this, event.getError());
            }
        }
    };

    /**
     * Called when user hits the Go key after entering password.
     */
    private TextView.OnEditorActionListener mActionGoListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = false;
            // Only the Go action is handled; returning true consumes it, and any other action
            // returns false and gets the default handling.
            if(actionId == EditorInfo.IME_ACTION_GO) {
                login();
                result = true;
            }
            
            return result;
        }
    };

    /**
     * Event method called when the titlebar logo is clicked.
     * 
     * @param view the View that was clicked
     */
    public void onHomeClick(View view) {
        // Unlike postLogin, this does not finish the login screen.
        HomeActivity.show(this);
    }

    /**
     * Event method called when the login button is clicked.
     * 
     * @param view the View that was clicked
     */
    public void onLoginClick(View view) {
        // Same path as the Go key and autologin, so validation and the progress dialog apply to
        // all three.
        login();
    }

    /**
     * Event method called when the signup button is clicked.
     * 
     * @param view the View that was clicked
     */
    public void onSignupClick(View view) {
        // Opens registration without finishing this screen.
        RegisterActivity.show(this);
    }

}
