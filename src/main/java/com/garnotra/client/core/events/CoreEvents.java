package com.garnotra.client.core.events;

/**
 * Defines core events, their parameters and their meaning
 */
public class CoreEvents {

    /**
     * EventCenter matches names with String.equals, so the string values, not the constant names,
     * must be distinct.
     */
    public static final String LOGIN_STARTED = "loginStarted";
    public static final String LOGIN_FINISHED = "loginFinished";

    public static final String STREAMS_UPDATE_STARTED = "streamsUpdateStarted";
    /**
     * BundlesStore invalidates itself when this event arrives without an error, if it was told to
     * listen.
     */
    public static final String STREAMS_UPDATE_FINISHED = "streamsUpdateFinished";

    public static final String BUNDLES_UPDATE_STARTED = "bundlesUpdateStarted";
    /**
     * Posted by BundlesStore.updateFromServer on both success and failure. On failure the data
     * holds the exception under PARAM_ERROR.
     */
    public static final String BUNDLES_UPDATE_FINISHED = "bundlesUpdateFinished";

    public static final String LOGOUT = "logout";

    public static final String PROFILE_UPDATED = "profileUpdated";

    public static final String ITERATOR_LOAD_STARTED = "iteratorLoadStarted";
    public static final String ITERATOR_LOAD_FINISHED = "iteratorLoadFinished";

    public static final String TWITTER_SERVICE_UPDATED = "twitterServiceUpdated";
    public static final String FACEBOOK_SERVICE_UPDATED = "facebookServiceUpdated";
    public static final String BUZZ_SERVICE_UPDATED = "buzzServiceUpdated";
    public static final String INSTAPAPER_SERVICE_UPDATED = "instapaperServiceUpdated";
    public static final String READER_SERVICE_UPDATED = "readerServiceUpdated";

    public static final String FACEBOOK_REQUEST_FINISHED = "facebookRequestFinished";
    public static final String SOCIAL_POST_UPDATED = "socialPostUpdated";

    public static final String IMAGE_READY = "imageReady";

    public static final String PARAM_SUCCESS = "success";
    public static final String PARAM_RELOAD = "reload";
    public static final String PARAM_OLD = "old";
    public static final String PARAM_NEW = "new";
    public static final String PARAM_URL = "url";

    /**
     * EventCenter.Event.getError reads this key. A value that is not a GarnotraException reads as
     * no error.
     */
    public static final String PARAM_ERROR = "error";

    /**
     * event name:	"meterIndexChanged"
     * param "reload":	boolean. set to true iff the whole stream should be re-loaded
     * param "old": 	int. index of the meter, before update
     * param "new": 	int. index of the meter, after update
     */
    public static final String METER_INDEX_CHANGED = "meterIndexChanged";

}
