package com.garnotra.client.core.bundles;

/**
 * A representation of a feed
 */
public class Feed {

    /** The title of the feed */
    private final String mTitle;

    /** The description of the feed */
    private final String mDescription;

    /** The url to the icon of the feed */
    private final String mIconUrl;

    /** THe location of the feed */
    private final String mLocation;

    /** Whether this feed is selected to be in the bundle */
    private boolean mSubscribed;

    /**
     * Only mSubscribed can change after construction. All other fields are fixed.
     */
    public Feed(String title, String description, String iconUrl, String location, boolean subscribed) {
        mTitle = title;
        mIconUrl = iconUrl;
        mDescription = description;
        mLocation = location;
        mSubscribed = subscribed;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getLocation() {
        return mLocation;
    }

    public boolean isSubscribed() {
        return mSubscribed;
    }

    /**
     * An owning Bundle computes isSubscribed from its feeds on every call, so this change shows
     * there at once.
     */
    public void setSubscribed(boolean subscribed) {
        mSubscribed = subscribed;
    }

}
