/*
 * Shows one feed item and lets the user step through the items of an iterator using title-bar
 * buttons or the volume keys, with animated slides between item views. The activity opens either
 * with a bare item id, which gives single-item mode with no navigation, or with an iterator key
 * and position, which onCreate resolves through the shared iterator and item stores before
 * building the view. Each item view is built from the item's contents, sorted by priority. When
 * the item has a social post, the view also gets a comments/likes block and a comment panel.
 * Reading is bracketed by onStartReading and onStopReading, which mark the item read and queue
 * read feedback. Comment and like posts run on background tasks and report back through a shared
 * event center.
 */
package com.garnotra.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnotra.client.android.actions.ActionConsts;
import com.garnotra.client.android.actions.ActionMenuBuilder;
import com.garnotra.client.android.actions.AndroidAction;
import com.garnotra.client.android.actions.FavoriteAction;
import com.garnotra.client.android.actions.RetweetAction;
import com.garnotra.client.android.actions.UnfavoriteAction;
import com.garnotra.client.android.actions.ViewSourceAction;
import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsEvent;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.images.DrawablesStore;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.android.utils.ConnectivityUtils;
import com.garnotra.client.android.utils.FixedProgressDialog;
import com.garnotra.client.android.utils.UIEventListener;
import com.garnotra.client.android.views.CommentsLikes;
import com.garnotra.client.android.views.FlingableFrameLayout;
import com.garnotra.client.android.views.TitleBar;
import com.garnotra.client.android.views.content.ContentViewFactory;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.actions.ActionsManager;
import com.garnotra.client.core.actions.ItemAction;
import com.garnotra.client.core.actions.SetReadAction;
import com.garnotra.client.core.actions.SetUnreadAction;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.client.core.feedbacks.FeedbacksQueue;
import com.garnotra.client.core.feedbacks.PositiveFeedback;
import com.garnotra.client.core.feedbacks.ReadFeedback;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemContent;
import com.garnotra.client.core.items.ItemsStore;
import com.garnotra.client.core.items.TweetContent;
import com.garnotra.client.core.items.VideoContent;
import com.garnotra.client.core.iterators.Iterator;
import com.garnotra.client.core.iterators.IteratorsStore;
import com.garnotra.client.core.services.SocialPost;
import com.garnotra.client.core.streams.DemoStream;
import com.garnotra.client.core.streams.Stream;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ItemActivity extends Activity {

	/**
	 * Intent extra keys; the iterator key and position names are reused as keys in the saved
	 * instance state bundle.
	 */
	public static final String EXTRA_ITEM_ID 		= "itemId";
	public static final String EXTRA_ITERATOR_KEY 	= "iteratorKey";
	public static final String EXTRA_POSITION 		= "position";	
	public static final String EXTRA_FROM_WIDGET	= "fromWidget";

	private static final String LOGTAG = ItemActivity.class.getSimpleName();
	
	/**
	 * Dialog id for the progress dialog shown while a comment or like is posted; both tasks post
	 * under the one event name below, so a single listener handles either outcome.
	 */
	private static final int DIALOG_POSTCOMMENTLIKE = 0;
	private static final String EVENT_POSTCOMMENTLIKE = "postComment";
	
	private Item				 	mItem;
	private TitleBar 				mTitleBar;
	private CommentsLikes 			mCommentsLikes;
	private Iterator 				mIterator;
	private FlingableFrameLayout	mItemSwitcher;	
	private Animation 				mLeftInAnimation, mRightInAnimation;
	private Animation 				mLeftOutAnimation, mRightOutAnimation;
	/**
	 * Index of mItem within mIterator's item id list; only meaningful when an iterator is present.
	 */
	private int						mPosition;
	/**
	 * Set when reading of the current item starts, and sent as the start time of the read
	 * feedback.
	 */
	private Date 					mReadTime;
	/**
	 * True only while the current item was unread when it was shown and no read feedback has been
	 * queued for it yet.
	 */
	private boolean 				mSendFeedback;
	/**
	 * Set when a slide starts and cleared when the outgoing view's animation ends; navigation is
	 * ignored while it is true, so only one switch runs at a time.
	 */
	private boolean					mAnimating;
	/**
	 * True when no iterator was resolved and the activity shows one item by id; prev/next buttons
	 * are not added and goPrev/goNext do nothing.
	 */
	private boolean					singleItemMode;
	
	/**
	 * Maps a rightward fling to the previous item and any other direction to the next one.
	 */
	private FlingableFrameLayout.FlingListener mFlingListener = new FlingableFrameLayout.FlingListener() {		
		@Override
		public void onFling(int direction) {
			if (direction == FlingableFrameLayout.FlingListener.RIGHT) {
				goPrev();
			}
			else {
				goNext();
			}
		}		
	};
	
	/**
	 * Runs for both comment and like results. It dismisses the progress dialog and shows the error
	 * if there is one. On success it reloads the comments/likes view, empties the comment box,
	 * hides the keyboard and queues positive feedback for the current item.
	 */
	private UIEventListener mPostCommentLikeListener = new UIEventListener(this) {
		@Override
		public void onUIEvent(EventCenter.Event event) {
			removeDialog(DIALOG_POSTCOMMENTLIKE);
			if (event.getError() != null) {
				AlertUtils.showToast(ItemActivity.this, event.getError());
			}
			else {	
				if (mCommentsLikes != null) {
					mCommentsLikes.reload();
				}
				View panel = findViewById(R.id.comment_panel);
				if (panel != null) {
					EditText text = (EditText)panel.findViewById(R.id.comment);
					if (text != null) {
						text.setText(null);
						text.clearFocus();
						AndroidUtils.hideSoftwareKeyboard(text);
					}
				}
				FeedbacksQueue.getShared().send(new PositiveFeedback(mItem.getId()));            
			}
		}
		
	};
	
	/**
	 * Attached only to the two out-animations. New views are inserted at index 0 and old ones sit
	 * after them, so when the outgoing slide ends every child from index 1 on is dropped; e.g.
	 * with 2 children, removeViews(1, 1) leaves only the new item view.
	 */
	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
	    public void onAnimationEnd(Animation animation) {
	    	int childCount = mItemSwitcher.getChildCount();
	    	if (childCount > 1) {
	    		mItemSwitcher.removeViews(1, childCount - 1);
	    	}
	    	mAnimating = false;
	    }
	    
	    @Override public void onAnimationRepeat(Animation animation) {}
	    @Override public void onAnimationStart(Animation animation) {}
	};
	
	private View.OnClickListener mOnPrevClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			goPrev();
		}
	};
	
	private View.OnClickListener mOnNextClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			goNext();
		}
	};
	
	/**
	 * Opens a single item by id; with no iterator the activity runs in single-item mode.
	 */
	public static void show(Context context, long itemId) {
		Intent intent = new Intent(context, ItemActivity.class);
		intent.putExtra(EXTRA_ITEM_ID, itemId);
		context.startActivity(intent);
	}	
	
	/**
	 * Opens the item at position in the iterator stored under iteratorKey, which enables prev/next
	 * navigation.
	 */
	public static void show(Context context, int iteratorKey, int position) {
    	Intent intent = new Intent(context, ItemActivity.class);
    	intent.putExtra(EXTRA_ITERATOR_KEY, iteratorKey);
    	intent.putExtra(EXTRA_POSITION, position);
    	context.startActivity(intent);
	}
	
  	@Override
  	protected void onCreate(Bundle savedInstanceState) {   		
  		super.onCreate(savedInstanceState);  		
  		initAnimations();
  		Configuration config = getResources().getConfiguration();
  		// In landscape the window goes full screen.
  		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)  {
  		    getWindow().setFlags(
  		            WindowManager.LayoutParams.FLAG_FULLSCREEN,   
  		            WindowManager.LayoutParams.FLAG_FULLSCREEN);  
  		}  
  		// A restored state carries the iterator key only when an iterator was in use; otherwise
  		// the intent is parsed again, so a single item survives recreation through its original
  		// item id extra.
  		if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_ITERATOR_KEY)) {
  			mIterator = IteratorsStore.getShared().get(savedInstanceState.getInt(EXTRA_ITERATOR_KEY));
  	  		mPosition = savedInstanceState.getInt(EXTRA_POSITION, 0);
  	  		// A missing iterator or an out-of-range position leaves mItem null, which ends the
  	  		// activity below.
  	  		if (mIterator != null && mPosition < mIterator.getItems().size()) {
  	  			mItem = ItemsStore.getShared().get(mIterator.getItems().get(mPosition));
  	  		}
  		}
  		else {
  	  		parseIntent();
  		}
  		// parseIntent may already have called finish; mItem is still null then, so this branch
  		// runs as well.
  		if (mItem == null) {
  			Log.e(LOGTAG, "Item object couldn't be found");
  			finish();
  		}
  		else {
  			// Derived only after loading, because both loading paths set mIterator only when an
  			// iterator was found.
  			singleItemMode = (mIterator == null);
  			setContentView(R.layout.activity_item);  
  			mTitleBar = new TitleBar(findViewById(R.id.titlebar));  	
  			if (!singleItemMode) {
  				mTitleBar.addRightButton(TitleBar.Button.NEXT, mOnNextClick);
  				mTitleBar.addRightButton(TitleBar.Button.PREV, mOnPrevClick);
  			}
  			mItemSwitcher = (FlingableFrameLayout) findViewById(R.id.item_switcher);
  			// Flinging is switched off, so navigation comes from buttons and volume keys while the
  			// fling listener stays wired.
  			mItemSwitcher.setFlingingEnabled(false);
  			mItemSwitcher.setFlingListener(mFlingListener);
  			mItemSwitcher.addView(createItemView(mItem));
  			EventCenter.getShared().addListener(EVENT_POSTCOMMENTLIKE, mPostCommentLikeListener);
  			// Must run before onStart calls onStartReading, since it records whether the item was
  			// unread before reading marks it read.
  			onItemChanged(); 			
  		}    		
  	}
  	
  	/**
  	 * Only the out-animations get the listener, because their end is what clears mAnimating and
  	 * removes the old view.
  	 */
  	private void initAnimations() {
  		mRightInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
  		mLeftInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
  		mRightOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
  		mLeftOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
  		
  		mRightOutAnimation.setAnimationListener(mAnimationListener);
  		mLeftOutAnimation.setAnimationListener(mAnimationListener);
  	}
  	
  	@Override
  	protected void onSaveInstanceState(Bundle outState) {
  		super.onSaveInstanceState(outState);
  		// Nothing is saved in single-item mode; recreation then falls back to the intent's item
  		// id.
  		if (mIterator != null) {
	  		outState.putInt(EXTRA_POSITION, mPosition);
	  		outState.putInt(EXTRA_ITERATOR_KEY, mIterator.getKey());
  		}
  	}

	@Override
	protected void onStart() {
    	super.onStart();	
    	Analytics.getShared().trackPageView(AnalyticsPage.ITEM);  	
    	// Each start begins a new reading period and resets mReadTime.
    	onStartReading();
	}

	@Override
	protected void onStop() {
		super.onStop();	
		// Read feedback for the period is queued when the activity stops.
		onStopReading();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the listeners registered in onCreate and createItemView.
		EventCenter.getShared().removeListener(mPostCommentLikeListener);
		if (mCommentsLikes != null) {
			mCommentsLikes.removeListener();
			mCommentsLikes = null;
		}
		DrawablesStore.getShared().clearCallbacks();
	}	
	
	/**
	 * Resolves mItem from the launch intent. An iterator key takes precedence over an item id, and
	 * the id is then read from the iterator's list at the given position. With neither extra the
	 * id stays 0 and the store lookup decides. On a missing iterator or out-of-range position the
	 * activity finishes with mItem null; e.g. position 5 in a 5-item list fails the check because
	 * the valid indices are 0 to 4.
	 */
	private void parseIntent() {	
		Intent intent = getIntent();
		long itemId = 0;		
		// A widget launch is recorded as a widget page view plus a tap event.
		if (intent.hasExtra(EXTRA_FROM_WIDGET)) {
			Analytics.getShared().trackPageView(AnalyticsPage.WIDGET);
			Analytics.getShared().trackEvent(AnalyticsEvent.WIDGET_TAP, "", 0);
		}
			
		if (intent.hasExtra(EXTRA_ITEM_ID)) {
			itemId = intent.getLongExtra(EXTRA_ITEM_ID, 0);
		}
		if (intent.hasExtra(EXTRA_ITERATOR_KEY)) {
			int iteratorKey = intent.getIntExtra(EXTRA_ITERATOR_KEY, 0);
			mIterator = IteratorsStore.getShared().get(iteratorKey);
			if (mIterator == null) {
				Log.e(LOGTAG, "Iterator with key " + iteratorKey + " was not found");
				finish();
				return;
			}
			mPosition = intent.getIntExtra(EXTRA_POSITION, 0);			
			List<Long> items = mIterator.getItems();
			if (mPosition < 0 || mPosition >= items.size()) {
				Log.e(LOGTAG, "No item in iterator position: " + mPosition);
				finish();
				return;
			}
			itemId = items.get(mPosition);
		}		
		mItem = ItemsStore.getShared().get(itemId);
	}
  	
  	/**
  	 * Builds a detached view for item with its contents in ascending priority order. When the item
  	 * has a social post, it adds the comments/likes block with like and comment handlers and
  	 * replaces mCommentsLikes, so only the most recently built item keeps a live comments/likes
  	 * listener. A null item sends the user home, finishes and returns null.
  	 */
  	private View createItemView(Item item) {
  		View itemView = LayoutInflater.from(this).inflate(R.layout.activity_item_body, null);
  		LinearLayout contentsView = (LinearLayout) itemView.findViewById(R.id.item_contents);  		
  		if (item != null) {
	  		List<ItemContent> contents = item.getAllContents();
	  		// Collections.sort reorders the returned list itself; lower priority values come
	  		// first, so priorities 3, 1, 2 render as 1, 2, 3.
	  		if (contents.size() > 1) {
	  			Collections.sort(contents, new Comparator<ItemContent>() {
					@Override
					public int compare(ItemContent object1,
							ItemContent object2) {
						return object1.getPriority() - object2.getPriority();
					}
				});
	  		}
	  		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	                LinearLayout.LayoutParams.WRAP_CONTENT);
	  		for (ItemContent content: contents) {
	  			View view = ContentViewFactory.buildContentView(this, item, content);
	  			contentsView.addView(view, layoutParams);
	  		}
	  		final SocialPost socialPost = item.getSocialPost();
	  		if (socialPost != null) {
	  			View commentslikes = LayoutInflater.from(this).inflate(R.layout.activity_item_commentslikes, null);
	  			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		                LinearLayout.LayoutParams.WRAP_CONTENT);
	  			contentsView.addView(commentslikes, layoutParams);
	  			// The previous block's listener is detached before the new one takes over.
	  			if (mCommentsLikes != null) {
	  				mCommentsLikes.removeListener();
	  			}
	  			mCommentsLikes = new CommentsLikes(commentslikes, socialPost);
	  			mCommentsLikes.addListener();
	  			// Shows the current data at once and reloads only when the post was never loaded
	  			// or has expired.
	  			mCommentsLikes.refresh();
	  			if (!socialPost.isLoaded() || socialPost.isExpired()) {
	  				mCommentsLikes.reload();
	  			} 
	  			ImageButton btnLike = (ImageButton) commentslikes.findViewById(R.id.btn_like);		
				btnLike.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						onLike(socialPost);					
					}
				});					
				// The comment panel stub is inflated only for items with a social post.
				ViewStub stub = (ViewStub) itemView.findViewById(R.id.comment_panel);
				View commentPanel = stub.inflate();
				final EditText commentTextbox = (EditText)commentPanel.findViewById(R.id.comment);
				View btnComment = commentPanel.findViewById(R.id.btn_comment);			
				btnComment.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							// The text is read at click time; onPostComment trims it and ignores
							// empty input.
							String comment = commentTextbox.getText().toString();
							onPostComment(socialPost, comment);
						}
				});
	  		}
  		}
  		else {
  			Log.e(LOGTAG, "Null item encountered");
  			HomeActivity.show(this);
  			finish();
  			return null;
  		}
  		return itemView;
  	}
  	
  	/**
  	 * Records whether the new item starts unread, then sets the title. The demo stream gets a
  	 * fixed title, any other stream gets its title from the stream store, and single-item mode
  	 * uses the item's stream name. With an iterator it also starts prefetching.
  	 */
  	private void onItemChanged() {
  		mSendFeedback = !mItem.isRead();
  		if (mIterator != null) {
  			// stream id -102 is the "My Contents" iterator
	  		if (mIterator.getStreamId() == DemoStream.STREAM_ID) {
	  			mTitleBar.setTitle("My Contents", null);
	  		}
	  		else {
		  		Stream stream = StreamsStore.getShared().get(mIterator.getStreamId());
		  		mTitleBar.setTitle(stream.getTitle(), null);	 
	  		}
	  		prefetch();
  		}
  		else {
  			mTitleBar.setTitle(mItem.getStreamName());
  		}
  	}
  	
  	/**
  	 * Marks the item read and swaps its read action for an unread action. The item is saved and
  	 * the view event tracked on a separate thread on every call, even when the item was already
  	 * read.
  	 */
  	private void onStartReading() {   		
    	mReadTime = new Date();    	
  		if (!mItem.isRead()) {
  			mItem.setRead(true);
  			mItem.replaceAction(SetReadAction.ACTION_KEY, SetUnreadAction.ACTION_KEY);
  		}
  		new Thread("onStartReading") {			
			@Override
			public void run() {
				mItem.saveToPersistence();
				Analytics.getShared().trackEvent(AnalyticsEvent.ITEM_VIEW, "", 0);
			}
		}.start();
  	}
  	
  	/**
  	 * Read feedback needs four conditions: the item was unread when shown, it is still read now,
  	 * there is an iterator, and the user is logged in. The feedback carries the item and iterator
  	 * ids with the start and end times of the reading period. Clearing mSendFeedback stops further
  	 * feedback until onItemChanged runs again.
  	 */
  	private void onStopReading() {
  		if (mSendFeedback && mItem.isRead() && mIterator != null && User.getCurrent().isLoggedIn()) {
			FeedbacksQueue.getShared().send(new ReadFeedback(
                mItem.getId(), mIterator.getId(), mReadTime.getTime(), System.currentTimeMillis()));
			mSendFeedback = false;            
  		}
  	}
  	
  	/**
  	 * Moves back one item; at position 0 the item body shakes instead. Does nothing in single-item
  	 * mode or mid-animation.
  	 */
  	private void goPrev() {    		
  		if (!mAnimating) {
			if (!singleItemMode && mPosition > 0) {
	  			switchItemPosition(mPosition - 1);    			
	  			Analytics.getShared().trackEvent(AnalyticsEvent.ITEM_PREV, "", 0);
			}
			else if (!singleItemMode) {
				AndroidUtils.shakeAnimation(findViewById(R.id.item_body), 1, 
						true, true);
			}
  		}
  	}
  	
  	/**
  	 * Moves forward one item. At the last loaded item it shows a loading toast if more items are
  	 * being fetched and otherwise shakes the body. Separately, it shows a no-more toast when the
  	 * iterator has nothing left.
  	 */
  	private void goNext() {
  		if (!mAnimating) {
			if (!singleItemMode && mPosition < mIterator.getItems().size() - 1) {
				switchItemPosition(mPosition + 1);
				Analytics.getShared().trackEvent(AnalyticsEvent.ITEM_NEXT, "", 0);
			}
			else if (mIterator != null){
				if (mIterator.isLoading()) {
					AlertUtils.showToast(this, R.string.item_loadingmore);
				}
				else if (!singleItemMode) {
					AndroidUtils.shakeAnimation(findViewById(R.id.item_body), 1, 
						true, false);
				}
				if (!mIterator.hasMore()) {
					AlertUtils.showToast(this, R.string.item_nomore);						
				}	    				
			}
  		}
  	}
  	
  	/**
  	 * Order matters here. onStopReading runs while mItem is still the old item, so its feedback is
  	 * sent. onItemChanged then captures the new item's unread state before onStartReading marks it
  	 * read. Finally the new view is added at index 0, beneath the old one, before both slide.
  	 */
  	private void switchItemPosition(int newPosition) {
  		if (!mAnimating) {
			List<Long> items = mIterator.getItems();
			if (newPosition >= 0 && newPosition < items.size()) {
				Item item = ItemsStore.getShared().get(items.get(newPosition));
				if (item == null) {
					Log.e(LOGTAG, "Item object couldn't be found");						
				}
				else {
					// Moving to a lower position uses the left animations; e.g. going from 4 to 3
					// sets left to true.
					boolean left = (newPosition < mPosition);
					// Looked up before the new view, which uses the same layout ids, is added.
					View oldView = findViewById(R.id.item_body);
					onStopReading();
					mPosition = newPosition;
					mItem = item;
					onItemChanged();
					onStartReading();												
					View newView = createItemView(item);								
					mItemSwitcher.addView(newView, 0);
					oldView.startAnimation(left ? mLeftOutAnimation : mRightOutAnimation);						
					newView.startAnimation(left ? mLeftInAnimation : mRightInAnimation);
					mAnimating = true;
				}
			}
  		}
  	}
  	
  	/**
  	 * Asks the iterator for more items in the background when the position is within three of the
  	 * end, and fetches the next item ahead. With 20 items the load triggers at positions 17, 18
  	 * and 19, provided the iterator has more, is neither expired nor already loading, and the
  	 * device is connected. The batch size comes from config, 20 by default, and load errors are
  	 * dropped.
  	 */
  	private void prefetch() {
  		if (!singleItemMode) {
	  		boolean atTheEnd = (mPosition >= mIterator.getItems().size() - 3);
	  		// Load more iterator items when close to the end
	    	if (atTheEnd && mIterator.hasMore() && !mIterator.isExpired() && 
	    			!mIterator.isLoading() && ConnectivityUtils.getShared().isConnected()) {
	        	new Thread("loadItems") {			
					@Override
					public void run() {
						try {
			    			int itemsCount = Config.getShared().getInt("itemsCount", 20);
							mIterator.loadItems(itemsCount, false);
						} 
						catch (GarnotraException e) {} 
					}
				}.start();
	    	}
	    	// Prefetch next element here if possible
	    	if (ConnectivityUtils.getShared().isPrefetchAllowed()) {
	        	int nextPosition = mPosition + 1;
	        	if (nextPosition <= mIterator.getItems().size() - 1) {
		    		Item nextItem = ItemsStore.getShared().get(mIterator.getItems().get(nextPosition));
		    		if (nextItem != null) {
		    			nextItem.fetch();
		    		}
	        	}
	    	}
  		}
  	}
  	
  	/**
  	 * Empty or whitespace-only comments are ignored; otherwise the progress dialog stays up until
  	 * the result event arrives.
  	 */
  	private void onPostComment(SocialPost post, String comment) {
		comment = comment.trim();
		if (comment.length() > 0) {
			showDialog(DIALOG_POSTCOMMENTLIKE);
			new PostCommentTask(post, comment).execute();
		}  		
  	}
  	
  	/**
  	 * Toggles the like: the request asks for the opposite of the post's current like state.
  	 */
  	private void onLike(SocialPost post) {
		showDialog(DIALOG_POSTCOMMENTLIKE);
		boolean like = !post.userLikes();
		new PostLikeTask(post, like).execute();
  	}
  	
  	/**
  	 * Only items with tweet content can be retweeted.
  	 */
  	public void onRetweet(View source) {
  		if (mItem.getFirstContentOfClass(TweetContent.class) != null) {
  			performAction(RetweetAction.ACTION_KEY, mItem.getId());
  		}
  	}
  	
  	/**
  	 * Performs whichever of favorite or unfavorite the item currently offers, preferring favorite
  	 * if both are listed.
  	 */
  	public void onFavorite(View source) {
  		if (mItem.getFirstContentOfClass(TweetContent.class) != null) {
  			if (mItem.getAllActions().contains(FavoriteAction.ACTION_KEY)) {
  				performAction(FavoriteAction.ACTION_KEY, mItem.getId());
  			}
  			else if (mItem.getAllActions().contains(UnfavoriteAction.ACTION_KEY)) {
  				performAction(UnfavoriteAction.ACTION_KEY, mItem.getId());
  			}
  		}
  	}
  	
  	public void onHomeClick(View source) {
  		HomeActivity.show(this);
  		finish();
  	}
  	
  	/**
  	 * The clicked view's tag must hold the VideoContent; its URL is handed to any app that can
  	 * view it, with a toast if none can.
  	 */
  	public void onVideoClick(View source) {
  		Object tag = source.getTag();
  		if (tag instanceof VideoContent) {
  			VideoContent video = (VideoContent) tag;
  			Intent intent = new Intent(Intent.ACTION_VIEW, 
  					Uri.parse(video.getVideoUrl()));
  			try {
  				startActivity(intent);
  			}
  			catch (ActivityNotFoundException e) {
  				Log.e(LOGTAG, "Couldn't play video", e);
  				AlertUtils.showToast(this, R.string.error_cant_play_video);
  			}
  		}
  		else {
  			Log.e(LOGTAG, "VideoContent object wasn't found");
  		}
  	}
  	
  	/**
  	 * Opens the source only when the item offers that action.
  	 */
  	public void onOpenWebsiteClick(View source) {
  		if (mItem.getAllActions().contains(ViewSourceAction.ACTION_KEY)) {
  			performAction(ViewSourceAction.ACTION_KEY, mItem.getId());
  		}
  	}
  	
	/**
	 * Logged-out users get no menu; otherwise the menu is rebuilt each time from the current
	 * item's actions.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean shown = true;
		if (!User.getCurrent().isLoggedIn()) {
			shown = false;
		}
		else {
			menu.clear();
			ActionMenuBuilder.build(this, mItem, menu, ActionConsts.OPTIONS_MENU_FLAG);
			shown = super.onPrepareOptionsMenu(menu);
		}
		return shown;
	}
	
	/**
	 * The menu item id is used directly as the action key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {		
		int actionKey = menuItem.getItemId();
		long itemId = mItem.getId();
		performAction(actionKey, itemId);
		return true;
	}
    
    /**
     * Creates the action for the key, tags it with the iterator id when there is one, and listens
     * for completion. Android-specific actions also get this activity before the action is
     * performed.
     */
    private void performAction(int actionKey, long itemId) {
    	ItemAction action = ActionsManager.getShared().newItemAction(actionKey, itemId);
    	if (mIterator != null) {
    		action.setIteratorId(mIterator.getId());
    	}    		
    	action.addListener(new ItemAction.ActionListener() {			
			@Override
			public void onPerform(ItemAction action) {
				ItemActivity.this.onActionPerformed(action);				
			}
		});
    	if (action instanceof AndroidAction) {
    		((AndroidAction)action).setActivity(this);
    	}
    	action.perform();
    }
    
    /**
     * After a favorite toggle the label follows the tweet's new state: a favorited tweet shows the
     * unfavorite text, and vice versa.
     */
    private void onActionPerformed(ItemAction action) {
    	if (action.getActionKey() == FavoriteAction.ACTION_KEY || action.getActionKey() == UnfavoriteAction.ACTION_KEY) {
			TextView favorite = (TextView)mItemSwitcher.findViewById(R.id.favorite);
			if (favorite != null) {
				TweetContent tc = mItem.getFirstContentOfClass(TweetContent.class);
				if (tc != null) {
					boolean faved = tc.getTweet().isFavorited();
					favorite.setText(faved ? R.string.action_unfavorite : R.string.action_favorite);
				}
			}			
    	}    	
    }
  	
  	
  //* Dialogs *//
    
    @Override
	protected Dialog onCreateDialog(int id) {
		// The user cannot cancel the progress dialog; the result listener removes it, so the next
		// post builds a new one.
		Dialog dialog;
		if (id == DIALOG_POSTCOMMENTLIKE) {
	        ProgressDialog progress = new FixedProgressDialog(this);	        
	        progress.setMessage(getString(R.string.commentlike_progress));
	        progress.setCancelable(false);
	        progress.setIndeterminate(true);
	        dialog = progress;
		}
		else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}	
	
	/* Use volumes buttons to navigate between items */

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// When volume controls are on, both presses and releases of the volume keys are consumed
		// so the volume does not change, but navigation happens only on release. With the display
		// rotated 270 degrees the keys swap, so volume up moves forward.
		boolean consumed = false;
		if (!Config.getShared().getBoolean("volumeControls", true)) {
			consumed = super.dispatchKeyEvent(event);
		}
		else {
			WindowManager wm = getWindowManager();
			boolean upsideDown = (wm.getDefaultDisplay().getOrientation() == Surface.ROTATION_270);  			
			int action = event.getAction();  
			int keyCode = event.getKeyCode();  
			switch (keyCode) {  
				case KeyEvent.KEYCODE_VOLUME_UP:
					if (action == KeyEvent.ACTION_UP) {
						if (!upsideDown) {
							goPrev();
						}
						else {
							goNext();
						}
					}
					consumed = true;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (action == KeyEvent.ACTION_UP) {					
						if (!upsideDown) {
							goNext();
						}
						else {
							goPrev();
						}
					}
					consumed = true;
					break;
				default:
					consumed = super.dispatchKeyEvent(event);
					break;
			}
		}		
		return consumed ;	    
	}	
	
	/**
	 * Posts a comment off the UI thread. Errors are returned rather than thrown, so onPostExecute,
	 * on the UI thread, can post them with the shared event; being static, the task reaches the
	 * activity only through that event.
	 */
	private static class PostCommentTask extends AsyncTask<Void, Void, GarnotraException> {
		private SocialPost mPost;
		private String mComment;
		
		public PostCommentTask(SocialPost post, String comment) {
			mPost = post;			
			mComment = comment;
		}
		
		@Override
		protected GarnotraException doInBackground(Void... params) {
			GarnotraException error = null;
			try {
				mPost.postComment(mComment);
			} 
			catch (GarnotraException e) {
				error = e;
			}
			return error;
		}
		
		@Override
		protected void onPostExecute(GarnotraException error) {
			// Tracked whether or not the post succeeded.
			Analytics.getShared().trackEvent(AnalyticsEvent.ITEM_COMMENT, "", 0);
			EventCenter.getShared().postEvent(EVENT_POSTCOMMENTLIKE, this, error);
		}		
	};
	
	/**
	 * Same pattern as the comment task, but sets the user's like state instead.
	 */
	private static class PostLikeTask extends AsyncTask<Void, Void, GarnotraException> {
		private SocialPost mPost;
		private boolean mUserLikes;
		
		public PostLikeTask(SocialPost post, boolean userLikes) {
			mPost = post;
			mUserLikes = userLikes;
		}
		
		@Override
		protected GarnotraException doInBackground(Void... params) {
			GarnotraException error = null;
			try {
				mPost.setUserLikes(mUserLikes);
			} 
			catch (GarnotraException e) {
				error = e;
			}
			return error;
		}
		
		@Override
		protected void onPostExecute(GarnotraException error) {
			Analytics.getShared().trackEvent(AnalyticsEvent.ITEM_LIKE, "", 0);
			EventCenter.getShared().postEvent(EVENT_POSTCOMMENTLIKE, this, error);
		}		
	};
			 
}
