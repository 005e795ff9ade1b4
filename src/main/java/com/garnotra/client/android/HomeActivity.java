/*
 * Runs the app's home screen: a grid of buttons for content, subscribed streams and three social
 * services (Twitter, Facebook, Buzz, numbered 0, 1 and 2 throughout), plus a login bar or an
 * intuition bar depending on login state. The user state comes from User, Config and StreamsStore,
 * and refresh() restyles the buttons to match it. Background work such as adding a service stream
 * or moving the database to the SD card runs in static AsyncTasks. Their outcome returns only
 * through EventCenter events, which the UIEventListener fields turn back into dialog removal,
 * toasts and another refresh. Account listeners live from onCreate to onDestroy; the other
 * listeners live from onStart to onStop.
 */
package com.garnotra.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.images.ImagesStore;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.android.utils.ConnectivityUtils;
import com.garnotra.client.android.utils.FixedProgressDialog;
import com.garnotra.client.android.utils.StorageUtils;
import com.garnotra.client.android.utils.TipDialog;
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

public class HomeActivity extends Activity {
	public static final String LOGTAG = "HomeActivity";

	/**
	 * Compared against seconds, not milliseconds, because ensureContent divides the current time
	 * by 1000 before subtracting the stored "lastProfileUpdate".
	 */
	private static final int PROFILE_UPDATE_INTERVAL_SECS = 5 * 60; // 5 minutes
	// Request codes
	private static final int REQUESTCODE_SERVER = 0;
	/**
	 * Shared by the connect screens of all three services; a non-cancelled result only triggers
	 * refresh(), so the user must tap the service button again to add its stream.
	 */
	private static final int REQUESTCODE_CONNECT = 1;

	// Dialog IDs
	private static final int DIALOG_ADDSTREAM_PROGRESS = 0;
	/**
	 * Ids for the managed dialogs built in onCreateDialog; the two progress ids are removed with
	 * removeDialog by the event listeners.
	 */
	private static final int DIALOG_SDCARD_CONFIRM = 1;
	private static final int DIALOG_SDCARD_PROGRESS = 2;
	private static final int DIALOG_STATUSUPDATE = 3;

	// Event types
	private static final String SOCIAL_STREAM_ADDED = "socialStreamAdded";

	// Misc
	private TitleBar mTitleBar;
	/**
	 * Holds the last login or error alert so onStop can dismiss it; only showLoginAlert and
	 * mStreamAddedListener assign it.
	 */
	private Dialog mAlert;
	/**
	 * Values of the "homeScreenVisits" counter at which showTip shows a tutorial; past the widget
	 * value the counter stops growing.
	 */
	private static final int VISITS_TIP_WELCOME = 0;
	private static final int VISITS_TIP_WIDGET = 10;

