/*
 * Collects user feedback from the PublishActivity text box, appends a block of device and account
 * details, and sends it to the server on a background thread. Completion comes back through
 * EventCenter. The worker thread posts a FEEDBACK_SENT event carrying the exception or null.
 * mFeedbackSentListener, registered in onCreate and removed in onDestroy, then closes the progress
 * dialog and either shows the error or finishes the activity. onCreateDialog builds the progress
 * dialog on demand under the FEEDBACK_PROGRESS id.
 */
package com.garnotra.client.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.android.utils.FixedProgressDialog;
import com.garnotra.client.android.utils.UIEventListener;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.api.CoreApi;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;

public class FeedbackActivity extends PublishActivity
{
	private static final String LOGTAG = FeedbackActivity.class.getSimpleName();

	/**
	 * Dialog id shared by showDialog, removeDialog and onCreateDialog.
	 */
	private static final int FEEDBACK_PROGRESS = 10;
	/**
	 * Event name used both to register the listener and to post the result, so the two must match.
	 */
	private static final String FEEDBACK_SENT = "feedbackSent";

	/**
	 * On error the activity stays open so the user can press go again; on success it closes.
	 */
	private UIEventListener mFeedbackSentListener = new UIEventListener(this)
	{
		@Override
		public void onUIEvent(EventCenter.Event event)
		{
			removeDialog(FEEDBACK_PROGRESS);

			if(event.getError() != null)
			{
				AlertUtils.showError(FeedbackActivity.this, event.getError());
			}
			else
			{
				finish();
			}
		}
	};

	public static void show(Context context)
	{
		Intent i = new Intent(context, FeedbackActivity.class);
		// Screen labels go in as the title, hint and goTitle extras, taken from string resources.
		i.putExtra("title", context.getString(R.string.settings_feedback_title));
		i.putExtra("hint", context.getString(R.string.settings_feedback_message));
		i.putExtra("goTitle", context.getString(R.string.send_button_title));
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate ( savedInstanceState);
		EventCenter.getShared().addListener(FEEDBACK_SENT, this.mFeedbackSentListener);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		EventCenter.getShared().removeListener(this.mFeedbackSentListener);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		Analytics.getShared().trackPageView(AnalyticsPage.FEEDBACK);
	}

	@Override
	public void onGoPressed(View v) 
	{
		String feedback = this.mTextbox.getText().toString();

		// The separator keeps the user's text apart from the generated report: "Great app" becomes
		// that text, a blank line, a dashed line, a blank line, then the App:, User: and OS: lines
		// and the rest.
		feedback += "\n\n--------------------\n\n" + getDeviceInformation();

		this.sendFeedback(feedback);
	}

	private void sendFeedback(final String feedback)
	{
		showDialog(FEEDBACK_PROGRESS);

		// The network call runs off the UI thread; its result reaches the UI only through the
		// posted event.
		new Thread("sendFeedback")
		{
			@Override
			public void run()
			{
				GarnotraException exception = null;
				try
				{
					CoreApi.getShared().generalFeedback(feedback);
				}
				catch(GarnotraException e)
				{
					exception = e;

				}
				// Posted on both outcomes, so the progress dialog is always removed; exception
				// stays null on success.
				EventCenter.getShared().postEvent(FEEDBACK_SENT, this, exception);
			}
		}.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog d = null;

		switch(id)
		{
		case FEEDBACK_PROGRESS:
			ProgressDialog progressDialog = new FixedProgressDialog(this);
			progressDialog.setMessage(getString(R.string.settings_feedback_progress));
			progressDialog.setIndeterminate(true);
			// Cancelling only closes the dialog and does not stop the send, so the listener still
			// finishes or shows the error when the event arrives.
			progressDialog.setCancelable(true);
			d = progressDialog;
			break;

		default:
			d = super.onCreateDialog(id);
			break;
		}

		return d;
	}

	/**
	 * Builds a newline-separated report of app id, user name and email, OS, device, hardware,
	 * screen and user agent.
	 */
	private String getDeviceInformation()
	{
		String deviceInfo = "App: " + Config.getShared().getGlobalString("appIdentifier") + "\n";
		deviceInfo += "User: " + User.getCurrent().getFullname() + ", " + User.getCurrent().getEmail() + "\n";
		// Build.ID is added only when it differs from Build.DISPLAY. For example, RELEASE 2.2 and
		// SDK 8, with DISPLAY and ID both FRF91, give "OS: Android 2.2 (8, FRF91)".
		deviceInfo += "OS: "
			+ "Android " 
			+ Build.VERSION.RELEASE
			+ " (" + Build.VERSION.SDK_INT + ", " + Build.DISPLAY + (Build.ID.equals(Build.DISPLAY) ? "" : ", " + Build.ID) + ")"
			+ "\n";

		// Build.MANUFACTURER and Build.CPU_ABI exist only from API level 4 (Donut), so older
		// releases get the shorter device and hardware lines.
		if ( AndroidUtils.isDonut() )
		{
			deviceInfo += "Device: " 
				+ Build.MANUFACTURER
				+ " " + Build.MODEL 
				+ " (" + Build.BRAND + ", " + Build.PRODUCT + (Build.DEVICE.equals(Build.PRODUCT) ? "" : ", " + Build.DEVICE) + ")"
				+ "\n";
			deviceInfo += "Hardware: " + Build.BOARD + ", " + Build.CPU_ABI + "\n";
		}
		else
		{
			deviceInfo += "Device: " 
				+ Build.MODEL 
				+ " (" + Build.BRAND + ", " + Build.PRODUCT + (Build.DEVICE.equals(Build.PRODUCT) ? "" : ", " + Build.DEVICE) + ")"
				+ "\n";
			deviceInfo += "Hardware: " + Build.BOARD + "\n";
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// densityDpi also needs API level 4; a 480 by 800 screen at 240 dpi reads "Screen:
		// 480x800x240".
		if ( AndroidUtils.isDonut() )
		{
			deviceInfo += "Screen: " + dm.widthPixels + "x" + dm.heightPixels + "x" + dm.densityDpi + "\n";
		}
		else
			deviceInfo += "Screen: " + dm.widthPixels + "x" + dm.heightPixels + "\n";
		
		try
		{
			// The user agent is the last line and has no trailing newline; if reading the property
			// throws, the report is returned without it.
			String userAgent = System.getProperty("http.agent");
			if(userAgent != null)
			{
				deviceInfo += "UserAgent: " + userAgent;
			}
		}
		catch(Exception e)
		{
			Log.e(LOGTAG, "Couldn't get property", e);
		}
		
		return deviceInfo;
	}
}
