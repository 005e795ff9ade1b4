/*
 * Shows toasts and single-button alert dialogs. The overloads take a string resource, text, or a
 * GarnotraException, which ErrorUtils turns into a message. Every error dialog shares one title,
 * the system alert icon and an OK button. The dialog methods show the dialog and return it, so
 * callers can dismiss it.
 */
package com.garnotra.client.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.garnotra.client.android.R;
import com.garnotra.util.GarnotraException;

/**
 * Toasts and alert dialogs. Call on the UI thread.
 */
public final class AlertUtils {

	public static void showToast(Context context, int resId) {
		showToast(context, context.getText(resId));
	}

	public static void showToast(Context context, CharSequence text) {
		// Always uses the short toast duration.
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, GarnotraException e) {
		showToast(context, ErrorUtils.getErrorMessage(context, e));
	}

	public static Dialog showError(Activity activity, GarnotraException e) {
		return showError(activity, ErrorUtils.getErrorMessage(activity, e));
	}

	public static Dialog showError(Activity activity, int messageRes) {
		return showError(activity, activity.getText(messageRes));
	}

	/**
	 * The OK button has no listener, so pressing it only closes the dialog.
	 */
	public static Dialog showAlert(Activity activity, int titleRes, int messageRes, int iconRes) {
		return new AlertDialog.Builder(activity)
				.setTitle(titleRes)
				.setMessage(messageRes)
				.setIcon(iconRes)
				.setPositiveButton(R.string.ok_button_title, null)
				.show();
	}

	/**
	 * This method is private; callers reach it through the exception and resource overloads.
	 */
	private static Dialog showError(Activity activity, CharSequence message) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.error_title_major)
				.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.ok_button_title, null)
				.show();
	}
}
