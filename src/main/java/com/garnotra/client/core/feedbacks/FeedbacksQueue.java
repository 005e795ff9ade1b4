package com.garnotra.client.core.feedbacks;

import com.garnotra.client.core.api.CoreApi;
import com.garnotra.client.core.iterators.ReadItemsIterator;
import com.garnotra.client.core.iterators.SavedItemsIterator;
import com.garnotra.util.GarnotraException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

/**
 * A singleton class that manages all of the feedbacks we need to send to m6s server.
 *
 * The user can choose to:
 * 	send a specific {@link Feedback} (and the queue manages all the resends) or
 *  send all the queued feedbacks at once.
 *
 * The feedbacks can be saved locally using the {@link #loadFromPersistence()} and {@link #saveToPersistence()} methods,
 * in order to avoid data loss in cases of for instance a m6s server downtime or a connection loss.
 *
 * It includes a background demon for management purpose, which can be started and stopped at the caller's will.
 * The daemon sends the queued feedbacks whenever it is woken up (resending them if necessary).
 */
public class FeedbacksQueue {

    /**
     * Loops until shut down: it waits, then sends the whole queue in one request. After a failed
     * send it waits once before retrying.
     */
    public class FeedbacksDaemon extends Thread {

        /** The periodic time (in millis) to check the status of the feedbacks, 0 to wait until woken up */
        private final int mPeriodicWakeup;

        /** Will cause the demon to stop */
        private boolean mShutdown = false;

        /**
         * This flag is set when the queue tries to resend some feedbacks and an error occurred.
         *
         * We need an additional flag here to prevent spinning on an error condition
         * (we shall sleep during the error conditions).
         */
        private boolean mError = false;

        /**
         * Constructs a new instance of this class
         * @param periodicWakeup the periodic time (in millis) to check the status of the feedbacks.
         */
        public FeedbacksDaemon(int periodicWakeup) {
            super("FeedbacksDaemon");
            // A daemon thread, so a running sender doesn't keep the JVM alive.
            setDaemon(true);

            mPeriodicWakeup = periodicWakeup;
        }

        @Override
        public void run() {
            while (!mShutdown) {
                // block it until we have something to send, or something went wrong
                waitForFeedbacks(mError);
                // Cleared before sending, so only the latest attempt's failure forces a wait.
                mError = false;

                try {
                    // This calls the private bulk send, not send(Feedback).
                    FeedbacksQueue.this.send();

                } catch (GarnotraException ex) {
                    // tell the queue we have an error,
                    // force it to block the next iteration of the daemon (via the mError flag)
                    mError = true;
                }
            }
        }

        /**
         * Waits for the queue to have feedbacks to send.
         *
         * This method will block the thread until one of the following conditions is met:
         *
         * 1. waken up by a notify call (occur when {@link #sendAll} was called or when a new feedback was added to the queue).
         * 2. the periodic wakeup time was reached
         * 3. forceWait is false and we have feedbacks to send
         * 4. the daemon is shut down
         *
         * @param forceWait true iff you want to prevent checking the queue until a notify call (or a timeout) will wake up the daemon
         */
        private synchronized void waitForFeedbacks(boolean forceWait) {
            // if we're not forced in waiting, we have feedbacks to send,
            // and their sending didn't produce any error, we can return directly
            synchronized (mFeedbacks) {
                // The daemon's monitor is held, then mFeedbacks is taken. send(Feedback) releases
                // mFeedbacks before sendAll takes the queue's and the daemon's monitors, so the
                // two locks never nest in the opposite order.
                if (!forceWait && mFeedbacks.size() > 0) {
                    return;
                }
            }

            // A shutdown that came after the run loop's check has already sent its notify.
            if (mShutdown) {
                return;
            }
            try {
                // wait(0) blocks until notified, with no timeout. Any early or interrupted return
                // just loops again, and an empty queue makes send() return at once.
                wait(mPeriodicWakeup);

            } catch (InterruptedException ex) {
                // do nothing
            }
        }

        /**
         * Wake up the background thread, if it's waiting.
         *
         * To be more precise, this method fires the notify, making waitForFeedbacks to stop blocking
         * and try to sent some feedbacks.
         */
        public synchronized void wakeup() {
            // A notify while the daemon is not waiting has no effect. The next loop then finds the
            // queued feedbacks and skips the wait, unless the last send failed.
            notify();
        }

        public void shutdown() {
            // The flag is set before the wakeup so the woken daemon leaves its loop. A send
            // already in progress finishes first.
            mShutdown = true;
            wakeup();
        }

    }

    public interface PersistenceDelegate {

        /**
         * Loads a collection of feedbacks from a persistency storage
         * @return a collection of feedbacks
         */
        Collection<Feedback> load();

        /**
         * Save feedbacks to a persistency storage
         * @param feedbacks the feedbacks to save
         */
        void save(Collection<Feedback> feedbacks);

    }

    private PersistenceDelegate mPersistenceDelegate;

