/*
 * Shows one stream's items as a scrolling list, with a header row for the sort order and time
 * filter and a footer row for load state and item count. onCreate finds the stream and picks
 * options from the retained instance, then the launching intent, then the stream's defaults. It
 * gets an Iterator from the shared store and wraps it in an IteratorAdapter. Loads run on a
 * background thread, and their results come back only through the "iteratorLoadStarted" and
 * "iteratorLoadFinished" events, which call refresh() to redraw the adapter, header, footer, state
 * view and title bar. Because the header sits at list position 0, list positions are one ahead of
 * adapter indexes.
 */
package com.garnotra.client.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnotra.client.android.actions.ActionConsts;
import com.garnotra.client.android.actions.ActionMenuBuilder;
import com.garnotra.client.android.actions.AndroidAction;
import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsEvent;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.images.DrawablesStore;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.android.utils.ConnectivityUtils;
import com.garnotra.client.android.utils.TipDialog;
import com.garnotra.client.android.utils.UIEventListener;
import com.garnotra.client.android.views.TitleBar;
import com.garnotra.client.android.views.ViewStateSwitcher;
import com.garnotra.client.android.views.ViewStateSwitcher.BaseViewState;
import com.garnotra.client.android.views.ViewStateSwitcher.ViewState;
import com.garnotra.client.android.widget.WidgetService;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.actions.ActionsManager;
import com.garnotra.client.core.actions.DeleteAction;
import com.garnotra.client.core.actions.ItemAction;
import com.garnotra.client.core.actions.ItemAction.ActionListener;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.client.core.events.EventCenter.Event;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.iterators.Iterator;
import com.garnotra.client.core.iterators.IteratorOptions;
import com.garnotra.client.core.iterators.IteratorOptions.Sort;
import com.garnotra.client.core.iterators.IteratorsStore;
import com.garnotra.client.core.streams.DemoStream;
import com.garnotra.client.core.streams.Stream;
import com.garnotra.client.core.streams.Stream.Capability;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;

/**
 * The listeners and inner classes read mIterator, mAdapter, mOptions and mError when they run, not
 * when they were created, so after updateSource they act on the new iterator.
 */
public class IteratorActivity extends ListActivity {

	/**
	 * Intent extra keys written by show() and read back in onCreate.
	 */
	public static final String EXTRA_STREAM_ID = "streamId";
	public static final String EXTRA_ITERATOR_OPTIONS = "iteratorOptions";

	private static final String LOGTAG = IteratorActivity.class.getSimpleName();
	private TitleBar mTitleBar;
	private Stream mStream;
	private Iterator mIterator;
	private IteratorOptions mOptions;
	private IteratorAdapter mAdapter;
	private Header mHeader;
	private Footer mFooter;
	/**
	 * Error from the last finished load of mIterator, or null. loadItems clears it and the finish
	 * listener sets it. While it is set, onScroll won't load more, so the user has to tap the
	 * footer or refresh.
	 */
	private GarnotraException mError;
	/**
	 * Chooses between the list, loading, error and empty views by asking mState.
	 */
	private ViewStateSwitcher mStateSwitcher;

    //number of millis since stream was added after which we stop
    //treating an empty stream as newly added
    private static final int STREAM_ADD_TIME_MILLIS = 5 * 60 * 1000;

    public static void show(Context context, long streamId) {
        show(context, streamId, null);
    }

