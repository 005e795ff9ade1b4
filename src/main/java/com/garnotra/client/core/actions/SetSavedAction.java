/*
 * Marks an item saved and, when the current user has an Instapaper service, also sends the item's
 * URL and title there, reporting the outcome as a toast. The work runs in an AsyncTask started
 * from perform(), which requires a calling Activity.
 */
package com.garnotra.client.core.actions;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.garnotra.client.android.R;
import com.garnotra.client.android.actions.AndroidAction;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;
import com.garnotra.client.core.services.instapaper.InstapaperService;
import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;

import java.lang.ref.WeakReference;

public class SetSavedAction extends AndroidAction
{

	public static final String ACTION_ID = "save";

	public static final int ACTION_KEY = 1003;

	@Override
	public String getActionId() {
		return ACTION_ID;
	}

	@Override
	public int getActionKey() {
		return ACTION_KEY;
	}

	@Override
	public void perform() {
		if (getActivity() == null) {
			throw new IllegalStateException(
					"Attempt to perform an AndroidAction without setting a calling Activity object");
		}

		Item item = ItemsStore.getShared().get(getItemId());

		(new SaveTask(getActivity(), item)).execute();

		// Runs right after the task is queued, so listeners fire before the item is marked saved
		// or uploaded.
		notifyListeners();
	}

	// private classes

	private static class SaveTask extends AsyncTask<Void, Integer, Void>
	{

		/**
		 * Holds the application context weakly; if it is gone by the time progress arrives, the
		 * toast is skipped.
		 */
		private WeakReference<Context> mContext;

		private Item mItem;

		@Override
		protected Void doInBackground(Void... params) {
			// mark the item itself as saved
			mItem.setSaved(true);
			// The local flag is set and persisted before any Instapaper call, so the item stays
			// saved even if that call fails.
			mItem.replaceAction(SetSavedAction.ACTION_KEY, SetUnsavedAction.ACTION_KEY);
			mItem.saveToPersistence();

			// if Instapaper service is ready, save the item
			// to instapaper
			InstapaperService instapaper = User.getCurrent().getInstapaperService();
			if (instapaper != null) {
				String itemUrl = mItem.getUrl();
				// A null or empty URL skips the upload and shows the can't-save message.
				if (itemUrl != null && itemUrl.length() > 0) {
					try {
						instapaper.add(itemUrl, mItem.getTitle());
						publishProgress(R.string.action_save_instapaper);
					} catch (GarnotraException ex) {
						// 13: invalid Instapaper credentials
						if (ex.getErrorCode() == GarnotraException.INSTAPAPER_CREDENTIALS) {
							publishProgress(R.string.error_instapaper_credentials);
						} else {
							publishProgress(R.string.error_instapaper_save);
						}
					}
				} else {
					publishProgress(R.string.error_instapaper_cant_save);
				}
			} else { // ...otherwise we'll just set it as saved
				publishProgress(R.string.action_save_saved);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Each publishProgress passes one string resource id, shown here on the UI thread.
			showToast(values[0]);
		}

		private void showToast(int resid) {
			Context context = mContext.get();
			if (context != null) {
				AlertUtils.showToast(context, resid);
			}
		}

		// ctors

		public SaveTask(Activity activity, Item item) {
			mContext = new WeakReference<Context>(activity.getApplicationContext());
			mItem = item;
		}

	}

}
