/*
 * Lists the user's streams with expandable folders and lets the user open, rename, delete and move
 * streams and add folders. Changes to the store run on background threads. The list refreshes when
 * the store posts its "streamsUpdateStarted" and "streamsUpdateFinished" events, which it hears
 * between onStart and onStop. Expanded folder ids are read from Config in onCreate and written
 * back in onStop. mWorkingStream holds the stream a rename or set-folder acts on, from the start
 * of that action to its result and across rotation or restore; -1 means none.
 */
package com.garnotra.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsEvent;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.images.DrawablesStore;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.ErrorUtils;
import com.garnotra.client.android.utils.FixedProgressDialog;
import com.garnotra.client.android.utils.TipDialog;
import com.garnotra.client.android.views.TitleBar;
import com.garnotra.client.android.views.ViewStateSwitcher;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.client.core.streams.FolderStream;
import com.garnotra.client.core.streams.Stream;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.util.GarnotraException;
import com.garnotra.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The screen listing the user's streams.
 */
public class StreamsActivity extends ListActivity {

	// Tips
	// ////////////////////////////////////////////////////
	private static final int VISITS_TIP_STREAMS = 0;

	// Request codes
	private static final int REQUEST_CODE_RENAME = 0;
	/**
	 * Must differ from REQUEST_CODE_RENAME so that onActivityResult can tell which entry dialog
	 * returned.
	 */
	private static final int REQUEST_CODE_ADD_FOLDER = REQUEST_CODE_RENAME + 1;

	// Dialog IDs
	private static final int ADD_FOLDER_PROGRESS_DIALOG = 0;
	/**
	 * Must differ from ADD_FOLDER_PROGRESS_DIALOG because onCreateDialog picks what to build by
	 * switching on the id.
	 */
	private static final int SET_FOLDER_DIALOG = ADD_FOLDER_PROGRESS_DIALOG + 1;

	// State
	// ////////////////////////////////////////////////////
	private static final String WORKING_STREAM_KEY = "workingStream";
	/**
	 * Holds the ids of the folders shown open. The adapter is given this same set, so toggleFolder
	 * only has to change it and call refresh.
	 */
	private Collection<Long> mExpandedFolders;
	/**
	 * Holds the target id from the moment a rename or set-folder starts until its result arrives.
	 * The handlers check it against -1 before acting.
	 */
	private long mWorkingStream;
	private StreamsAdapter mAdapter;
	// The streams screen created last: after a rotation during an add, it holds the progress dialog.
	private static StreamsActivity sCurrent;
	/**
	 * Set in onDestroy so the add-folder thread's UI callback can tell whether its progress dialog
	 * still belongs to this instance.
	 */
	private boolean mDestroyed;

	// Views
	// ////////////////////////////////////////////////////
	private ViewStateSwitcher mStateSwitcher;

	// Managed resources
	// ////////////////////////////////////////////////////
	private TitleBar mTitleBar;

	// Implementation
	// ////////////////////////////////////////////////////
	private static final String LOGTAG = StreamsActivity.class.getSimpleName();

	// API
	// ////////////////////////////////////////////////////
	public static void show(Context context) {
		Intent showIntent = new Intent(context, StreamsActivity.class);
		context.startActivity(showIntent);
	}

	// Lifecycle
	// ////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that an add-folder thread started by a destroyed instance can find this one
		// and remove the progress dialog it carried over.
		sCurrent = this;

		// State
		mAdapter = new StreamsAdapter(this);

		// The set must exist before loadExpandedFolders, which clears and fills it, and before the
		// adapter is handed it.
		mExpandedFolders = new HashSet<Long>();
		loadExpandedFolders();
		mAdapter.setExpandedFolders(mExpandedFolders, false);

		// Views
		View contentView = LayoutInflater.from(this).inflate(R.layout.activity_list_stateful, null);
		setContentView(contentView);
		setListAdapter(mAdapter);
		registerForContextMenu(getListView());
		// mState is a field initializer, so it is already built when onCreate runs.
		mStateSwitcher = new ViewStateSwitcher(getListView(), mState, contentView);

		// Title bar
		mTitleBar = new TitleBar(findViewById(R.id.titlebar));
		mTitleBar.addRightButton(TitleBar.Button.ADD, mAddClickedListener);
		mTitleBar.setTitle(R.string.streams_activity);