    /**
     * The options extra is left out when null, so onCreate falls back to retained or default
     * options.
     */
    public static void show(Context context, long streamId, IteratorOptions options) {
        Intent intentIterator = new Intent(context, IteratorActivity.class);
        intentIterator.putExtra(EXTRA_STREAM_ID, streamId);
        if (options != null) {
            intentIterator.putExtra(EXTRA_ITERATOR_OPTIONS, options);
        }
        context.startActivity(intentIterator);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stream ID provided in the launching intent
		long streamId = getIntent().getLongExtra(EXTRA_STREAM_ID, 0);


        // MyContent
        if (streamId == DemoStream.STREAM_ID) {
            // The demo stream is built fresh here rather than looked up in StreamsStore.
            mStream = new DemoStream(DemoStream.STREAM_ID, "My Content", null, null);
        }
		// Other regular streams
		else {
			mStream = StreamsStore.getShared().get(streamId);
		}
		// With no stream the activity finishes before any field below is set.
		if (mStream == null) {
			Log.e(LOGTAG, "Stream object couldn't be found: " + streamId);
			finish();
		} else {
			// Options stored previously to survive an orientation change
			mOptions = (IteratorOptions) getLastNonConfigurationInstance();
			if (mOptions == null) {
			    // Options passed in the launching intent
			    mOptions = (IteratorOptions) getIntent().getSerializableExtra(EXTRA_ITERATOR_OPTIONS);
			    if (mOptions == null) {
			        // Finally, default options for this stream
			        mOptions = mStream.getDefaultOptions();
			    }
			}

			Analytics.getShared().trackEvent(AnalyticsEvent.STREAM_VIEW, "", 0);
			// The iterator comes from a shared store and may already hold items from an earlier
			// visit, which is why loading below is conditional.
			mIterator = IteratorsStore.getShared().get(mStream, mOptions, true);
			mAdapter = new IteratorAdapter(this, mIterator);

			View contentView = LayoutInflater.from(this).inflate(R.layout.activity_list_stateful, null);
			setContentView(contentView);

			// SetupList

			ListView listView = getListView();
			// The scroll listener drives paging and prefetching.
			listView.setOnScrollListener(mScrollListener);

			// Register for context menu - no context menu for demo stream
			if (streamId != DemoStream.STREAM_ID) {
			    // Only non-demo streams get long-press actions.
			    registerForContextMenu(listView);
			}

			// SetupStateSwitcher

			// state switcher reuses the content view
			mStateSwitcher = new ViewStateSwitcher(listView, mState, contentView);

			// SetupTitleBar

			mTitleBar = new TitleBar(findViewById(R.id.titlebar));

			// No buttons for demo stream
			if (streamId != DemoStream.STREAM_ID) {
			    User u = User.getCurrent();
			    // The compose button appears only if the user has at least one of the three
			    // services. The click handler checks again at click time.
			    if (u.getTwitterService() != null || u.getFacebookService() != null || u.getBuzzService() != null) {
			        mTitleBar.addRightButton(TitleBar.Button.COMPOSE, mOnComposeClick);
			    }
	            mTitleBar.addRightButton(TitleBar.Button.REFRESH, mRefreshClickedListener);
			}

			// 1. Build header & footer where we'll show current options and iterator state
			mHeader = new Header();
			// Header and footer must exist before refresh() or the listeners run, since both are
			// redrawn there.
			mFooter = new Footer();

			// 2. Add header & footer to the list
			listView.addHeaderView(mHeader.getView());
			// Both are added before setListAdapter below, which older ListView versions require.
			listView.addFooterView(mFooter.getView());

			// 3. Set the adapter
			setListAdapter(mAdapter);

			// 4. Load items in background now that the list has been properly initialized
			if (mAdapter.isEmpty() || mIterator.isExpired()) {
				// A cached, unexpired iterator is shown as is. Otherwise a full refresh is
				// requested.
				loadItems(true);
			}

			// Shown after setup, so the dialog sits over a built list.
			showTip();
		}
	}

    /**
     * Each tip is shown once, ever: its global flag is set and persisted right after showing. The
     * relevance tip is for stream id 0, and only when that stream's default sort is publish time.
     */
    private void showTip() {
        Config conf = Config.getShared();

        // Demo tip
        if (!conf.getGlobalBoolean("demoTipShown") && mStream.getId() == DemoStream.STREAM_ID) {
            TipDialog.show(this, TipDialog.Tip.DEMO_STREAM);
            conf.setGlobalBoolean("demoTipShown", true);
            conf.saveToPersistence();
        }
        // Relevance tip - shown when viewing default landing stream page
        else if (!conf.getGlobalBoolean("relevanceTipShown")) {
            if (mStream.getId() == 0L) {
                IteratorOptions options = mStream.getDefaultOptions();
                if (options.getSort().equals(IteratorOptions.Sort.PUBLISH_TIME)) {
                    TipDialog.show(this, TipDialog.Tip.RELEVANCE);
                    conf.setGlobalBoolean("relevanceTipShown", true);
                    conf.saveToPersistence();
                }
            }
        }
    }

