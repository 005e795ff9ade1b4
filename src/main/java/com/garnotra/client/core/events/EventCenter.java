package com.garnotra.client.core.events;

import com.garnotra.util.GarnotraException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Singleton that enables NSNotificationCenter-like event communication between different objects.
 */
public class EventCenter {

    /**
     * Event listener definition
     */
    public static interface EventListener {

        /**
         * An event just occurred.
         *
         * @note This method will be called in the thread that posted the event.
         *
         * @param event
         */
        void onEvent(Event event);
    }

    /**
     * A class for events
     *
     * Event have a name, a poster and a parameters dictionary
     */
    public class Event {

        /** Name of the event */
        private final String mName;

        /** The object responsible for posting the event */
        private final Object mPoster;

        /** Event parameters */
        private final Map<String, Object> mData;

        /**
         * Name, poster and data are all required. A null throws IllegalArgumentException before
         * any listener runs. The data map is stored as given.
         */
        public Event(String name, Object poster, Map<String, Object> data) {
            if(name == null || poster == null || data == null) {
                throw new IllegalArgumentException("Null values aren't allowed");
            }

            mName = name;
            mPoster = poster;
            mData = data;
        }

        public String getName() {
            return mName;
        }

        public Object getPoster() {
            return mPoster;
        }

        public Map<String, Object> getData() {
            return mData;
        }

        /**
         * Returns null when the key is missing or holds anything other than a GarnotraException,
         * so getError() == null means success.
         */
        public GarnotraException getError() {
            Object value = mData.get(CoreEvents.PARAM_ERROR);
            value = (value instanceof GarnotraException) ? (GarnotraException) value : null;

            return (GarnotraException) value;
        }
    }

    /** The singleton instance of this class */
    private static final EventCenter sInstance = new EventCenter();

    /** List of all the listeners */
    private final List<ListenerEntry> mListeners;

    /**
     * Class that wraps event listeners so it can carry extra data,
     * and determine when a reference is irrelevant and can be safely removed.
     *
     * Since the lfetime of a listener is not necessarily the same of the lifetime
     * of the interested poster of the event, it is important to clean up
     * when it makes sense.
     */
    protected class ListenerEntry {

        /** The event listener */
        private final EventListener mListener;

        /** The name of the event this listener is interested with */
        private final String mName;

        /** The poster this listener is interested with */
        private final WeakReference<Object> mPoster;

        /**
         * A null name or poster means "any". The poster is held weakly, so registering for a
         * poster doesn't keep it alive.
         */
        public ListenerEntry(EventListener listener, String name, Object poster) {
            if(listener == null) {
                throw new IllegalArgumentException("Null values isn't allowed for listener");
            }

            mListener = listener;
            mName = name;
            if (poster == null) {
                mPoster = null;
            } else {
                mPoster = new WeakReference<Object>(poster);
            }
        }

        /**
         * Only entries bound to a poster can go stale. Once the poster is collected the entry can
         * never match again, and it is dropped on the next post or remove.
         */
        public boolean isStale() {
            return ((mPoster != null) && (mPoster.get() == null));
        }

        /**
         * Checks whether the given event name/poster parameter values match the parameters of this entry
         *
         * @param event
         * @return whether parameters match
         */
        public boolean isEventMatching(Event event) {
            // An entry with a null name matches every event name.
            if(mName != null && !mName.equals(event.getName())) {
                return false;
            }

            // Posters are compared by identity. A collected poster yields null, which never equals
            // an event's poster because events reject null posters.
            if (mPoster != null && mPoster.get() != event.getPoster()) {
                return false;
            }

            return true;
        }

        public EventListener getListener() {
            return mListener;
        }

        public String getName() {
            return mName;
        }

        public Object getPoster() {
            if (mPoster == null) {
                return null;
            } else {
                return mPoster.get();
            }
        }
    }

    /**
     * Each center has its own listener list. Listeners added here are not seen by the shared
     * instance.
     */
    public EventCenter() {
        mListeners = new LinkedList<ListenerEntry>();
    }

    /**
     * Adds a listener to the center
     * @param listener the listener to add (must not be null)
     */
    public void addListener(EventListener listener) {
        addListener(null, null, listener);
    }

    /**
     * Add a listener for the given event name.
     * If multiple "matching" events get posted, the listener will be called many times (once per event).
     * @param name the name of the event (or null for any event name)
     * @param listener the listener to add (must not be null)
     */
    public void addListener(String name, EventListener listener) {
        addListener(name, null, listener);
    }

