/*
 * Shows search results in a list. An ACTION_SEARCH intent, whether it arrives at creation or
 * through onNewIntent, has its query trimmed, written into the title bar, and passed to
 * ItemsStore's search, and a SearchAdapter over the results backs the list. Clicking a row opens
 * that item, and the home action returns to HomeActivity.
 */
package com.garnotra.client.android;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.images.DrawablesStore;
import com.garnotra.client.android.views.TitleBar;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;

import java.util.List;

public class SearchActivity extends ListActivity
{
	private TitleBar mTitleBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View container = inflater.inflate(R.layout.activity_list, null);
		setContentView(container);
		
		// mTitleBar must be set before handleIntent runs, because showResults writes the query
		// into the title.
		mTitleBar = new TitleBar(findViewById(R.id.titlebar));
		
		handleIntent(getIntent());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.getShared().trackPageView(AnalyticsPage.SEARCH);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unregister callbacks in any views that were created.
		DrawablesStore.getShared().clearCallbacks();
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
 
    	// Update the intent of this activity, then handle the new search.
        setIntent(intent);
        handleIntent(intent);
    }
	
	private void handleIntent(Intent intent)
	{
		String action = intent.getAction();
		
		// Any other action leaves the title and list untouched.
		if (Intent.ACTION_SEARCH.equals(action))
		{
			String query = intent.getStringExtra(SearchManager.QUERY);
			// For example, "  tea " becomes "tea" for both the title and the search.
			query = query.trim();

			showResults(query);
		}
	}

	private void showResults(String query)
	{
		mTitleBar.setTitle(getString(R.string.search_title, query));
		
		// Fetch the results.
		List<Item> items = ItemsStore.getShared().search(query);
		SearchAdapter adapter = new SearchAdapter(this, items);

		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row id supplied by SearchAdapter is passed on as the item id.
		ItemActivity.show(this, id);
	}
	
	public void onHomeClick(View view)
	{
		HomeActivity.show(this);
		// Finishing keeps this results screen off the back stack.
		finish();
	}
}