	/**
	 * Swaps in a new stream or options pair. The new adapter is set and refresh() runs before
	 * loading, so the header shows the new sort at once. Events from the old iterator fail the
	 * poster check in the listeners and are ignored.
	 */
	private void updateSource(Stream stream, IteratorOptions options) {
		mStream = stream;
		mOptions = options;
		mIterator = IteratorsStore.getShared().get(mStream, mOptions, true);
		mAdapter = new IteratorAdapter(this, mIterator);
		setListAdapter(mAdapter);
		refresh();
		if (mAdapter.isEmpty() || mIterator.isExpired()) {
			// Switches to the loading view before the background load starts.
			mStateSwitcher.showLoading();
			loadItems(true);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returned to onCreate through getLastNonConfigurationInstance after a configuration
		// change.
		return mOptions;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The page view is recorded per sort mode: relevance for RANK, time for all others.
		Analytics.getShared().trackPageView(
		        mOptions.getSort() == Sort.RANK ? AnalyticsPage.ITERATOR_RELEVANCE : AnalyticsPage.ITERATOR_TIME);

		// Add event listeners
		EventCenter.getShared().addListener("iteratorLoadStarted", mLoadStartedListener);
		// Listeners exist only between onStart and onStop, so events sent while stopped are
		// missed. The refresh() right after catches up with any load that finished in the
		// meantime.
		EventCenter.getShared().addListener("iteratorLoadFinished", mLoadFinishedListener);

		// Refresh current state
		refresh();

		// Starts fetching content for the rows visible now.
		prefetchContents();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Remove event listeners
		EventCenter.getShared().removeListener(mLoadStartedListener);
		// Must pair with the adds in onStart, or a stopped activity would keep receiving events.
		EventCenter.getShared().removeListener(mLoadFinishedListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the drawable callbacks held by the shared store.
		DrawablesStore.getShared().clearCallbacks();
	}

	/**
	 * Reloads the adapter's id list from the iterator and redraws every view that depends on
	 * iterator state. The refresh button shows a spinner while a load runs.
	 */
	private void refresh() {
		mAdapter.reload();
		mHeader.refresh();
		mFooter.refresh();
		mStateSwitcher.refresh();
		mTitleBar.setTitle(mStream.getTitle());
		mTitleBar.setProgressVisibility(TitleBar.Button.REFRESH, mIterator.isLoading());
		if (mAdapter.getCount() == 0) {
			// Re-set the adapter while the list is empty
			setListAdapter(mAdapter);
		}
	}

	//===============================================
	// UI Event Listeners
	//===============================================

    private View.OnClickListener mOnComposeClick = new View.OnClickListener() {
        // The services are rechecked because they may have changed since the button was added.
        public void onClick(View view) {
            User u = User.getCurrent();
            if (u.getTwitterService() != null || u.getFacebookService() != null || u.getBuzzService() != null) {
                StatusUpdateActivity.show(IteratorActivity.this);
            }
        }
    };

	private final OnClickListener mRefreshClickedListener = new OnClickListener() {
		public void onClick(View v) {
		    // The title bar refresh always does a full reload rather than appending.
		    Analytics.getShared().trackEvent(AnalyticsEvent.STREAM_REFRESH, "", 0);
			loadItems(true);
		}
	};

	private final OnScrollListener mScrollListener = new OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Visible content is prefetched only once scrolling stops, not on every scroll frame.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				prefetchContents();
				System.gc();
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Becomes true within two rows of the end. totalItemCount counts the header and footer
			// rows. For example, 20 items gives a total of 22, and firstVisibleItem 15 with 5
			// visible gives 15+5+2=22 >= 22, so more are loaded.
			boolean shouldLoadMore = ((totalItemCount > 0) && (firstVisibleItem + visibleItemCount + 2 >= totalItemCount));

			// See if we need to load more items
			if (shouldLoadMore
					&& mIterator.hasMore()
					&& !mIterator.isExpired()
					&& !mIterator.isLoading()
					&& mError == null
					&& ConnectivityUtils.getShared().isConnected()) {
				// Appends the next page. An expired iterator is left for an explicit tap or
				// refresh.
				loadItems(false);
			}
		}
	};

