package com.garnotra.client.core.bundles;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A representation of a bundle
 */
public class Bundle {

    private final long mId;

    /** The title of the bundle */
    private final String mTitle;

    /** The url to the icon of the bundle */
    private final String mIconUrl;

    /** The {@link Feed} that are part of the bundle */
    private final Collection<Feed> mFeeds;

    public Bundle(long id, String title, String iconUrl, Collection<Feed> feeds) {
        mId = id;
        mTitle = title;
        mIconUrl = iconUrl;
        // Copies the given collection, so later changes to the caller's collection don't affect
        // this bundle. feeds must not be null.
        mFeeds = new ArrayList<Feed>(feeds);
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public Collection<Feed> getFeeds() {
        return mFeeds;
    }

    /**
     * True only when every feed is subscribed. A bundle with no feeds counts as subscribed.
     */
    public boolean isSubscribed() {
        boolean subscribed = true;

        for (Feed feed : mFeeds) {
            if (!feed.isSubscribed()) {
                subscribed = false;
                break;
            }
        }

        return subscribed;
    }

    /**
     * Replaces the contents in place, so a list obtained earlier from getFeeds sees the new feeds.
     */
    public void setFeeds(Collection<Feed> feeds) {
        mFeeds.clear();
        mFeeds.addAll(feeds);
    }

}
