/*
 * Loads two feed items by opening their stream, then checks that the app's ACTION_SEARCH handler
 * is SearchActivity. It also checks that a query lists only the matching item, that the match
 * opens in ItemActivity, and that a query matching nothing gives no rows. search() starts
 * SearchActivity directly, with the query in SearchManager.QUERY.
 */
package com.garnotra.client.android.reading;

import static com.garnotra.client.android.reading.Reading.*;
import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.garnotra.client.android.ItemActivity;
import com.garnotra.client.android.R;
import com.garnotra.client.android.SearchActivity;
import com.garnotra.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 36: searching the stored items. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void searchListsStoredMatchesAndOpensThem() throws Exception {
		feed("70", item("{\"type\":\"article\",\"title\":\"Tulips in spring\"}"), item("{\"type\":\"article\",\"title\":\"Roses\"}"));
		Ui.login();
		// The stream is opened first so that its two items have been loaded before any search
		// runs.
		open(70);
		// the search key's query reaches SearchActivity
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_SEARCH).setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0);
		assertEquals(SearchActivity.class.getName(), found.get(0).activityInfo.name);

		// The query has spaces around it and is only a prefix of the word; the title bar shows it
		// trimmed to "tulip", and it still matches "Tulips".
		SearchActivity search = search(" tulip ");
		ListView view = search.getListView();
		assertEquals(List.of("Tulips in spring"), titles(view));
		assertEquals(search.getString(R.string.search_title, "tulip"), text(search, R.id.titlebar_title));
		// Row 0 is clicked with the adapter's own id for it, and Ui.next returns the activity that
		// the click started.
		view.performItemClick(null, 0, view.getAdapter().getItemId(0));
		ItemActivity item = (ItemActivity) Ui.next(search);
		assertEquals("Tulips in spring", text(item, R.id.title));

		// A query nothing matches gives an adapter with no rows at all.
		assertEquals(0, search("lilies").getListView().getAdapter().getCount());
	}

	private static SearchActivity search(String query) {
		return (SearchActivity) Ui.start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
				.setClass(RuntimeEnvironment.getApplication(), SearchActivity.class));
	}
}