	private final UIEventListener mLoadStartedListener = new UIEventListener(this) {
		@Override
		public void onUIEvent(Event event) {
			// Ignores events from other iterators, including the one replaced by updateSource.
			if (event.getPoster() == mIterator) {
				refresh();
			}
		}
	};

	private final UIEventListener mLoadFinishedListener = new UIEventListener(this) {
		@Override
		public void onUIEvent(Event event) {
			if (event.getPoster() == mIterator) {
				// Set before refresh() so the footer and state view show the error.
				mError = event.getError();
				refresh();
				if (mError == null) {
					prefetchContents();
				} else {
					AlertUtils.showToast(IteratorActivity.this, mError);
				}
			}
			// We may have added some items which we need to be displayed in the widget
            Boolean reload = (Boolean) event.getData().get("reload");
            // This check sits outside the poster test, so the widget update follows any iterator's
            // load that reports a reload.
            if (reload != null && reload.booleanValue()) {
                WidgetService.requestUpdateAll(IteratorActivity.this);
            }
		}
	};

	/**
	 * Fetches items at adapter indexes from the first visible position up to, but not including,
	 * the last. It does nothing unless prefetch is allowed and the last visible position is below
	 * the item count. For example, positions 3 to 9 with 30 items fetch indexes 3 to 8.
	 */
	private void prefetchContents() {
		if (ConnectivityUtils.getShared().isPrefetchAllowed()) {
			ListView list = getListView();
			int firstPos = list.getFirstVisiblePosition();
			int lastPos = list.getLastVisiblePosition();
			if (lastPos < mAdapter.getCount()) {
				for (int i = firstPos; i < lastPos; i++) {
					Item item = (Item) mAdapter.getItem(i);
					item.fetch();
				}
			}
		}
	}

	/**
	 * Clearing mError first lets the footer and state view show loading instead of the old error.
	 * An expired iterator is always refreshed, even when the caller asked to append.
	 */
	private void loadItems(boolean refresh) {
		mError = null; //so it doesn't show the error until load is done
		final boolean doRefresh = refresh || mIterator.isExpired();
		new Thread("loadItems") {
			@Override
			public void run() {
				// Exceptions are swallowed on this thread, which reports nothing itself. The UI
				// hears the outcome only through the load events.
				try {
					// Page size comes from the "itemsCount" setting, 20 by default.
					int count = Config.getShared().getInt("itemsCount", 20);
					mIterator.loadItems(count, doRefresh);
				} catch (GarnotraException e) {
					// Ignored
				}
			}
		}.start();
	}

	//===============================================
	// UI Views
	//===============================================

	private class Footer {

		private View mView;
		private TextView mText;
		private TextView mSubtext;
		private ProgressBar mProgress;

		public Footer() {
			mView = LayoutInflater.from(IteratorActivity.this).inflate(R.layout.listitem_iterator_footer, null);
			mText = (TextView) mView.findViewById(R.id.text);
			mSubtext = (TextView) mView.findViewById(R.id.subtext);
			mProgress = (ProgressBar) mView.findViewById(R.id.progress);
		}

		public View getView() {
			return mView;
		}

		/**
		 * The footer text follows a fixed order: loading, then error, then no more items, then
		 * expired, then load more. The subtext formats the item count, so 20 loaded items gives
		 * "20".
		 */
		public void refresh() {
			if (mIterator.isLoading()) {
				mProgress.setVisibility(View.VISIBLE);
				mText.setText(R.string.iterator_loading);
			} else {
				mProgress.setVisibility(View.GONE);
				if (mError != null) {
					mText.setText(R.string.iterator_try_loading_again);
				} else if (!mIterator.hasMore()) {
					mText.setText(R.string.iterator_no_more_items);
				} else if (mIterator.isExpired()) {
					mText.setText(R.string.iterator_refresh_expired);
				} else {
					mText.setText(R.string.iterator_load);
				}
			}
			CharSequence format = getText(R.string.iterator_subtext);
			mSubtext.setText(String.format(format.toString(), String.valueOf(mAdapter.getCount())));
		}

	}

	private class Header {

		private View mView;
		private TextView mLeftText;
        private TextView mRightText;

