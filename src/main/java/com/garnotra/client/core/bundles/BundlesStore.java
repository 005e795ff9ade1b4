package com.garnotra.client.core.bundles;

import com.garnotra.client.core.api.BundlesListResponse;
import com.garnotra.client.core.api.CoreApi;
import com.garnotra.client.core.events.CoreEvents;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.util.GarnotraException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Shared holder of the last bundles list from the server. The list and the loading and valid flags
 * are guarded by this instance's lock.
 */
public class BundlesStore {

    public static final int STARTER_BUNDLE_ID = 89;
    private static final BundlesStore sInstance = new BundlesStore();

    /**
     * Listener for streams updated events.
     * It invalidates the whole collection when a CoreEvents.STREAMS_UPDATE_FINISHED event has been posted without an error.
     */
    private EventCenter.EventListener mStreamsUpdateListener = new EventCenter.EventListener() {
        public void onEvent(EventCenter.Event event) {
            // A failed streams update leaves the store's valid flag as it was.
            if(event.getError() == null)
                invalidate();
        }
    };

    /** See {@link #getAll()} */
    private Collection<Bundle> mBundles = new ArrayList<Bundle>();

    /** Indicates whether the collection is being updated */
    private boolean mLoading = false;

    /** Indicates whether the collection is up-to-date with the server (which might have new data) */
    private boolean mValid = false;

    /** Indicates whether this store has subscribed to receive streams updated events */
    private boolean mListening = false;

    /**
     * @return A snapshot of all the {@link Bundle} objects at the moment
     */
    public Collection<Bundle> getAll() {
        synchronized(this) {
            // Returns a copy, so callers can iterate without holding the lock while
            // updateFromServer swaps mBundles.
            return new ArrayList<Bundle>(mBundles);
        }
    }

    /**
     * @return true if the store is currently being updated
     */
    public boolean isLoading() {
        synchronized(this) {
            return mLoading;
        }
    }

    /**
     * @return true is the store is valid
     */
    public boolean isValid() {
        synchronized(this) {
            return mValid;
        }
    }

    /**
     * Invalidates the whole collection, so it should be loaded from the server.
     */
    public void invalidate() {
        synchronized(this) {
            mValid = false;
        }
    }

    public void addBundle(long bundleId) throws GarnotraException {
        CoreApi.getShared().bundlesAdd(bundleId, -1L);
    }

    /**
     * Fetches the most recent list of {@link Bundle} objects synchronously.
     * @throws GarnotraException in case of an error
     */
    public void updateFromServer() throws GarnotraException {
        // A call made while another update runs returns at once, without posting events or
        // throwing, and doesn't wait for the running update.
        synchronized(this) {
            if(mLoading)
                return;
            else
                mLoading = true;
        }

        // Events are posted outside the lock. Listeners run on this thread and may call back into
        // the store.
        EventCenter.getShared().postEvent(CoreEvents.BUNDLES_UPDATE_STARTED, this);
        Collection<Bundle> newBundles;

        try {
            // Do the update from backend
            BundlesListResponse response = CoreApi.getShared().bundlesList();
            newBundles = response.getBundles();
        }
        catch(GarnotraException e) {
            // mLoading must be cleared before rethrowing, or every later update would return
            // early.
            synchronized(this) {
                mLoading = false;
            }
            // On failure the FINISHED event carries the exception under PARAM_ERROR, so listeners
            // tell failure from success with getError().
            EventCenter.getShared().postEvent(CoreEvents.BUNDLES_UPDATE_FINISHED, this, e);
            throw e;
        }

        // The list and both flags change together under one lock, so readers never see a new list
        // with old flags.
        synchronized(this) {
            mBundles = newBundles;
            mValid = true;
            mLoading = false;
        }

        EventCenter.getShared().postEvent(CoreEvents.BUNDLES_UPDATE_FINISHED, this);
    }

    public void updateFromServerAsync() {
        // Each call starts a new thread. Errors reach callers only through the
        // BUNDLES_UPDATE_FINISHED event, which is posted on that thread.
        new Thread("updateFromServerAsync") {
            @Override
            public void run() {
                try {
                    BundlesStore.this.updateFromServer();
                }
                catch(GarnotraException e) {
                    // do nothing
                }
            }
        }.start();
    }

    /**
     * Sets whether this store should invalidate the loaded bundles when streams updated occurs.
     * @param invalidate true to invalidate on streams updates
     */
    public void setInvalidateOnStreamsUpdate(boolean invalidate) {
        // Registers or unregisters only when the setting changes, so repeated calls with true
        // don't add duplicate listener entries.
        if(mListening != invalidate) {
            if(invalidate) {
                EventCenter.getShared().addListener(CoreEvents.STREAMS_UPDATE_FINISHED, mStreamsUpdateListener);
            }
            else {
                // Removing by listener alone drops all of its entries, whatever event name they
                // were added for.
                EventCenter.getShared().removeListener(mStreamsUpdateListener);
            }

            mListening = invalidate;
        }
    }

    /**
     * @return shared instance of this class
     */
    public static BundlesStore getShared() {
        return sInstance;
    }

}
