package com.garnotra.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.android.utils.FixedProgressDialog;
import com.garnotra.client.android.utils.UIEventListener;
import com.garnotra.client.android.views.TitleBar;
import com.garnotra.client.core.api.CoreApi;
import com.garnotra.client.core.bundles.BundlesStore;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;
import com.garnotra.util.StringUtils;

/**
 * Sign-up screen. Validates the form, then creates the account, logs in, adds a default bundle and
 * fetches streams on a background task.
 */
public class RegisterActivity extends Activity {

	public static final String LOGTAG = RegisterActivity.class.getSimpleName();

	private static final int DIALOG_PROGRESS = 1;
	private static final String REGISTER_FINISHED = "registerFinished";

	private Dialog mAlert;

	/**
	 * Receives REGISTER_FINISHED, which RegisterTask posts when it ends. The event's error is null
	 * on success and is passed straight to postRegister.
	 */
	private UIEventListener mRegisterFinishedListener = new UIEventListener(this) {	
		public void onUIEvent(EventCenter.Event event) {
			postRegister(event.getError());
		}
	};

	private TextView.OnEditorActionListener mActionDoneListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				AndroidUtils.hideSoftwareKeyboard(v);
				View signupButton = findViewById(R.id.signup_button);
				Rect rect = new Rect();
				signupButton.getDrawingRect(rect);
				// Scrolls the signup button into view once the keyboard is hidden. Returning true
				// marks the done action as consumed.
				signupButton.requestRectangleOnScreen(rect);
				handled = true;
			}
			return handled;
		}
	};

	public static void show(Context context) {
		Intent intent = new Intent(context, RegisterActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Grab a reference to the inflater, and inflate the main view.
		LayoutInflater inflater = LayoutInflater.from(this);
		View container = inflater.inflate(R.layout.activity_register, null);
		setContentView(container);

		// Create the titlebar object.
		TitleBar titleBar = new TitleBar(container.findViewById(R.id.titlebar));

		// Set the title bar text.
		titleBar.setTitle(R.string.register_title);

		// Set the "done" listener on the password_repeat field.
		EditText repeat = (EditText) findViewById(R.id.password_repeat);
		repeat.setOnEditorActionListener(mActionDoneListener);

		// The listener is added here and removed only in onDestroy, so it stays registered across
		// stop and start rather than just while visible.
		EventCenter.getShared().addListener(REGISTER_FINISHED, mRegisterFinishedListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.getShared().trackPageView(AnalyticsPage.REGISTER);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Dismiss the alert dialog (if any).
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventCenter.getShared().removeListener(mRegisterFinishedListener);
	}

	public void onHomeClick(View view) {
		HomeActivity.show(this);
	}

	/**
	 * Called when the Signup button has been clicked.
	 * 
	 * @param view The Signup button view
	 */
	public void onSignupClick(View view) {
		register();
	}

	public void register()
	{
		// Grab references to fields.
		EditText name_field = (EditText) findViewById(R.id.fullname);
		EditText email_field = (EditText) findViewById(R.id.email);
		EditText password_field = (EditText) findViewById(R.id.password);
		EditText repeat_field = (EditText) findViewById(R.id.password_repeat);

		// Grab field entries.
		String name = name_field.getText().toString();
		String username = email_field.getText().toString();
		String password = password_field.getText().toString();
		String repeat = repeat_field.getText().toString();

		// Validate the entries.
		if (!StringUtils.validateFullName(name)) {
			AlertUtils.showAlert(this, R.string.signup_button_title, R.string.error_register_invalid_name, android.R.drawable.ic_dialog_alert);
			name_field.requestFocus();
		} else if (!StringUtils.validateEmailAddress(username)) {
			AlertUtils.showAlert(this, R.string.signup_button_title, R.string.error_register_invalid_email, android.R.drawable.ic_dialog_alert);
			email_field.requestFocus();
		} else if (!StringUtils.validatePassword(password)) {
			AlertUtils.showAlert(this, R.string.signup_button_title, R.string.error_register_invalid_password, android.R.drawable.ic_dialog_alert);
			password_field.requestFocus();
		} else if (!password.equals(repeat)) {
			AlertUtils.showAlert(this, R.string.signup_button_title, R.string.error_register_passwords_mismatch, android.R.drawable.ic_dialog_alert);
			repeat_field.requestFocus();
		} else {
			// Looks good! Show the progress dialog.
			showDialog(DIALOG_PROGRESS);

			// Set up the async task for attempting registration.
			new RegisterTask().execute(new String[] { name, username, password });
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DIALOG_PROGRESS) {
			FixedProgressDialog pd = new FixedProgressDialog(this);
			pd.setMessage(getString(R.string.register_progress));
			pd.setIndeterminate(true);
			// Not cancelable, so the user cannot submit again while the task runs. Only
			// postRegister removes this dialog.
			pd.setCancelable(false);
			dialog = pd;
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	public void postRegister(GarnotraException error) {
		// Dismiss the progress dialog.
		removeDialog(DIALOG_PROGRESS);

		if (error == null) {
			// Success!
			AlertUtils.showToast(this, R.string.register_success);

			// Runs before HomeActivity is shown and this screen is finished.
			GarnotraApplication.postLoginConfiguration();

			HomeActivity.show(this);
			finish();
		} else {
			AlertUtils.showError(this, error);
		}
	}

	/**
	 * The AsyncTask responsible for creating the account and logging in the user.
	 * 
	 * Task arguments: full name, email, password<br/>
	 * Progress arguments: none<br/>
	 * Success results: none<br/>
	 * Error results: GarnotraException describing the error condition
	 */
	private static class RegisterTask extends AsyncTask<String, String, GarnotraException>
	{
		@Override
		protected GarnotraException doInBackground(String... args)
		{
			GarnotraException result = null;

			// Too few arguments throw instead of returning an error. Only GarnotraException is
			// turned into a result.
			if (args.length < 3) {
				throw new IllegalArgumentException("Missing arguments");
			}

			String name = args[0];
			String username = args[1];
			String password = args[2];

			// Steps run in order, and the first GarnotraException skips the rest. If login or a
			// later step fails, the account has already been created, but the error is still
			// reported.
			try {
				// Create the account.
				CoreApi.getShared().accountCreate(username, password, name);

				// Login with the new credentials.
				User.getCurrent().login(username, password);

				// Manually add the default bundle.
				BundlesStore.getShared().addBundle(BundlesStore.STARTER_BUNDLE_ID);

				// Fetch the streams.
				StreamsStore.getShared().updateFromServer();
			} catch(GarnotraException x) {
				result = x;
			}

			return result;
		}

		/**
		 * Runs on the UI thread. The posted data is null on success.
		 */
		protected void onPostExecute(GarnotraException result)
		{
			// Post an event to let the activity know the registration is complete.
			EventCenter.getShared().postEvent(REGISTER_FINISHED, this, result);
		}
	}
}
