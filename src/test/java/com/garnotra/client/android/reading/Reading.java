package com.garnotra.client.android.reading;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnotra.client.android.IteratorActivity;
import com.garnotra.client.android.R;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** What the reading tests share: logging in, opening a stream, and reading rows as shown. */
final class Reading {

	private Reading() {}

	private static final AtomicInteger sStarted = new AtomicInteger(), sFinished = new AtomicInteger();
	private static final EventCenter.EventListener sCounter = event -> (event.getName().endsWith("Started")
			? sStarted : sFinished).incrementAndGet();

	static {
		EventCenter.getShared().addListener("iteratorLoadStarted", sCounter);
		EventCenter.getShared().addListener("iteratorLoadFinished", sCounter);
	}

	/** Opens a stream's item list as IteratorActivity's entry takes it, and waits for its loads. */
	static IteratorActivity open(long streamId) {
		return (IteratorActivity) loads(() -> Ui.start(stream(streamId)));
	}

	static Intent stream(long streamId) {
		return new Intent(RuntimeEnvironment.getApplication(), IteratorActivity.class)
				.putExtra(IteratorActivity.EXTRA_STREAM_ID, streamId);
	}

	/** Does what starts item list loads, waits until they have all finished, and returns its result. */
	static <T> T loads(Callable<T> action) {
		int before = sFinished.get();
		T result;
		try {
			result = action.call();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		Ui.waitFor("list loads", () -> sFinished.get() > before);
		quiet();
		return result;
	}

	/**
	 * Waits until no item list load runs and what the loads posted to the screen has run; a
	 * screen that loads more on showing its last row starts the wait again.
	 */
	static void quiet() {
		do {
			Ui.waitFor("list loads", () -> sStarted.get() == sFinished.get() && !loading());
			Ui.waitFor("the screen", () -> true);
		} while (loading());
	}

	private static boolean loading() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("loadItems")) {
				return true;
			}
		}
		return false;
	}

	/** The titles the rows show, header and footer left out. */
	static List<String> titles(ListView view) {
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = view.getAdapter();
		for (int i = view.getHeaderViewsCount(); i < adapter.getCount() - view.getFooterViewsCount(); i++) {
			titles.add(text(adapter.getView(i, null, view), R.id.title));
		}
		return titles;
	}

	static View footer(IteratorActivity list) {
		ListAdapter adapter = list.getListView().getAdapter();
		return adapter.getView(adapter.getCount() - 1, null, list.getListView());
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Gives alice, on the replacement, a feed stream with these items (newest first by their
	 * order); call before login() so the app's streams hold it.
	 */
	static void feed(String streamId, JSONObject... items) throws Exception {
		synchronized (Stubs.start()) {
			String url = "http://s" + streamId + ".example/";
			Stubs.alice().getJSONArray("streams").put(new JSONObject().put("type", "feed").put("id", streamId)
					.put("title", "Feed " + streamId).put("location", url).put("parentId", "0"));
			JSONArray list = new JSONArray();
			for (int i = 0; i < items.length; i++) {
				list.put(items[i].has("date") ? items[i] : items[i].put("date", 1400000000 - i));
			}
			Stubs.state().getJSONObject("feeds").put(url, new JSONObject().put("title", "Feed " + streamId).put("items", list));
		}
	}

	/**
	 * Gives alice a feed stream of count items of one type, titled "title 0", "title 1"..., then
	 * logs in and opens it with pages of pageSize items.
	 */
	static IteratorActivity openNumbered(String streamId, String type, String title, int count, int pageSize) throws Exception {
		JSONObject[] items = new JSONObject[count];
		for (int i = 0; i < count; i++) {
			items[i] = item("{\"type\":\"" + type + "\",\"title\":\"" + title + " " + i + "\"}");
		}
		feed(streamId, items);
		Ui.login();
		Config.getShared().setInt("itemsCount", pageSize);
		return open(Long.parseLong(streamId));
	}

	/** A feed item with one content. */
	static JSONObject item(String content) throws Exception {
		return new JSONObject().put("sourceName", "Feed").put("sourceIconURL", "")
				.put("contents", new JSONArray().put(new JSONObject(content)));
	}

}