    private FeedbacksDaemon mDaemon;

    /** List of feedbacks that are waiting to be send to the server */
    private final Collection<Feedback> mFeedbacks = new LinkedList<Feedback>();

    /**
     * Add a feedback to the queue and get it sent as soon as
     * possible to the server
     *
     * IMPORTANT:
     * Does not send feedbacks for saved items or for read items.
     *
     * @param feedback
     */
    public void send(Feedback feedback) {
        // Feedbacks from the saved or read iterators are dropped without notice. A null iterator
        // id is queued.
        synchronized (mFeedbacks) {
            String iterId = feedback.getIteratorId();

            // we don't want to send feedbacks for these items
            if (SavedItemsIterator.ID.equals(iterId) ||
                ReadItemsIterator.ID.equals(iterId)) {
                return;
            }

            mFeedbacks.add(feedback);
        }

        // Called outside the mFeedbacks lock. With no daemon running, the feedback stays queued
        // until a daemon is started.
        sendAll();
    }


    /**
     * Wakes up the background demon, if running, so it sends all the queued feedbacks
     */
    public void sendAll() {
        // The queue lock keeps startDaemon and stopDaemon from swapping mDaemon during the wakeup.
        synchronized (this) {
            if (mDaemon != null) {
                mDaemon.wakeup();
            }
        }
    }

    /**
     * Sends all the collected feedback to the server with one request
     *
     * @throws GarnotraException occur anytime something goes wrong with the call to feedbacks() of the API
     */
    private void send() throws GarnotraException {
        Collection<Feedback> feedbacks;

        synchronized (mFeedbacks) {
            // don't do any work if there aren't any feedbacks to send
            if (mFeedbacks.size() == 0) {
                return;
            }

            // create a copy of the feedbacks to send and clear our queue
            feedbacks = new ArrayList<Feedback>(mFeedbacks);
            mFeedbacks.clear();
        }

        try {
            // give the feedbacks to the api to send them to the server
            CoreApi.getShared().feedbacks(feedbacks);

        } catch (GarnotraException ex) {
            // put the feedbacks back into the queue, so when we'll call send again they'll be send
            synchronized (mFeedbacks) {
                // The failed batch is appended after any feedbacks queued during the call, so
                // queue order changes after a failure.
                mFeedbacks.addAll(feedbacks);
            }

            // re-throw the error, so it can be handled further by the caller (if needed)
            throw ex;
        }
    }

    /**
     * Starts the daemon, which wakes up and checks for feedbacks to send, if not already started
     *
     * This method has no effect if the daemon is already running.
     */
    public void startDaemon() {
        synchronized (this) {
            if (mDaemon == null) {
                // no periodic wakeup: the daemon only wakes up when notified
                mDaemon = new FeedbacksDaemon(0);
                mDaemon.start();
            }
        }
    }

    /**
     * Stops the daemon, if it's running.
     *
     * If the daemon was not running, do nothing.
     *
     */
    public void stopDaemon() {
        synchronized (this) {
            if (mDaemon != null) {
                // This only signals the thread and doesn't wait for it to end. A daemon started
                // right after may run alongside the old one finishing its send.
                mDaemon.shutdown();
                mDaemon = null;
            }
        }
    }

    /**
     * Replaces the queued feedbacks with the ones loaded from a persistency storage
     */
    public void loadFromPersistence() {
        synchronized (mFeedbacks) {
            mFeedbacks.clear();
            // The delegate's load must not return null, since addAll would throw.
            mFeedbacks.addAll(mPersistenceDelegate.load());
        }
    }

    /**
     * Saves the queued feedbacks to a persistency storage
     */
    public void saveToPersistence() {
        synchronized (mFeedbacks) {
            // The live queue is passed while its lock is held. The delegate should finish using it
            // before returning.
            mPersistenceDelegate.save(mFeedbacks);

        }
    }

    /**
     *
     * @param persistenceDelegate Sets the persistence delegate (default is none (null) which causes this class to do nothing)
     */
    public void setPersistenceDelegate(PersistenceDelegate persistenceDelegate) {
        synchronized(this) {
            // If given null, create a delegate that does absolutely nothing (so caller won't have to worry about null checking)
            if(persistenceDelegate != null) {
                mPersistenceDelegate = persistenceDelegate;
            }
            else {
                // Loading from this delegate empties the queue, and saving to it does nothing.
                mPersistenceDelegate = new PersistenceDelegate() {

                    public Collection<Feedback> load() {
                        return new LinkedList<Feedback>();
                    }

                    public void save(Collection<Feedback> feedbacks) {
                    }
                };
            }
        }
    }

    private static final FeedbacksQueue sInstance = new FeedbacksQueue();

    public FeedbacksQueue() {
        // Installs the no-op delegate, so mPersistenceDelegate is never null.
        setPersistenceDelegate(null);
    }

    public static FeedbacksQueue getShared() {
        return sInstance;
    }
}