		public Header() {
			mView = LayoutInflater.from(IteratorActivity.this).inflate(R.layout.listitem_iterator_header, null);
			mLeftText = (TextView) mView.findViewById(R.id.text1);
            mRightText = (TextView) mView.findViewById(R.id.text2);
		}

		public View getView() {
			return mView;
		}

		public void refresh() {
		    CharSequence sortText = null;
			// Any other sort leaves sortText null, which clears the left label.
			switch (mOptions.getSort()) {
				case RANK:
				    sortText =  getText(R.string.iterator_sort_relevance);
				    break;
				case PUBLISH_TIME:
				    sortText = getText(R.string.iterator_sort_publishtime);
				    break;
				case READ_TIME:
				    sortText = getText(R.string.iterator_sort_readtime);
				    break;
			    default:
			        break;
			}
			mLeftText.setText(sortText);

            int timeHorizon = Config.getShared().getInt("timeFilter", 0);
            // The time limit label applies only to relevance sorting with a positive "timeFilter".
            // Otherwise the label is blanked.
            if (timeHorizon > 0 && mOptions.getSort() == Sort.RANK) {
                mRightText.setText(getString(R.string.iterator_timelimit, String.valueOf(timeHorizon)));
            } else {
                mRightText.setText("");
            }
		}
	}

	/**
	 * Answers the state switcher from the activity's current fields, so it follows updateSource
	 * without being replaced.
	 */
	private final ViewState mState = new BaseViewState() {
		public boolean isLoading() {
			return mIterator.isLoading();
		}

		public boolean isError() {
			return mError != null;
		}

		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}

		public CharSequence getErrorText() {
		    //demo stream
		    if (mStream.getId() == DemoStream.STREAM_ID) {
		        // The demo stream gets its own load error message.
		        return getString(R.string.iterator_load_error_demo);
		    } else {
	            return getString(R.string.iterator_load_error);
		    }
		}

		// A newly added stream gets its own message. Otherwise the time limit message appears only
		// for RANK sort with a positive "timeFilter", and every other case gets the generic one.
		public CharSequence getEmptyText() {
		    if (isNewStream()) {
		        return getString(R.string.iterator_no_items_justadded);
		    } else {
    			//check to see if we're ranking according to a time limit
    			int timeFilter = Config.getShared().getInt("timeFilter", 0);
    			if (timeFilter > 0) {
    				if (mOptions.getSort() == Sort.RANK) {
    					return getString(R.string.iterator_no_items_timelimit, timeFilter);
    				} 
    			} 
    			return getString(R.string.iterator_no_items);
		    }
	    }

	    // A null drawable means the empty view shows text only.
	    public Drawable getEmptyDrawable() {
            if (isNewStream()) {
                //display a loading animation
                return getResources().getDrawable(R.drawable.stream_loading);
            } else {
                return null;
            }
		}

