/*
 * Checks, under Robolectric against the local stub server, that feedback given to the shared
 * FeedbacksQueue reaches the server, and that a batch that could not be sent is kept until
 * sendAll. The test logs alice in and loads every item on a worker thread, then takes the first
 * two items of stream 0's list. It sends a read feedback and waits until the server records it. It
 * then points apiHostname at an unreachable host, sends a positive feedback, and sees that nothing
 * arrives. Finally it restores the host and expects sendAll to deliver the kept feedback.
 */
package com.garnotra.client.core.feedbacks;

import static org.junit.Assert.assertFalse;

import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.iterators.IteratorsStore;
import com.garnotra.client.core.iterators.ServerIterator;
import com.garnotra.client.core.streams.Stream;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.client.core.user.User;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 75: the daemon the app starts sends queued feedback, and again after a failed round. */
@RunWith(RobolectricTestRunner.class)
public class FeedbacksQueueTest {

	/**
	 * This runs while holding the server's lock, as Stubs asks, so it doesn't read the state while
	 * the server thread writes it. It is true once alice's map of that name (read, interest) has
	 * the item id as a key.
	 */
	private static boolean stored(String map, long itemId) throws Exception {
		synchronized (Stubs.start()) {
			JSONObject alice = Stubs.state().getJSONObject("api").getJSONObject("users").getJSONObject("alice@example.com");
			return alice.has(map) && alice.getJSONObject(map).has(String.valueOf(itemId));
		}
	}

	@Test
	public void queuedFeedbackReachesTheServerAndAFailedBatchIsKept() throws Exception {
		Stubs.start();
		// If login throws here, the exception ends only this thread, and join does not pass it on.
		Thread t = new Thread(() -> {
			try {
				User.getCurrent().login("alice@example.com", "secret5");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			AndroidUtils.loadAllItems(true);
		});
		t.start();
		t.join();
		Stream all = StreamsStore.getShared().get(0);
		// The cast expects stream 0's iterator to be a ServerIterator. Its first two item ids
		// become the targets of the two feedbacks.
		ServerIterator list = (ServerIterator) IteratorsStore.getShared().get(all, all.getDefaultOptions(), true);
		final long first = list.getItems().get(0), second = list.getItems().get(1);

		FeedbacksQueue.getShared().send(new ReadFeedback(first, list.getId(), 1300000100123L, 1300000160456L));
		Ui.waitFor("read on the server", () -> stored("read", first));

		Config conf = Config.getShared();
		String host = conf.getGlobalString("apiHostname");
		conf.setGlobalString("apiHostname", "down.example"); // the server can't be reached
		FeedbacksQueue.getShared().send(new PositiveFeedback(second, list.getId()));
		// A fixed one-second pause gives the queue time to try the unreachable host, and fail,
		// before the server state is checked.
		Thread.sleep(1000);
		assertFalse(stored("interest", second));
		conf.setGlobalString("apiHostname", host);
		// Now that the host is back, sendAll must resend the batch that failed, and only that
		// makes the interest appear.
		FeedbacksQueue.getShared().sendAll();
		Ui.waitFor("interest on the server", () -> stored("interest", second));
	}
}