    /**
     * Add a listener for the given event name and the given poster.
     * If multiple "matching" events get posted, the listener will be called many times (once per event).
     *
     * @param name the name of the event (or null for any event name)
     * @param poster the poster of the event (or null for any poster)
     * @param listener the listener to add (must not be null)
     */
    public void addListener(String name, Object poster, EventListener listener) {
        // Registrations are not merged. Adding the same listener twice makes it run twice for each
        // matching event.
        synchronized(mListeners) {
            mListeners.add(new ListenerEntry(listener, name, poster));
        }
    }

    /**
     * Removes all references of a listener, regardless of the event name or poster they are listening to
     * @param listener the listener to remove
     */
    public void removeListener(EventListener listener) {
        removeListener(null, null, listener);
    }

    /**
     * Removes listener for a given event name, regardless of the event poster they are listening to
     * @param name event name
     * @param listener listener to remove
     */
    public void removeListener(String name, EventListener listener) {
        removeListener(name, null, listener);
    }

    /**
     * Removes listener for a given event name and poster
     * @param name event name (or null to match any name)
     * @param poster the poster of the event (or null to match any poster)
     * @param listener the listener to remove
     */
    public void removeListener(String name, Object poster, EventListener listener) {
        synchronized(mListeners) {
            // Listeners are compared by identity. A null name or poster here matches any entry,
            // but a non-null name doesn't remove entries added with a null name. Stale entries of
            // any listener are pruned as a side effect.
            ListIterator<ListenerEntry> i = mListeners.listIterator();
            while(i.hasNext()) {
                ListenerEntry entry = i.next();

                // Remove entry if its a stale, or if it is
                // listening to the given event
                if(entry.isStale() ||
                        ((entry.getListener() == listener) &&
                        ((name == null) || ((entry.getName() != null) && entry.getName().equals(name))) &&
                        ((poster == null) || ((entry.getPoster() == poster)))) ) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Posts an event with no parameters defined
     * @param name event name
     * @param poster the poster of the event
     */
    public void postEvent(String name, Object poster) {
        // A fresh mutable map is needed because Event rejects null data.
        postEvent(name, poster, new HashMap<String, Object>());
    }

    /**
     * Posts a failed event with an error parameter defined
     * @param name event name
     * @param poster the posted of the event
     * @param error the error to attach event with
     */
    public void postEvent(String name, Object poster, GarnotraException error) {
        // A null error is stored as a null value, so getError() returns null and the event reads
        // as a success.
        postEvent(name, poster, CoreEvents.PARAM_ERROR, error);
    }

    /**
     * Posts an event with one parameter defined
     * @param name event name
     * @param poster the poster of the event
     * @param paramName the name of the parameter
     * @param paramValue the value of the parameter
     */
    public void postEvent(String name, Object poster, String paramName, Object paramValue) {
        Map<String, Object> params = new HashMap<String, Object>(1);
        params.put(paramName, paramValue);
        postEvent(name, poster, params);
    }

    /**
     * If paramName equals PARAM_ERROR, the error overwrites paramValue.
     */
    public void postEvent(String name, Object poster, String paramName, Object paramValue, GarnotraException error) {
        Map<String, Object> params = new HashMap<String, Object>(2);
        params.put(paramName, paramValue);
        params.put(CoreEvents.PARAM_ERROR, error);
        postEvent(name, poster, params);
    }

    /**
     * Posts an event
     *
     * @param name name of the event
     * @param poster the event poster
     * @param data the event parameters
     */
    public void postEvent(String name, Object poster, Map<String, Object> data) {
        Event event = new Event(name, poster, data);
        postEvent(event);
    }

    /**
     * Posts an event
     *
     * @param event
     */
    public void postEvent(Event event) {
        // This method isn't protecting against post in loops issues.

        // Collect interested listeners first, to keep the lock held as short as possible
        List<ListenerEntry> listeners = new LinkedList<ListenerEntry>();

        synchronized(mListeners) {
            ListIterator<ListenerEntry> i = mListeners.listIterator();
            while(i.hasNext()) {
                ListenerEntry entry = i.next();
                if(entry.isStale()) {
                    // Stale entries are pruned while the lock is held.
                    i.remove();
                    continue;
                }

                if(entry.isEventMatching(event)) {
                    // Matches are snapshotted, so listeners added or removed during dispatch don't
                    // affect this post.
                    listeners.add(entry);
                }
            }
        }

        // Dispatch the event to each listener
        for(ListenerEntry entry : listeners) {
            // Listeners run outside the lock, on the posting thread, in the order they were added.
            // A listener may add, remove or post without deadlocking. An exception from a listener
            // reaches the poster and skips the remaining listeners.
            entry.getListener().onEvent(event);
        }

    }

    public static EventCenter getShared() {
        return sInstance;
    }
}
