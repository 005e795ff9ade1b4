/*
 * At process start, onCreate loads the saved configuration, writes the app-wide globals, and
 * attaches resolver-backed persistence delegates to the core stores and to the static item and
 * iterator classes. It then registers the local streams ahead of the stored ones, starts
 * connectivity listening and the feedback daemon, and registers every item action with its flags.
 * Last, it rebuilds each outside service whose credentials are found in the configuration.
 * Delegates are attached before anything loads through them. postLoginConfiguration runs later and
 * saves through the configuration delegate set here.
 */
package com.garnotra.client.android;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garnotra.client.android.actions.ActionAdder;
import com.garnotra.client.android.actions.ActionConsts;
import com.garnotra.client.android.actions.DMTwitterAction;
import com.garnotra.client.android.actions.FavoriteAction;
import com.garnotra.client.android.actions.ReplyTwitterAction;
import com.garnotra.client.android.actions.RetweetAction;
import com.garnotra.client.android.actions.ShareAction;
import com.garnotra.client.android.actions.ShareBuzzAction;
import com.garnotra.client.android.actions.ShareFacebookAction;
import com.garnotra.client.android.actions.ShareTwitterAction;
import com.garnotra.client.android.actions.UnfavoriteAction;
import com.garnotra.client.android.actions.ViewSourceAction;
import com.garnotra.client.android.actions.ViewStreamAction;
import com.garnotra.client.android.images.ImagesStore;
import com.garnotra.client.android.persistence.ConfigurationPersistence;
import com.garnotra.client.android.persistence.ImagesStorePersistence;
import com.garnotra.client.android.persistence.ItemPersistence;
import com.garnotra.client.android.persistence.IteratorPersistence;
import com.garnotra.client.android.persistence.OfflineItemsIteratorPersistence;
import com.garnotra.client.android.persistence.ReadItemsIteratorPersistence;
import com.garnotra.client.android.persistence.SavedItemsIteratorPersistence;
import com.garnotra.client.android.persistence.StreamPersistence;
import com.garnotra.client.android.utils.ConnectivityUtils;
import com.garnotra.client.android.utils.FacebookAdapter;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.actions.ActionsManager;
import com.garnotra.client.core.actions.DeleteAction;
import com.garnotra.client.core.actions.ItemAction;
import com.garnotra.client.core.actions.SetReadAction;
import com.garnotra.client.core.actions.SetSavedAction;
import com.garnotra.client.core.actions.SetUnreadAction;
import com.garnotra.client.core.actions.SetUnsavedAction;
import com.garnotra.client.core.bundles.BundlesStore;
import com.garnotra.client.core.feedbacks.FeedbacksQueue;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;
import com.garnotra.client.core.iterators.IteratorsStore;
import com.garnotra.client.core.iterators.OfflineItemsIterator;
import com.garnotra.client.core.iterators.ReadItemsIterator;
import com.garnotra.client.core.iterators.SavedItemsIterator;
import com.garnotra.client.core.iterators.ServerIterator;
import com.garnotra.client.core.services.facebook.FacebookService;
import com.garnotra.client.core.services.google.BuzzService;
import com.garnotra.client.core.services.google.ReaderService;
import com.garnotra.client.core.services.instapaper.InstapaperService;
import com.garnotra.client.core.services.twitter.TwitterService;
import com.garnotra.client.core.streams.OfflineItemsStream;
import com.garnotra.client.core.streams.ReadItemsStream;
import com.garnotra.client.core.streams.SavedItemsStream;
import com.garnotra.client.core.streams.Stream;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.client.core.user.User;
import com.garnotra.log.Log;

import java.util.Arrays;

/**
 * Wires the core singletons to their Android persistence, settings and actions when the process
 * starts.
 */
public class GarnotraApplication extends Application
{
	/**
	 * Tag for the log entry written when the package version lookup fails.
	 */
	private static final String LOGTAG = GarnotraApplication.class.getSimpleName();
	
	public static final String DEFAULT_API_HOSTNAME = "api.garnotra.example";
	public static final String APP_KEY = "YOUR_APP_KEY";
	public static final String APP_SECRET = "YOUR_APP_SECRET";
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Configuration, for the user who was logged in last
		Config conf = Config.getShared();
		// The delegate is set before loadFromPersistence so that the load reads through the
		// Android store.
		conf.setPersistenceDelegate(new ConfigurationPersistence(this));
		conf.loadFromPersistence();
		conf.setCurrentUser(conf.getGlobalString("activeUser"));
		