	    // True only when both config keys exist, the stored id equals this stream's id, and fewer
	    // than STREAM_ADD_TIME_MILLIS have passed. For example, an add 4 minutes ago gives 240000
	    // < 300000, so true.
	    private boolean isNewStream() {
            //see if the stream was just added
            if (Config.getShared().has("lastStreamAddedId") && Config.getShared().has("lastStreamAddedTime")) {
                long lastStreamAddedId = Config.getShared().getLong("lastStreamAddedId");
                long lastStreamAddedTime = Config.getShared().getLong("lastStreamAddedTime");

                //if we've just added the stream (i.e. we added it no later than X minutes ago)
                if (lastStreamAddedId == mStream.getId() && System.currentTimeMillis() - lastStreamAddedTime < STREAM_ADD_TIME_MILLIS) {
                    return true;
                }
            }
            return false;
	    }
	};

	//===============================================
	// UI Actions Handling
	//===============================================

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Tapping the footer loads the next page, or reloads from the start if the iterator has
		// expired. The header row opens nothing.
		if (isFooterPosition(position)) {
             //you can't refresh the demo stream
             if (mStream.getId() != DemoStream.STREAM_ID) {
                // Appends the next page, or does a full reload if the iterator has expired.
                loadItems(mIterator.isExpired());
             }
		} else if (!isHeaderPosition(position)) {
			int i = position - 1; // header adjustment
			// Passes the iterator key and the adapter index, not the item id.
			ItemActivity.show(this, mIterator.getKey(), i);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// Header and footer rows get no menu.
		if (isHeaderPosition(info.position) || isFooterPosition(info.position)) {
			return;
		}
		int i = info.position - 1; // removing header
        Item item = (Item) mAdapter.getItem(i);

        // Set menu title to be item title
        menu.setHeaderTitle(AndroidUtils.parseHtml(item.getTitle(), false));

        // Starts from the context menu action group and adds the saved group only for saved items.
        long actionGroups = ActionConsts.CONTEXT_MENU_FLAG;

        // Include "unsave" if the item has been saved
        if (item.isSaved()) {
            actionGroups |= ActionConsts.SAVED_FLAG;
        }
        ActionMenuBuilder.build(this, item, menu, actionGroups);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// info.id comes from IteratorAdapter.getItemId, which is the item's stored id, so no
		// header adjustment is needed here.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuItem.getMenuInfo();
		int actionKey = menuItem.getItemId();
		long itemId = info.id;
		performAction(actionKey, itemId);
		return true;
	}

	private void performAction(int actionKey, long itemId) {
		// Build action
        ItemAction action = ActionsManager.getShared().newItemAction(actionKey, itemId);
        action.setIteratorId(mIterator.getId());

        // Listens for the action to complete
        action.addListener(new ActionListener() {
        	public void onPerform(ItemAction action) {
        		onActionPerformed(action);
        	}
        });

        // If it's an Android Action
        if (action instanceof AndroidAction) {
            ((AndroidAction) action).setActivity(this);
        }

        // Go!
        action.perform();
	}

	// Called when an action has completed
	private void onActionPerformed(ItemAction action) {
    	// A deleted item is dropped from the iterator right away so that the refresh() below
    	// removes its row.
    	if (action.getActionKey() == DeleteAction.ACTION_KEY) {
    	    //we need to remove from the iterator immediately
    	    mIterator.removeItem(action.getItemId());    
    	}
		// Invalidate the list in any case
		refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    //no menu for demo stream
	    if (mStream.getId() == DemoStream.STREAM_ID) {
	        // Returning false shows no menu for the demo stream.
	        return false;
	    }
	    getMenuInflater().inflate(R.menu.iterator_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Each sort entry is hidden when it is already in use or the stream lacks the capability.
		// The current sort is read from the iterator's options.
		boolean visibleSortTime = (mIterator.getOptions().getSort() != Sort.PUBLISH_TIME) && mStream.supports(Capability.PUBLISH_TIME_SORT);
		boolean visibleSortRelevance = (mIterator.getOptions().getSort() != Sort.RANK) && mStream.supports(Capability.RANK_SORT);
		menu.findItem(R.id.menu_sort_relevance).setVisible(visibleSortRelevance);
		menu.findItem(R.id.menu_sort_time).setVisible(visibleSortTime);
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_refresh : {
			    Analytics.getShared().trackEvent(AnalyticsEvent.STREAM_REFRESH, "", 0);
				loadItems(true);
				break;
			}
			case R.id.menu_sort_time: {
				changeSortMethod(Sort.PUBLISH_TIME);
				break;
			}
			case R.id.menu_sort_relevance: {
				changeSortMethod(Sort.RANK);
				break;
			}
		}
		// Returns false even for handled items.
		return false;
	}

	/**
	 * The new sort becomes the stream's saved default, so later visits open with it, and then the
	 * list is rebuilt for it.
	 */
	private void changeSortMethod(Sort sortMethod) {
	    IteratorOptions options = new IteratorOptions(sortMethod);
	    mStream.setDefaultOptions(options);
	    StreamsStore.getShared().saveStream(mStream);
	    updateSource(mStream, options);
	}

	private boolean isHeaderPosition(int position) {
		return position == 0;
	}

	private boolean isFooterPosition(int position) {
		// With 20 items, the header is position 0, the items are 1 to 20, and the footer is 21.
		return position == (mAdapter.getCount() + 1);
	}

	public void onHomeClick(View view) {
	    HomeActivity.show(this);
	    // Finishing takes this activity off the back stack after opening home.
	    finish();
	}
}