	/**
	 * Starts the HomeActivity.
	 * 
	 * @param context
	 */
	public static void show(final Context context) {
		final Intent intent = new Intent(context, HomeActivity.class);
		// With CLEAR_TOP and SINGLE_TOP together, an existing home instance is reused and brought
		// forward, and any activities above it in the task are closed rather than a second home
		// screen being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isLogged = User.getCurrent().isLoggedIn();
		// Only a launcher start by a logged-in user with a non-zero "startupScreen" setting skips
		// the home screen. It opens the iterator on stream 0 and finishes at once, so none of the
		// setup below runs for that instance.
		if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && isLogged
				&& Config.getShared().getInt("startupScreen") != 0) {
			IteratorActivity.show(this, 0L);
			finish();
		} else {
			// Registered here rather than in onStart so that a login or logout happening while
			// this screen is stopped still finishes it; onDestroy removes this listener.
			EventCenter.getShared().addListener("logout",
					mAccountChangeListener);
			EventCenter.getShared().addListener(
					"loginFinished", mAccountChangeListener);
			setContentView(R.layout.activity_home);
			setupClickEvents();
			mTitleBar = TitleBar.from(this);
			mTitleBar.setLogoEnabled(false);
			mTitleBar.setTitle(R.string.app_name);
			showTip();
		}
	}

	private void setupClickEvents() {
		final View loginButton = findViewById(R.id.login_bar).findViewById(
				R.id.button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				onLoginClick(view);
			}
		});
		findViewById(R.id.home_btn_content).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						onContentClick(view);
					}
				});
		findViewById(R.id.home_btn_streams).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						onStreamsClick(view);
					}
				});

		findViewById(R.id.home_btn_twitter).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						onTwitterClick(view);
					}
				});

		findViewById(R.id.home_btn_facebook).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						onFacebookClick(view);
					}
				});
		findViewById(R.id.home_btn_buzz).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						onBuzzClick(view);
					}
				});

		// The intuition bar may be missing from the layout
		View intuitionBar = findViewById(R.id.intuition_bar);
		if (intuitionBar != null) {

			intuitionBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					onIntuitionClick(view);
				}
			});
		}
	}

	private void showTip() {
		final Config conf = Config.getShared();
		// The SD card offer is made at most once: the global flag is removed and saved before the
		// dialog is shown, so declining with "not now" does not bring it back.
		if (User.getCurrent().isLoggedIn() && StorageUtils.isAccessible()
				&& conf.getGlobalBoolean("offerSdcardDatabase")) {
			conf.removeGlobal("offerSdcardDatabase");
			conf.saveToPersistence();
			// When the database already lives on the SD card, nothing is asked and control falls
			// through to the tutorial tips below.
			if (!conf.getGlobalBoolean("sdcardDatabase")) {
				showDialog(DIALOG_SDCARD_CONFIRM);
				return;
			}
		}

		// Show tutorials for some firsts
		int visits = conf.getGlobalInt("homeScreenVisits");
		// Trace: 0 shows the welcome tip and stores 1; 1 to 9 only increment; 10 shows the widget
		// tip and stores 11; 11 or more returns early, so the counter stops at 11.
		if (visits == VISITS_TIP_WELCOME) {
			TipDialog.show(this, TipDialog.Tip.WELCOME);
		} else if (visits == VISITS_TIP_WIDGET) {
			TipDialog.show(this, TipDialog.Tip.WIDGET);
		} else if (visits > VISITS_TIP_WIDGET) {
			return;
		}
		conf.setGlobalInt("homeScreenVisits", visits + 1);
		conf.saveToPersistence();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// ensureContent may start async profile or stream updates; the listeners registered just
		// after it pick up the resulting events.
		Analytics.getShared().trackPageView(AnalyticsPage.HOME);
		ensureContent();
		// These four listeners are paired with the removals in onStop, so events arriving while
		// the screen is stopped are not delivered here.
		EventCenter.getShared().addListener("profileUpdated",
				mProfileUpdatedListener);
		EventCenter.getShared().addListener(
				"streamsUpdateFinished", mStreamsUpdateListener);
		EventCenter.getShared().addListener("databaseMigrated",
				mDatabaseMigratedListener);
		EventCenter.getShared().addListener(SOCIAL_STREAM_ADDED,
				mStreamAddedListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume so the buttons reflect logins, connections and subscriptions made
		// in other activities.
		refresh();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissed so an alert does not stay attached to a window this activity no longer shows.
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
		EventCenter.getShared().removeListener(mProfileUpdatedListener);
		EventCenter.getShared().removeListener(mStreamsUpdateListener);
		EventCenter.getShared().removeListener(mStreamAddedListener);
		EventCenter.getShared().removeListener(mDatabaseMigratedListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with the registration in onCreate, not onStart.
		EventCenter.getShared().removeListener(mAccountChangeListener);
	}

	private void refresh() {
		final User user = User.getCurrent();
		final Resources res = getResources();

		// Overall layout
		mTitleBar.removeRightButton(TitleBar.Button.COMPOSE);

		// Buttons
		final Button streamsButton = (Button) findViewById(R.id.home_btn_streams);
		final Button twitterButton = (Button) findViewById(R.id.home_btn_twitter);
		final Button facebookButton = (Button) findViewById(R.id.home_btn_facebook);
		final Button buzzButton = (Button) findViewById(R.id.home_btn_buzz);

		// Login bar
		final View loginBar = findViewById(R.id.login_bar);
		final View intuitionBar = findViewById(R.id.intuition_bar);
		final int buttonTextColor = res.getColor(R.color.home_text);
		final int buttonTextColorDisabled = res
				.getColor(R.color.home_text_disabled);

		/* Logged in, not logged in */
		if (user.isLoggedIn() == true) {
			mTitleBar.addRightButton(TitleBar.Button.COMPOSE, mOnComposeClick);

			if (loginBar != null) {
				loginBar.setVisibility(View.GONE);
			}
			// The intuition bar may be missing from the layout
			if (intuitionBar != null) {
				intuitionBar.setVisibility(View.VISIBLE);

				// The stored level picks both a drawable and a string by name, e.g. level 3 looks
				// up resources named "intuition_level3".
				int level = Config.getShared().getInt("meterIndex", 0);
				String resName = "intuition_level" + level;
				int drawableId = res.getIdentifier(resName, "drawable",
						getPackageName());
				ImageView imageView = (ImageView) intuitionBar
						.findViewById(R.id.image);
				imageView.setImageResource(drawableId);

				int stringId = res.getIdentifier(resName, "string",
						getPackageName());
				TextView levelView = (TextView) intuitionBar
						.findViewById(R.id.level);
				levelView.setText(stringId);
			}

			streamsButton.setCompoundDrawablesWithIntrinsicBounds(null,
					res.getDrawable(R.drawable.ic_home_streams), null, null);
			streamsButton.setTextColor(buttonTextColor);

			// Twitter and Buzz look active only when the user has the service connected and a
			// stream for that service id exists; Facebook below checks the stream alone.
			if (user.getTwitterService() != null
					&& StreamsStore.getShared().getServiceStream(0) != null) {
				twitterButton.setCompoundDrawablesWithIntrinsicBounds(null,
						res.getDrawable(R.drawable.ic_home_twitter), null, null);
				twitterButton.setTextColor(buttonTextColor);
				twitterButton.setFocusable(true);
			} else {
				twitterButton.setCompoundDrawablesWithIntrinsicBounds(null,
						res.getDrawable(R.drawable.ic_home_twitter_disabled),
						null, null);
				twitterButton.setTextColor(buttonTextColorDisabled);
				twitterButton.setFocusable(false);
			}

			if (StreamsStore.getShared().getServiceStream(1) != null) {
				facebookButton.setCompoundDrawablesWithIntrinsicBounds(null,
						res.getDrawable(R.drawable.ic_home_facebook), null,
						null);
				facebookButton.setTextColor(buttonTextColor);
				facebookButton.setFocusable(true);
			} else {
				facebookButton
						.setCompoundDrawablesWithIntrinsicBounds(null,
								res.getDrawable(R.drawable.ic_home_facebook_disabled),
								null, null);
				facebookButton.setTextColor(buttonTextColorDisabled);
				facebookButton.setFocusable(false);
			}

			if (user.getBuzzService() != null
					&& StreamsStore.getShared().getServiceStream(2) != null) {
				buzzButton.setCompoundDrawablesWithIntrinsicBounds(null,
						res.getDrawable(R.drawable.ic_home_buzz), null, null);
				buzzButton.setTextColor(buttonTextColor);
				buzzButton.setFocusable(true);
			} else {
				buzzButton.setCompoundDrawablesWithIntrinsicBounds(null,
						res.getDrawable(R.drawable.ic_home_buzz_disabled),
						null, null);
				buzzButton.setTextColor(buttonTextColorDisabled);
				buzzButton.setFocusable(false);
			}
		} else {
			// The disabled look is only visual: click listeners stay attached, and each handler
			// checks login itself and shows the login alert.
			if (loginBar != null) {
				loginBar.setVisibility(View.VISIBLE);
			}

			if (intuitionBar != null) {
				intuitionBar.setVisibility(View.GONE);
			}

			streamsButton.setCompoundDrawablesWithIntrinsicBounds(null,
					res.getDrawable(R.drawable.ic_home_streams_disabled), null,
					null);
			streamsButton.setTextColor(buttonTextColorDisabled);
			streamsButton.setFocusable(false);

			twitterButton.setCompoundDrawablesWithIntrinsicBounds(null,
					res.getDrawable(R.drawable.ic_home_twitter_disabled), null,
					null);
			twitterButton.setTextColor(buttonTextColorDisabled);
			twitterButton.setFocusable(false);

			facebookButton
					.setCompoundDrawablesWithIntrinsicBounds(null,
							res.getDrawable(R.drawable.ic_home_facebook_disabled),
							null, null);
			facebookButton.setTextColor(buttonTextColorDisabled);
			facebookButton.setFocusable(false);

			buzzButton.setCompoundDrawablesWithIntrinsicBounds(null,
					res.getDrawable(R.drawable.ic_home_buzz_disabled), null,
					null);
			buzzButton.setTextColor(buttonTextColorDisabled);
			buzzButton.setFocusable(false);
		}
	}

	private void ensureContent() {
		final Config conf = Config.getShared();
		if (ConnectivityUtils.getShared().isConnected()
				&& User.getCurrent().isLoggedIn()) {
			final long lastProfileUpdate = conf.getLong("lastProfileUpdate", 0L);
			// Trace: with "lastProfileUpdate" at 0 the difference is the whole epoch time, so the
			// profile is refreshed; if it was stored 120 seconds ago, 120 is not over 300 and the
			// stream check runs instead.
			if ((System.currentTimeMillis() / 1000) - lastProfileUpdate > PROFILE_UPDATE_INTERVAL_SECS) {
				User.getCurrent().updateProfileAsync();
			} else {
				// Stream id 0 missing is taken as streams not yet loaded: the async update posts
				// "streamsUpdateFinished", whose listener calls refresh and this method again.
				final Stream stream = StreamsStore.getShared().get(0L);
				if (stream == null) {
					AlertUtils.showToast(this, R.string.home_streams_update);
					StreamsStore.getShared().updateFromServerAsync();
				}
			}
		}
	}

	public void onContentClick(final View view) {
		if (User.getCurrent().isLoggedIn()) {
			// A logged-in user opens stream 0; a logged-out user opens the fixed id -102 instead.
			IteratorActivity.show(this, 0L);
		} else {
			IteratorActivity.show(this, -102L);
		}
	}

	public void onStreamsClick(final View view) {
		if (User.getCurrent().isLoggedIn() == false) {
			showLoginAlert();
		} else if (StreamsStore.getShared().hasSubscriptions() == false) {
			AddContentActivity.show(this);
		} else {
			StreamsActivity.show(this);
		}
	}

	public void onTwitterClick(final View view) {
		showService(0);
	}

	public void onFacebookClick(final View view) {
		showService(1);
	}

	public void onBuzzClick(final View view) {
		showService(2);
	}

	public void onLoginClick(final View view) {
		LoginActivity.show(this);
	}

	public void onHomeClick(final View view) {

	}

	public void onIntuitionClick(final View view) {
		Analytics.getShared().trackPageView(AnalyticsPage.DIGITALINTUITION);
		int level = Config.getShared().getInt("meterIndex", 0);
		String url = "http://static.example/website/html/7/dimessages/digital_intuition_"
				+ level + ".html";

		WebviewDialog.show(this, url,
				getString(R.string.intuition_window_title));

	}

	// Helper used by onTwitterClick, onFacebookClick and onBuzzClick
	private void showService(final int serviceId) {
		if (User.getCurrent().isLoggedIn() == false) {
			showLoginAlert();
		} else {
			final Stream stream = StreamsStore.getShared().getServiceStream(
					serviceId);
			// An existing stream for the service opens directly; otherwise the matching add method
			// subscribes or connects. Ids other than 0, 1 and 2 match no case and do nothing.
			if (stream != null) {
				IteratorActivity.show(this, stream.getId());
			} else {
				switch (serviceId) {
				case 0:
					addTwitter();
					break;
				case 1:
					addFacebook();
					break;
				case 2:
					addBuzz();
				}
			}
		}
	}

	/**
	 * The progress dialog is not cancelable and is only removed by mDatabaseMigratedListener.
	 */
	private void migrateDatabase() {
		// The non-cancelable progress dialog is shown before the task starts, so it covers the
		// five-second wait and the migration.
		showDialog(DIALOG_SDCARD_PROGRESS);
		new MigrateDatabaseTask().execute();
	}

	private void showLoginAlert() {
		final AlertDialog.Builder b = new AlertDialog.Builder(this)
				.setTitle(R.string.home_logintip_title)
				.setMessage(R.string.home_logintip_text)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setNegativeButton(R.string.notnow_button_title, null)
				.setPositiveButton(R.string.login_button_title,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									final DialogInterface dialogInterface,
									final int i) {
								onLoginClick(null);
							}
						});
		// Kept in mAlert so onStop can dismiss it; the positive button opens the login screen.
		mAlert = b.show();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		boolean showMenu = false;
		// The menu appears for logged-in users or when the global "appInternal" flag is set; the
		// server item is visible only under that flag.
		if (User.getCurrent().isLoggedIn()
				|| Config.getShared().getGlobalBoolean("appInternal")) {
			showMenu = true;
			getMenuInflater().inflate(R.menu.home_options, menu);
			menu.findItem(R.id.menu_server).setVisible(
					Config.getShared().getGlobalBoolean("appInternal"));
		}
		return showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_search:
			onSearchRequested();
			break;

		case R.id.menu_statusupdate:
			// Reuses the title bar compose handler, which ignores its view argument, so passing
			// null is fine here.
			mOnComposeClick.onClick(null);
			break;

		case R.id.menu_settings:
			SettingsActivity.show(HomeActivity.this);
			break;

		case R.id.menu_server:
			// Opens an entry dialog prefilled with the current API hostname; its result comes back
			// in onActivityResult under REQUESTCODE_SERVER.
			String hostname = Config.getShared().getGlobalString(
					"apiHostname");
			String[] contents = new String[] { hostname };
			EntryDialog
					.show(this,
							REQUESTCODE_SERVER,
							getString(R.string.menu_server),
							contents,
							new String[1]);
			break;
		}
		return false;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUESTCODE_SERVER) {
			if (resultCode != Activity.RESULT_CANCELED) {
				// The first entry is the edited hostname; an empty value leaves the stored
				// hostname unchanged and shows no toast.
				final String[] host = data.getStringArrayExtra("entries");
				if (TextUtils.isEmpty(host[0]) == false) {
					Config.getShared().setGlobalString("apiHostname", host[0]);
					Config.getShared().saveToPersistence();
					AlertUtils.showToast(this,
							getString(R.string.server_changed, host[0]));
				}
			}
		} else if (requestCode == REQUESTCODE_CONNECT) {
			if (resultCode != Activity.RESULT_CANCELED) {
				this.refresh();
			}
		}
	}

	private void addTwitter() {
		Stream stream = StreamsStore.getShared().getServiceStream(0);
		// Rechecks the stream here as well, since this method tests subscription independently of
		// showService.
		if (stream != null) {
			AlertUtils.showToast(this, R.string.error_already_subscribed);
		} else {
			TwitterService twitterService = User.getCurrent()
					.getTwitterService();
			if (twitterService != null) {
				// The progress dialog stays until mStreamAddedListener removes it when the task's
				// event arrives.
				showDialog(DIALOG_ADDSTREAM_PROGRESS);
				new AddStreamTask().execute(0);
			} else {
				// Without a connected Twitter service the user connects first; on return only the
				// button states are refreshed.
				TwitterConnectActivity.show(this, REQUESTCODE_CONNECT);
			}
		}
	}

	private void addFacebook() {
		Stream stream = StreamsStore.getShared().getServiceStream(1);
		if (stream != null) {
			AlertUtils.showToast(this, R.string.error_already_subscribed);
		} else {
			FacebookService fbService = User.getCurrent().getFacebookService();
			if (fbService != null) {
				showDialog(DIALOG_ADDSTREAM_PROGRESS);
				new AddStreamTask().execute(1);
			} else {
				FacebookConnectActivity.show(this, REQUESTCODE_CONNECT);
			}
		}
	}

	private void addBuzz() {
		Stream stream = StreamsStore.getShared().getServiceStream(2);
		if (stream != null) {
			AlertUtils.showToast(this, R.string.error_already_subscribed);
		} else {
			GoogleService googleService = User.getCurrent()
					.getBuzzService();
			if (googleService != null) {
				showDialog(DIALOG_ADDSTREAM_PROGRESS);
				new AddStreamTask().execute(2);
			} else {
				GoogleConnectActivity.showForBuzz(this, REQUESTCODE_CONNECT);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		// Built once per id by the Activity's managed dialog mechanism and reused by later
		// showDialog calls until removeDialog discards it.
		case DIALOG_ADDSTREAM_PROGRESS:
			final ProgressDialog progressDialog = new FixedProgressDialog(this);
			progressDialog.setMessage(getString(R.string.addsocial_progress));
			// Not cancelable, so only removeDialog in mStreamAddedListener closes it.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			dialog = progressDialog;
			break;
		case DIALOG_SDCARD_CONFIRM:
			final AlertDialog.Builder sdcardConfirmBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.sdcard_dialog_title)
					.setMessage(R.string.sdcard_dialog_message)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setNegativeButton(R.string.notnow_button_title, null)
					.setPositiveButton(R.string.yes_button_title,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialogInterface,
										final int i) {
									// Starts the migration only on explicit consent; "not now"
									// just closes the dialog.
									migrateDatabase();
								}
							});
			dialog = sdcardConfirmBuilder.create();
			break;
		case DIALOG_SDCARD_PROGRESS:
			final ProgressDialog sdcardProgressDialog = new FixedProgressDialog(this);
			sdcardProgressDialog.setMessage(getString(R.string.sdcard_dialog_progress));
			sdcardProgressDialog.setCancelable(false);
			sdcardProgressDialog.setIndeterminate(true);
			dialog = sdcardProgressDialog;
			break;
		case DIALOG_STATUSUPDATE:
			// Shown by the compose handler when none of the three services is connected.
			AlertDialog.Builder statusUpdateBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.status_activity)
					.setMessage(R.string.status_notconnected)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.ok_button_title, null);
			dialog = statusUpdateBuilder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Static so it holds no reference to the activity; the result reaches the screen only as the
	 * SOCIAL_STREAM_ADDED event posted in onPostExecute.
	 */
	private static class AddStreamTask extends
			AsyncTask<Integer, Void, GarnotraException> {
		@Override
		protected GarnotraException doInBackground(final Integer... service) {
			int serviceId = service[0];
			GarnotraException exception = null;

			try {
				// A returned stream's id and the current time in milliseconds are stored in Config
				// before the stream list is reloaded from the server.
				Stream addedStream = CoreApi.getShared().streamsAddService(
						serviceId);
				if (addedStream != null) {
					Config.getShared().setLong("lastStreamAddedId",
							addedStream.getId());
					Config.getShared().setLong("lastStreamAddedTime",
							System.currentTimeMillis());
				}
				StreamsStore.getShared().updateFromServer();
			} catch (final GarnotraException e) {
				// Error code 112: the stream was already added, just refresh
				if (e.getErrorCode() != GarnotraException.ALREADY_SUBSCRIBED) {
					exception = e;
				} else {
					try {
						StreamsStore.getShared().updateFromServer();
					} catch (final GarnotraException e2) {
						exception = e2;
					}
				}
			}
			// Items are loaded only after a successful add or an already-subscribed refresh; any
			// other failure skips the load and is returned.
			if (exception == null) {
				// Try to load new items fast
				AndroidUtils.loadAllItems(true);
			}
			return exception;
		}

		@Override
		protected void onPostExecute(final GarnotraException exception) {
			// The exception, or null on success, travels as the event's error;
			// mStreamAddedListener reads it with getError.
			EventCenter.getShared().postEvent(SOCIAL_STREAM_ADDED,
					AddStreamTask.this, exception);
		}
	}

	/**
	 * Shows no result itself. DIALOG_SDCARD_PROGRESS is removed by mDatabaseMigratedListener when the
	 * "databaseMigrated" event arrives.
	 */
	private static class MigrateDatabaseTask extends
			AsyncTask<Void, Void, GarnotraException> {
		@Override
		protected GarnotraException doInBackground(final Void... ignored) {
			// Wait a few seconds before migrating
			try {
				// An interrupt just ends the wait early; the migration still proceeds.
				Thread.sleep(5000);
			} catch (final InterruptedException e) {
				// Ignore
			}

			// Clear the image cache
			ImagesStore.getShared().clear();

			GarnotraException exception;
			try {
				// A failure is caught and returned; the outcome reaches the screen only through
				// the "databaseMigrated" event.
				StorageUtils.migrateDatabase(true);
				exception = null;
			} catch (final GarnotraException e) {
				exception = e;
			}
			return exception;
		}
	}

	// ===========================================================
	// Events
	// ===========================================================
	private View.OnClickListener mOnComposeClick = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			User user = User.getCurrent();
			// Composing needs at least one connected service; with none, the explanatory dialog is
			// shown instead of opening the status screen.
			if (user.getTwitterService() == null
					&& user.getFacebookService() == null
					&& user.getBuzzService() == null) {
				showDialog(DIALOG_STATUSUPDATE);
			} else {
				StatusUpdateActivity.show(HomeActivity.this);
			}
		}
	};

	private UIEventListener mDatabaseMigratedListener = new UIEventListener(this) {
		@Override
		public void onUIEvent(final EventCenter.Event event) {
			// Removed, not just dismissed, so the next migration builds a fresh progress dialog; a
			// null error means success.
			removeDialog(DIALOG_SDCARD_PROGRESS);

			GarnotraException exception = event.getError();
			if (exception == null) {
				AlertUtils.showToast(HomeActivity.this,
						R.string.sdcard_success_external);
			} else {
				AlertUtils.showToast(HomeActivity.this, R.string.sdcard_error);
			}
		}
	};

	private UIEventListener mAccountChangeListener = new UIEventListener(this) {
		@Override
		public void onUIEvent(final EventCenter.Event event) {
			// Any login or logout closes this screen; a later show() call builds it again for the
			// new account state.
			finish();
		}
	};

	private UIEventListener mProfileUpdatedListener = new UIEventListener(this) {
		@Override
		public void onUIEvent(final EventCenter.Event event) {
			// Reruns the content check once the profile update reports back, so the stream check
			// can happen on this later pass.
			ensureContent();
		}
	};

	private UIEventListener mStreamsUpdateListener = new UIEventListener(this) {
		@Override
		public void onUIEvent(final EventCenter.Event event) {
			// Restyles the buttons for the new stream list, then checks again whether stream 0 is
			// still missing.
			refresh();
			ensureContent();
		}
	};

	private UIEventListener mStreamAddedListener = new UIEventListener(this) {
		@Override
		public void onUIEvent(final EventCenter.Event event) {
			// Closes the progress dialog on both outcomes; an error alert is kept in mAlert so
			// onStop can dismiss it, and success refreshes the buttons.
			removeDialog(DIALOG_ADDSTREAM_PROGRESS);

			GarnotraException exception = event.getError();

			if (exception != null) {
				mAlert = AlertUtils.showError(HomeActivity.this, exception);
			} else {
				AlertUtils.showToast(HomeActivity.this, R.string.addsocial_success);
				refresh();
			}
		}
	};
}
