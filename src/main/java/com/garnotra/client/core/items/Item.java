/*
 * Models one entry of a stream: ids, stream name and icon, timestamps, read and saved flags, an
 * ordered list of content pieces and a list of action keys. Display values such as title, author,
 * avatar, URL, image and summary are picked from the contents by type. Each getter scans the list
 * with getFirstContentOfClass in a fixed order of preference, and most cache the first non-null
 * answer. Items are built from an Importer or directly and written out through an Exporter. They
 * are saved, or given actions, through static delegates that default to no-ops.
 */
package com.garnotra.client.core.items;

import com.garnotra.client.core.actions.ActionsManager;
import com.garnotra.client.core.services.SocialPost;
import com.garnotra.client.core.services.facebook.FacebookPost;
import com.garnotra.client.core.services.google.BuzzPost;
import com.garnotra.util.HtmlFragments.Fragment;
import com.garnotra.util.HtmlFragments.ImageFragment;
import com.garnotra.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Item {
	public static interface Importer {
		void open();
		void close();

		long provideId();
		long provideStreamId();
		String provideStreamName();
		String provideStreamIcon();
		Date providePublishTime();
		Date provideCreationTime();
		boolean provideRead();
		Date provideReadTime();
		boolean provideSaved();
		List<ItemContent> provideContents();
		List<Integer> provideActions();
	}
	
	public static interface Exporter {
		void addItemId(long itemId);
		void addStreamId(long streamId);
		void addStreamName(String streamName);
		void addStreamIcon(String streamIcon);
		void addTitle(String title);
		void addPublishTime(Date publishTime);
		void addCreationTime(Date creationTime);
		void addRead(boolean read);
		void addReadTime(Date readTime);
		void addSaved(boolean saved);
		void addContents(List<ItemContent> contents);
		void addActions(List<Integer> actions);
	}

	public static interface PersistenceDelegate {
		void update(Item item);
	}
	
	public static interface ActionsDelegate {
		void addActions(Item item);
	}
	
	private final long mId;
	private final long mStreamId;
	private final String mStreamName;
	private final String mStreamIcon;
	private final Date mPublishTime;
	private final Date mCreationTime;
	private boolean mRead;
	private Date mReadTime;
	private boolean mSaved;
	private final List<ItemContent> mContents;
	private final List<Integer> mActions;
	
	/**
	 * Lazily filled caches for the derived getters; once set they are not recomputed, so contents
	 * changed afterwards do not update them.
	 */
	private String mTitle;
	private String mAuthor;
	private String mAvatar;
	private String mSource;
	private String mImage;
	
	public Item(Importer builder) {
		builder.open();
		mId = builder.provideId();
		mStreamId = builder.provideStreamId();
		mStreamName = builder.provideStreamName();
		mStreamIcon = builder.provideStreamIcon();
		mPublishTime = builder.providePublishTime();
		mRead = builder.provideRead();
		mReadTime = builder.provideReadTime();
		mSaved = builder.provideSaved();
		// The contents and actions lists are copied, so later changes to the importer's lists do
		// not reach this item, and the item's own edits do not reach them.
		mContents = new ArrayList<ItemContent>(builder.provideContents());
		mActions = new ArrayList<Integer>(builder.provideActions());
		{
			// A missing creation time falls back to the moment of construction; the direct
			// constructor below stores whatever it is given, null included.
			Date creationTime = builder.provideCreationTime();
			if (creationTime != null) {
				mCreationTime = creationTime;
			} else {
				mCreationTime = new Date();
			}
		}
		builder.close();
	}

	public Item(long id, long streamId, String streamName, String streamIcon
			, Date publishTime, Date creationTime
			, boolean read, Date readTime, boolean saved
			, List<ItemContent> contents, List<Integer> actions) {
		mId = id;
		mStreamId = streamId;
		mStreamName = streamName;
		mStreamIcon = streamIcon;
		mPublishTime = publishTime;
		mCreationTime = creationTime;
		mRead = read;
		mReadTime = readTime;
		mSaved = saved;
		mContents = new ArrayList<ItemContent>(contents);
		mActions = new ArrayList<Integer>(actions);
	}
	
	public void export(Exporter builder) {
		builder.addItemId(mId);
		builder.addStreamId(mStreamId);
		builder.addStreamName(mStreamName);
		builder.addStreamIcon(mStreamIcon);
		builder.addPublishTime(mPublishTime);
		builder.addCreationTime(mCreationTime);
		builder.addRead(mRead);
		builder.addReadTime(mReadTime);
		builder.addSaved(mSaved);
		// The title goes out derived through getTitle, so exporting also fills the title cache.
		builder.addTitle(getTitle());
		builder.addContents(mContents);
		builder.addActions(mActions);
	}

	public long getId() {
		return mId;
	}

	public long getStreamId() {
		return mStreamId;
	}
	
	public String getStreamName() {
		return mStreamName;
	}
	
	public String getStreamIcon() {
		return mStreamIcon;
	}
	
	public String getTitle() {
		// Picks the first content whose title is non-null and non-empty. If none has one, the
		// cache becomes an empty string, which is non-null, so the scan is not repeated and
		// contents added later are ignored.
		if (mTitle == null) {
			// find in contents a title to use
			mTitle = "";
			for (ItemContent content : mContents) {
				String title = content.getTitle();
				if (title != null && title.length() > 0) {
					mTitle = title;
					break;
				}
			}
		}
		return mTitle;
	}
	
	public String getAvatar() {	
		// Only social contents supply an avatar; if none exists the field stays null and the
		// lookup runs again on the next call.
		if (mAvatar == null) {
			SocialContent sc = getFirstContentOfClass(SocialContent.class);
			if (sc != null) {
				mAvatar = sc.getAvatar();
			}
		}
		return mAvatar;
	}
	
	public String getAuthor() {	
		if (mAuthor == null) {
			SocialContent sc = getFirstContentOfClass(SocialContent.class);
			if (sc != null) {
				mAuthor = sc.getAuthor();
			}
		}
		return mAuthor;
	}
	
	public String getUrl() {
		// Tries content types in order: article, video, image, website preview, then system,
		// moving on while the result is still null. For example, an item holding a video with a
		// null source URL and an image with one gets the image's source URL.
		if (mSource == null) {
			ArticleContent ac = getFirstContentOfClass(ArticleContent.class);
			if (ac != null) {
				mSource = ac.getUrl();
			}
	        if (mSource == null) {
	        	VideoContent vc = getFirstContentOfClass(VideoContent.class);
				if (vc != null) {
					mSource = vc.getSourceUrl();
				}
	        }
	        if (mSource == null) {
	        	ImageContent ic = getFirstContentOfClass(ImageContent.class);
				if (ic != null) {
					mSource = ic.getSourceUrl();
				}
	        }
	        if (mSource == null) {
	        	WebsitePreviewContent wpc = getFirstContentOfClass(WebsitePreviewContent.class);
				if (wpc != null) {
					mSource = wpc.getUrl();
				}
	        }
	        if (mSource == null) {
	        	SystemContent sc = getFirstContentOfClass(SystemContent.class);
	        	if (sc != null) {
	        		mSource = sc.getUrl();
	        	}
	        }
		}
		return mSource;
	}
	
	public String getImage() {
		if (mImage == null) {
			// first tries to get the first image of the article
			ArticleContent ac = getFirstContentOfClass(ArticleContent.class);
			if (ac != null) {
				// Only the first image fragment of the first article counts; an article with no
				// images falls through to the next source.
				List<Fragment> fragments = ac.getBodyFragments().getFragments();
				for (Fragment fragment : fragments) {
					if (fragment instanceof ImageFragment) {
						mImage = ((ImageFragment)fragment).getUrl();
						break;
					}
				}
			}
			if (mImage == null) {
				// tries a video thumbnail
				VideoContent vc = getFirstContentOfClass(VideoContent.class);
				if (vc != null) {
					mImage = vc.getPreviewUrl();
				}
			}
			if (mImage == null) {
				// tries an image content
				ImageContent ic = getFirstContentOfClass(ImageContent.class);
				if (ic != null) {
					mImage = ic.getImageUrl();
				}
			}
	        // A website preview image is the last resort; if every source fails the result stays
	        // null and is searched for again on the next call.
	        if (mImage == null) {
	        	WebsitePreviewContent wpc = getFirstContentOfClass(WebsitePreviewContent.class);
	        	if (wpc != null) {
	        		mImage = wpc.getImage();
	        	}
	        }
		}
		return mImage;
	}

	@SuppressWarnings("unchecked")
	public <T extends ItemContent> T getFirstContentOfClass(Class<T> inputClass) {
		ItemContent foundContent = null;
		for (ItemContent content : mContents) {
			if (inputClass.isInstance(content)) {
				foundContent = content;
				break;
			}
		}
		return (T)foundContent;
	}
	
	public Date getPublishTime() {
		return mPublishTime;
	}
	

	public Date getCreationTime() {
		return mCreationTime;
	}
	
	public boolean isRead() {
		return mRead;
	}
	
	public Date getReadTime() {
		return mReadTime;
	}

	/**
	 * Enable/Disable reading of the item
	 * Updates read time stamp
	 * 
	 * @param read read state to set
	 */
	public void setRead(boolean read) {
		// Only a real change touches the timestamp: marking an already read item read keeps its
		// first read time, and unreading clears it.
		if (mRead != read) {
			mRead = read;
			if (mRead) {
				mReadTime = new Date();
			} else {
				mReadTime = null;
			}
		}
	}
	
	public boolean isSaved() {
		return mSaved;
	}
	
	public void setSaved(boolean saved) {
		mSaved = saved;
	}
	
	public List<ItemContent> getAllContents() {
		// Returns the live list, so callers' edits change the item itself.
		return mContents;
	}
	
	public List<Integer> getAllActions() {
		return mActions;
	}
	
	public List<Integer> getActionsMatchingFlags(long actionFlags) {
		ActionsManager actionsManager = ActionsManager.getShared();
		// Builds a new list, in mActions order, holding only the keys the shared ActionsManager
		// matches against the flags.
		List<Integer> list = new LinkedList<Integer>();
		for (Integer actionKey : mActions) {
			if (actionsManager.isItemActionMatchingFlags(actionKey, actionFlags)) {
				list.add(actionKey);
			}
		}
		return list;
	}
	
	public void addAction(int actionKey) {
		// Keeps keys unique: indexOf boxes the int and compares by equals, so a key already
		// present is not added again.
		if (mActions.indexOf(actionKey) == -1) {
			mActions.add(actionKey);
		}
	}
	
	public boolean replaceAction(int oldAction, int newAction) {
		boolean didReplace = false;
		// Only the first occurrence of oldAction is replaced, in place and keeping its position;
		// false means the list is unchanged.
		int index = mActions.indexOf(oldAction);
		if (index != -1) {
			didReplace = true;
			mActions.set(index, newAction);
		}
		return didReplace;
	}
	
	public void fetch() {
		// Each content's fetch runs in list order on the caller's thread; the social ones start
		// their own threads.
		for (ItemContent content : mContents) {
			content.fetch();
		}
	}
	
	public void saveToPersistence() {
		// The delegate is never null: the static block installs a no-op at class load, and passing
		// null to the setter installs one again.
		sPersistenceDelegate.update(this);
	}
	
	private static PersistenceDelegate sPersistenceDelegate;
	public static void setPersistenceDelegate(PersistenceDelegate delegate) {
		if (delegate != null) {
			sPersistenceDelegate = delegate;
		} else {
			sPersistenceDelegate = new PersistenceDelegate() {
				@Override public void update(final Item item) {
					// do nothing
				}
			};
		}
	}
	
	private static ActionsDelegate sActionsDelegate;
	public void addApplicableActions() {
		// Calls the current delegate, a no-op unless one was set, handing it this item.
		sActionsDelegate.addActions(this);
	}
	public static void setActionsDelegate(ActionsDelegate delegate) {
		if (delegate != null) {
			sActionsDelegate = delegate;
		} else {
			sActionsDelegate = new ActionsDelegate() {
				@Override public void addActions(Item item) {
					// do nothing
				}
			};
		}
	}
	
	static {
		// Runs at class load, so both delegates exist before any Item method can use them.
		setActionsDelegate(null);
		setPersistenceDelegate(null);
	}

	// Preview data extraction
	private static final int MAX_APPEND_LENGTH = 180;
	/**
	 * Both limits go unchanged to StringUtils.summarize for every text source below.
	 */
	private static final int MAX_BODY_LENGTH = 250;
	public String getSummary() {
		// Takes the first usable text in this order: article body, website preview body, Facebook
		// post text, Buzz post text, video description, image description, system body. An article
		// wins whenever present, without the empty check the later sources make. The social posts
		// get their poster's screen name and a colon as a prefix when a poster exists. With no
		// match the result is null.
		String description = null;
		ArticleContent ac = getFirstContentOfClass(ArticleContent.class);
		if (ac != null) {
			description = StringUtils.summarize(ac.getBody(), MAX_APPEND_LENGTH, MAX_BODY_LENGTH);
		} else {
			WebsitePreviewContent wpc = getFirstContentOfClass(WebsitePreviewContent.class);
			if (wpc != null && wpc.getBody() != null && wpc.getBody().length() > 0) {
				description = StringUtils.summarize(wpc.getBody(), MAX_APPEND_LENGTH, MAX_BODY_LENGTH);					
			} else {
				FacebookPostContent fpc = getFirstContentOfClass(FacebookPostContent.class);
				if (fpc != null && fpc.getFacebookPost().getText() != null && fpc.getFacebookPost().getText().length() > 0) {
					FacebookPost fp = fpc.getFacebookPost();
					String prefixStr = "";
					if (fp.getPoster() != null) {
						prefixStr = fp.getPoster().getScreenName() + ": ";
					}
					description = prefixStr + StringUtils.summarize(fp.getText(), MAX_APPEND_LENGTH, MAX_BODY_LENGTH);
				} else {
					BuzzPostContent bpc = getFirstContentOfClass(BuzzPostContent.class);
					if (bpc != null && bpc.getBuzzPost().getText() != null && bpc.getBuzzPost().getText().length() > 0) {
						BuzzPost bp = bpc.getBuzzPost();
						String prefixStr = "";
						if (bp.getPoster() != null) {
							prefixStr = bp.getPoster().getScreenName() + ": ";
						}
						description = prefixStr + StringUtils.summarize(bp.getText(), MAX_APPEND_LENGTH, MAX_BODY_LENGTH);
					} else {
						VideoContent vc = getFirstContentOfClass(VideoContent.class);
						if (vc != null && vc.getDesc() != null && vc.getDesc().length() > 0) {
							description = StringUtils.summarize(vc.getDesc(), MAX_APPEND_LENGTH, MAX_BODY_LENGTH);
						} else {
							ImageContent ic = getFirstContentOfClass(ImageContent.class);
							if (ic != null && ic.getDesc() != null && ic.getDesc().length() > 0) {
								description = StringUtils.summarize(ic.getDesc(), MAX_APPEND_LENGTH, MAX_BODY_LENGTH);
							} else {
								SystemContent sc = getFirstContentOfClass(SystemContent.class);
								if (sc != null) {
									description = StringUtils.summarize(sc.getBody(), MAX_APPEND_LENGTH, MAX_BODY_LENGTH);
								}
							}
						}
					}
				}
			}
		}
		
		return description;
	}
	
	public SocialPost getSocialPost() {
		// Facebook content is preferred over Buzz content; an item with neither, tweets included,
		// returns null.
		SocialPost socialPost = null;
		
		FacebookPostContent fpc = getFirstContentOfClass(FacebookPostContent.class);
		if (fpc != null) {
			socialPost = fpc.getFacebookPost();
		} else {
			BuzzPostContent bpc = getFirstContentOfClass(BuzzPostContent.class);
			if (bpc != null) {
				socialPost = bpc.getBuzzPost();
			}
		}
		
		return socialPost;
	}
}