		// Application globals; a host chosen from the server menu is kept
		if (!conf.hasGlobal("apiHostname"))
		{
			// This default applies only when no host has been saved, so a host chosen earlier
			// survives restarts.
			conf.setGlobalString("apiHostname", DEFAULT_API_HOSTNAME);
		}
		// Unlike apiHostname, these globals are rewritten on every start, so the values built into
		// the app replace any saved ones.
		conf.setGlobalString("appKey", APP_KEY);
		conf.setGlobalString("appSecret", APP_SECRET);
		conf.setGlobalString("appIdentifier", getPackageName());
		// True exactly when the installed package carries the debuggable flag; any other flag bits
		// do not affect it.
		conf.setGlobalBoolean("appInternal", (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		conf.setGlobalString("facebookAppId", FACEBOOK_APP_ID);
		try
		{
			// Flags 0 asks for no extra package data, since only versionName and versionCode are
			// read; a versionCode of 42 is stored as the string "42".
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			conf.setGlobalString("appVersion", info.versionName);
			conf.setGlobalString("appBuild", String.valueOf(info.versionCode));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// When the lookup fails, appVersion and appBuild are left as they were.
			Log.e(LOGTAG, "Couldn't read the package version", e);
		}
		
		// Persistence delegates
		ContentResolver resolver = getContentResolver();
		// One instance serves both the items store and the static Item delegate, so both write
		// through the same object.
		ItemPersistence itemPersistence = new ItemPersistence(resolver);
		ItemsStore.getShared().setPersistenceDelegate(itemPersistence);
		Item.setPersistenceDelegate(itemPersistence);
		StreamsStore.getShared().setPersistenceDelegate(new StreamPersistence(resolver));
		// One IteratorPersistence likewise backs the iterators store and the default for server
		// iterators, while each of the three local iterator kinds gets its own delegate.
		IteratorPersistence iteratorPersistence = new IteratorPersistence(resolver);
		IteratorsStore.getShared().setPersistenceDelegate(iteratorPersistence);
		ServerIterator.setDefaultPersistenceDelegate(iteratorPersistence);
		SavedItemsIterator.setPersistenceDelegate(new SavedItemsIteratorPersistence(resolver));
		ReadItemsIterator.setPersistenceDelegate(new ReadItemsIteratorPersistence(resolver));
		OfflineItemsIterator.setPersistenceDelegate(new OfflineItemsIteratorPersistence(resolver));
		// ImagesStore reads this storage before downloading and writes each successful download to
		// it.
		ImagesStore.getShared().setStorageDelegate(new ImagesStorePersistence(resolver));
		
		// Local streams, then the streams stored last time
		StreamsStore streams = StreamsStore.getShared();
		streams.setConstantStreams(Arrays.<Stream>asList(
				new SavedItemsStream(SavedItemsStream.STREAM_ID, getString(R.string.saveditems_stream_name),
						getString(R.string.saveditems_stream_desc), "resid://ic_stream_saveditems"),
				new ReadItemsStream(ReadItemsStream.STREAM_ID, getString(R.string.readitems_stream_name),
						getString(R.string.readitems_stream_desc), "resid://ic_stream_readitems"),
				new OfflineItemsStream(OfflineItemsStream.STREAM_ID, getString(R.string.offlineitems_stream_name),
						getString(R.string.offlineitems_stream_desc), null)));
		streams.loadFromPersistence();
		
		ConnectivityUtils.getShared().startListening(this);
		FeedbacksQueue.getShared().startDaemon();
		
		// Actions
		Item.setActionsDelegate(new ActionAdder());
		// Registration follows this array order.
		ItemAction[] actions = {
				new SetUnreadAction(), new SetReadAction(), new DeleteAction(), new SetSavedAction(),
				new SetUnsavedAction(), new ShareAction(), new ViewStreamAction(), new RetweetAction(),
				new ViewSourceAction(), new ShareTwitterAction(), new ShareFacebookAction(),
				new ShareBuzzAction(), new ReplyTwitterAction(), new DMTwitterAction(),
				new FavoriteAction(), new UnfavoriteAction() };
		for (ItemAction action : actions)
		{
			// Each action's flags are looked up by its key; for example, ViewSourceAction is
			// registered with the flags for key 2003.
			ActionsManager.getShared().registerAction(action, ActionConsts.getFlags(action.getActionKey()));
		}
		
		// Bundles are marked invalid whenever the streams are updated.
		BundlesStore.getShared().setInvalidateOnStreamsUpdate(true);
		
		// Services saved for the current user; otherwise only a profile update builds them
		User user = User.getCurrent();
		// Each service is built only when its first key is present, and the keys that go with it
		// are read without a check.
		if (conf.has("twitterAccessToken"))
		{
			user.setTwitterService(new TwitterService(conf.getString("twitterAccessToken"),
					conf.getString("twitterTokenSecret"), conf.getString("twitterUsername")));
		}
		if (conf.has("fbAccessToken"))
		{
			FacebookService facebookService = new FacebookService(conf.getString("fbAccessToken"),
					conf.getString("fbUserId"));
			user.setFacebookService(facebookService);
			// The Facebook delegate is attached after the service is handed to the user.
			facebookService.setFacebookDelegate(new FacebookAdapter());
		}
		// The Buzz service is built from the google-prefixed keys.
		if (conf.has("googleAccessToken"))
		{
			user.setBuzzService(new BuzzService(conf.getString("googleAccessToken"),
					conf.getString("googleTokenSecret"), conf.getString("googleUserId")));
		}
		if (conf.has("readerAccessToken"))
		{
			user.setReaderService(new ReaderService(conf.getString("readerAccessToken"),
					conf.getString("readerTokenSecret")));
		}
		// Instapaper is the only service here built from a username and password rather than a
		// token.
		if (conf.has("instapaperUsername"))
		{
			user.setInstapaperService(new InstapaperService(conf.getString("instapaperUsername"),
					conf.getString("instapaperPassword")));
		}
	}
	
	/**
	 * Runs once a login or registration succeeds: Home then offers to move the database to the
	 * SD card.
	 */
	public static void postLoginConfiguration()
	{
		Config conf = Config.getShared();
		// The flag is a global rather than a per-user value.
		conf.setGlobalBoolean("offerSdcardDatabase", true);
		// The flag is saved at once so that it survives a process restart before Home reads it.
		conf.saveToPersistence();
	}
}