		// -1 is the default. A retained value from a rotation replaces it, and
		// onRestoreInstanceState runs after onCreate, so a value from a saved bundle wins last.
		mWorkingStream = -1;
		// Restore after device orientation change.
		final Object lastConfigInstance = getLastNonConfigurationInstance();
		if (lastConfigInstance != null) {
			// This is the boxed Long returned by onRetainNonConfigurationInstance.
			mWorkingStream = (Long) lastConfigInstance;
		}

		// A fetch starts only when the store asks for one. Its progress reaches the screen through
		// the update events.
		if (StreamsStore.getShared().isUpdateNeeded()) {
			updateStreams();
		}

		showVisitTips();
	}

	/**
	 * Show the first-visit tips.
	 */
	private void showVisitTips() {
		// Counts visits. A stored 0 shows the tip and saves 1; later visits read 1 or more and
		// show nothing.
		int streamsScreenVisits = Config.getShared().getInt("streamsScreenVisits");
		if (streamsScreenVisits == 0) {
			TipDialog.show(this, TipDialog.Tip.STREAMS);
		}
		Config.getShared().setInt("streamsScreenVisits", streamsScreenVisits + 1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.getShared().trackPageView(AnalyticsPage.STREAMS);
		// Listening only while the screen is started means updates that finish while it is stopped
		// are missed. The refresh() below picks them up.
		EventCenter.getShared().addListener("streamsUpdateStarted", mStreamsUpdateListener);
		EventCenter.getShared().addListener("streamsUpdateFinished", mStreamsUpdateListener);
		refresh();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saved on every stop, so the open folders persist even if the screen is never destroyed.
		saveExpandedFolders();
		EventCenter.getShared().removeListener(mStreamsUpdateListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
		if (sCurrent == this) sCurrent = null;
		DrawablesStore.getShared().clearCallbacks();
	}

	/**
	 * Rebuilds the streams list.
	 */
	private void refresh() {
		// The adapter is rebuilt first, then the state switcher picks the view, then the title bar
		// spinner follows the store's loading flag.
		mAdapter.reload();
		mStateSwitcher.refresh();
		mTitleBar.setProgressVisibility(StreamsStore.getShared().isLoading());
	}

	private void saveExpandedFolders() {
		// Joins the ids with commas, for example {3, 17} becomes "3,17". The order follows HashSet
		// iteration.
		final String expandedFolders = StringUtils.implode(mExpandedFolders, ',');

		Config.getShared().setString("expandedFolders", expandedFolders);
		Config.getShared().saveToPersistence();
	}

	private void loadExpandedFolders() {
		mExpandedFolders.clear();
		final String expandedFolders = Config.getShared().getString("expandedFolders");
		// If the value is missing or empty, the set stays empty. Entries that are not numbers are
		// dropped, so "3,x,17" loads as {3, 17}.
		if (!TextUtils.isEmpty(expandedFolders)) {
			Collection<String> expandedFoldersStrings = StringUtils.explode(expandedFolders, ',');
			for (String folderIdString : expandedFoldersStrings) {
				try {
					final long folderId = Long.parseLong(folderIdString);
					mExpandedFolders.add(Long.valueOf(folderId));
				} catch (NumberFormatException e) {
					// Ignore
				}
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Boxed to a Long and read back in onCreate after a rotation.
		return mWorkingStream;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(WORKING_STREAM_KEY, mWorkingStream);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Read before the super call so the id is set before any restored view state is applied.
		mWorkingStream = state.getLong(WORKING_STREAM_KEY);
		super.onRestoreInstanceState(state);
	}

	// List actions
	// ////////////////////////////////////////////////////
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The id is taken again from the adapter for this position rather than from the id
		// parameter.
		final long itemId = mAdapter.getItemId(position);
		// Folder header rows use this id and open nothing
		if (itemId != StreamsAdapter.NO_STREAM_ID) {
			viewStream(itemId);
		}
	}

	private void viewStream(long streamId) {
		// Only a folder with no substreams shows the toast. Other streams open in
		// IteratorActivity, and so do ids missing from the store, since null is not an instanceof
		// FolderStream.
		if (!isEmptyFolder(streamId)) {
			IteratorActivity.show(this, streamId);
		} else {
			AlertUtils.showToast(this, R.string.error_empty_folder);
		}
	}

	/**
	 * Expand/collapse the clicked folder (to be attached to folder-rendering views)
	 */
	public void onFolderClick(View v) {
		// The folder view's tag carries the folder id. Views without a tag are ignored.
		Long folderId = (Long) v.getTag();
		if (folderId != null) toggleFolder(folderId);
	}

	private void toggleFolder(long folderId) {
		Analytics.getShared().trackEvent(AnalyticsEvent.FOLDER_TOGGLE, "", 0);
		// Flips the folder between open and closed; refresh then redraws the list from the shared
		// set.
		if (mExpandedFolders.contains(folderId)) {
			mExpandedFolders.remove(folderId);
		} else {
			mExpandedFolders.add(folderId);
		}
		refresh();

	}

	private boolean isEmptyFolder(long streamId) {
		final Stream stream = StreamsStore.getShared().get(streamId);
		if (stream instanceof FolderStream) {
			FolderStream folderStream = (FolderStream) stream;
			// Only a FolderStream with zero substreams counts as empty.
			if (folderStream.getSubstreams().size() == 0) { return true; }
		}
		return false;
	}

	// Options menu
	// ////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.streams_options, menu);
		// The manual refresh item is visible only when the global "appInternal" flag is set.
		menu.findItem(R.id.menu_refresh).setVisible(Config.getShared().getGlobalBoolean("appInternal"));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_settings:
				SettingsActivity.show(this);
				break;
			case R.id.menu_refresh:
				updateStreams();
				break;
			case R.id.menu_add_content:
				showAddContentMenu();
				break;
			case R.id.menu_add_folder:
				showAddFolderEntryDialog();
				break;
		}
		return false;
	}

	private void updateStreams() {
		// Runs the server fetch off the UI thread. A failure is only logged; a success reaches the
		// screen through the store's update events.
		new Thread("updateStreams") {

			@Override
			public void run() {
				try {
					StreamsStore.getShared().updateFromServer();
				} catch (GarnotraException e) {
					Log.e(LOGTAG, ErrorUtils.getErrorMessage(StreamsActivity.this, e));
					return;
				}
			}
		}.start();
	}

	// Context menu
	// ///////////////////////////////////////////////////
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final long id = info.id;

		// Folder header rows get no menu, and neither do ids the store does not know.
		if (id != StreamsAdapter.NO_STREAM_ID) {
			final Stream stream = StreamsStore.getShared().get(id);
			if (stream != null) {
				getMenuInflater().inflate(R.menu.streams_context, menu);
				menu.setHeaderTitle(stream.getTitle());

				// Rename and delete are shown but disabled when the stream does not support them,
				// while set-folder is hidden instead. Expand or collapse appears only for folders,
				// whichever matches their current state.
				menu.findItem(R.id.menu_rename).setEnabled(stream.supports(Stream.Capability.RENAME));
				menu.findItem(R.id.menu_delete).setEnabled(stream.supports(Stream.Capability.DELETE));
				menu.findItem(R.id.menu_set_folder).setVisible(stream.supports(Stream.Capability.SET_FOLDER));

				menu.findItem(R.id.menu_expand).setVisible(stream instanceof FolderStream && !mExpandedFolders.contains(Long.valueOf(stream.getId())));
				menu.findItem(R.id.menu_collapse).setVisible(stream instanceof FolderStream && mExpandedFolders.contains(Long.valueOf(stream.getId())));
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		final int menuId = menuItem.getItemId();
		final long id = info.id;

		switch (menuId) {
			case R.id.menu_view:
				viewStream(id);
				break;
			case R.id.menu_expand:
			case R.id.menu_collapse:
				toggleFolder(id);
				break;
			case R.id.menu_rename:
				showRenameEntryDialog(id);
				break;
			case R.id.menu_set_folder:
				// The stream id is saved before the dialog is shown so the click listener can read
				// it.
				mWorkingStream = id;
				// Removing the dialog first makes onCreateDialog rebuild it with the current
				// folder list. Otherwise Activity would reuse the dialog it cached from an earlier
				// show.
				removeDialog(SET_FOLDER_DIALOG);
				showDialog(SET_FOLDER_DIALOG);
				break;
			case R.id.menu_delete:
				performDelete(id);
				break;
		}

		return true;
	}

	// Dialogs
	// ////////////////////////////////////////////////////
	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown dialog id returns null.
		AlertDialog dialog = null;
		switch (id) {
			case ADD_FOLDER_PROGRESS_DIALOG:
				ProgressDialog progressDialog = new FixedProgressDialog(this);
				progressDialog.setIndeterminate(true);
				progressDialog.setTitle(R.string.menu_add_folder);
				progressDialog.setMessage(this.getText(R.string.streams_add_folder_progress));
				// Not cancelable, so only the add-folder thread closes it.
				progressDialog.setCancelable(false);
				dialog = progressDialog;
				break;
			case SET_FOLDER_DIALOG:
				final FoldersAdapter adapter = FoldersAdapter.create(this);

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.menu_set_folder).setAdapter(adapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Position 0 is the "no folder" entry, which maps to null and is sent as
						// folder id 0.
						FolderStream selectedFolder = adapter.getFolder(which);
						if (mWorkingStream != -1) {
							final long folderId = selectedFolder == null ? 0 : selectedFolder.getId();
							performSetFolder(mWorkingStream, folderId);
						}
					}
				}).setNegativeButton(R.string.cancel_button_title, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;
		}
		return dialog;
	}

	private void showRenameEntryDialog(long id) {
		final Stream stream = StreamsStore.getShared().get(id);
		if (stream != null) {
			// Saved before the entry dialog opens so onActivityResult knows which stream to
			// rename.
			mWorkingStream = id;

			Analytics.getShared().trackPageView(AnalyticsPage.RENAMESTREAM);
			EntryDialog.show(this, REQUEST_CODE_RENAME, getString(R.string.menu_rename), new String[] { stream.getTitle() }, new String[] { getString(R.string.streams_rename_hint) });
		}
	}

	private void showAddFolderEntryDialog() {
		Analytics.getShared().trackPageView(AnalyticsPage.NEWFOLDER);
		// A one-element array with a null entry starts the folder name field empty.
		EntryDialog.show(this, REQUEST_CODE_ADD_FOLDER, getString(R.string.menu_add_folder), new String[1], new String[] { getString(R.string.streams_add_folder_hint) });
	}

	private void showAddContentMenu() {
		AddContentActivity.show(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_RENAME) {
			// The first value in the returned "entries" is the new title.
			if (resultCode != RESULT_CANCELED && mWorkingStream != -1) {
				String[] entries = data.getStringArrayExtra("entries");
				performRename(mWorkingStream, entries[0]);
			}
		} else if (requestCode == REQUEST_CODE_ADD_FOLDER) {
			if (resultCode != RESULT_CANCELED) {
				String[] entries = data.getStringArrayExtra("entries");
				performAddFolder(entries[0]);
			}
		}

	}

	// Tasks
	// ////////////////////////////////////////////////////
	private void performRename(final long streamId, final String title) {

		// Blank titles are ignored.
		final String validTitle = title.trim();

		// Trimming first means a whitespace-only title ends up empty and nothing is sent. "  Work
		// " is sent as "Work".
		if (!TextUtils.isEmpty(validTitle)) {

			new Thread("performRename") {

				@Override
				public void run() {
					try {
						StreamsStore.getShared().renameStream(streamId, validTitle);
					} catch (GarnotraException e) {
						Log.e(LOGTAG, ErrorUtils.getErrorMessage(StreamsActivity.this, e));
					}
				}
			}.start();
		}
	}

	private void performDelete(final long streamId) {
		// The store deletes on a background thread. Errors are only logged; the list updates
		// through the store's events.
		new Thread("performDelete") {

			@Override
			public void run() {
				try {
					StreamsStore.getShared().deleteStream(streamId);
				} catch (GarnotraException e) {
					Log.e(LOGTAG, ErrorUtils.getErrorMessage(StreamsActivity.this, e));
				}
			}
		}.start();
	}

	private void performAddFolder(final String title) {
		// Blank titles are ignored.
		final String validTitle = title.trim();
		if (!TextUtils.isEmpty(validTitle)) {
			// The dialog is shown before the thread starts, so the dismiss posted from the thread
			// always comes after the show.
			showDialog(ADD_FOLDER_PROGRESS_DIALOG);
			new Thread("performAddFolder") {

				@Override
				public void run() {
					try {
						StreamsStore.getShared().addFolder(validTitle);
					} catch (GarnotraException e) {
						Log.e(LOGTAG, ErrorUtils.getErrorMessage(StreamsActivity.this, e));
					}
					// The dismiss runs whether addFolder succeeded or threw. The progress dialog
					// is not cancelable, so this is the only way it closes: here, or once a rotation
					// destroyed this screen, on the one that took its place.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// A live instance dismisses its own dialog. After a rotation, the new
							// instance has recreated the dialog from saved state, so it is removed
							// there instead.
							if (!mDestroyed) {
								dismissDialog(ADD_FOLDER_PROGRESS_DIALOG);
							} else if (sCurrent != null) {
								sCurrent.removeDialog(ADD_FOLDER_PROGRESS_DIALOG);
							}
						}
					});
				}
			}.start();
		}
	}

	private void performSetFolder(final long streamId, final long folderId) {
		final Stream stream = StreamsStore.getShared().get(streamId);
		// The call is skipped when the stream is already in the target folder, for example
		// getFolder() 5 and folderId 5. An id the store does not know is still sent.
		if (stream == null || stream.getFolder() != folderId) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						StreamsStore.getShared().setStreamFolder(streamId, folderId);
					} catch (GarnotraException e) {
						Log.e(LOGTAG, ErrorUtils.getErrorMessage(StreamsActivity.this, e));
					}
				}
			}).start();
		}
	}

	// UI listeners
	// ////////////////////////////////////////////////////
	public void onHomeClick(View v) {
		HomeActivity.show(this);
	}

	private final View.OnClickListener mAddClickedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showAddContentMenu();
		}
	};

	/**
	 * refresh touches the adapter and views, so it is posted to the UI thread whichever thread
	 * sends the event.
	 */
	private final EventCenter.EventListener mStreamsUpdateListener = new EventCenter.EventListener() {

		@Override
		public void onEvent(EventCenter.Event event) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					refresh();
				}
			});
		}
	};

	// Select folder dialog
	// ////////////////////////////////////////////////////
	private static class FoldersAdapter extends ArrayAdapter<String> {

		private final List<FolderStream> mFolders;

		/**
		 * Returns a new instance of {@link FoldersAdapter}.
		 */
		public static FoldersAdapter create(Context context) {
			// Collects every FolderStream in the store, sorts them by title ignoring case, and
			// builds a matching titles list. For folders "b" and "A", the result is titles ["no
			// folder", "A", "b"] with folders [null, A, b].
			ArrayList<FolderStream> folders = new ArrayList<FolderStream>();

			Map<Long, Stream> streams = StreamsStore.getShared().getAll();
			for (Stream stream : streams.values()) {
				if (stream instanceof FolderStream) folders.add((FolderStream) stream);
			}

			Comparator<Stream> streamComparator = new Comparator<Stream>() {

				@Override
				public int compare(Stream stream1, Stream stream2) {
					return stream1.getTitle().compareToIgnoreCase(stream2.getTitle());
				}
			};

			Collections.sort(folders, streamComparator);

			ArrayList<String> titles = new ArrayList<String>();
			for (FolderStream folder : folders) {
				titles.add(folder.getTitle());
			}

			// First entry means "no folder"
			folders.add(0, null);
			titles.add(0, context.getString(R.string.streams_no_folder));

			return new FoldersAdapter(context, titles, folders);
		}

		private FoldersAdapter(Context context, List<String> titles, List<FolderStream> folders) {
			super(context, android.R.layout.simple_list_item_1, android.R.id.text1, titles);
			mFolders = folders;
		}

		public FolderStream getFolder(int position) {
			// The position is the index the dialog reports for the clicked title. 0 returns null.
			return mFolders.get(position);
		}

	};

	// ViewState
	// ////////////////////////////////////////////////////
	private final ViewStateSwitcher.ViewState mState = new ViewStateSwitcher.BaseViewState() {

		@Override
		public boolean isLoading() {
			// The loading state follows the shared store, the same flag the title bar spinner
			// uses.
			return StreamsStore.getShared().isLoading();
		}

		@Override
		public ViewStateSwitcher.StateDisplay getLoadingDisplay() {
			return ViewStateSwitcher.StateDisplay.ALWAYS;
		}
	};

}
