package com.garnotra.client.android;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.android.utils.FillingSimpleAdapter;
import com.garnotra.client.android.views.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity displaying a menu with various options.
 */
public class MenuActivity extends ListActivity {
    /**
     * Subclasses can override setup() to fill mItems and set mFillList without using the intent.
     */
    private static final String LOGTAG = MenuActivity.class.getSimpleName();

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ITEMS = "items";
    public static final String EXTRA_FILL = "fill";

    protected static final String TITLE_KEY = "title";
    protected static final String DESC_KEY = "desc";
    protected static final String ICON_KEY = "icon";
    protected static final String TARGET_KEY = "target";

    /**
     * FROM and TO are parallel arrays. The value under FROM[i] is bound to the view with id TO[i],
     * so both must keep the same order and length.
     */
    private static final String[] FROM = new String[] { ICON_KEY, TITLE_KEY, DESC_KEY };
    private static final int[] TO = new int[] { R.id.icon, R.id.title, R.id.desc };

    protected List<Map<String, Object>> mItems;

    protected ListAdapter mAdapter;
    
    protected boolean mFillList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mItems = new ArrayList<Map<String, Object>>();
        // Defaults to filling. It is set before setup() so parseIntent keeps it when EXTRA_FILL is
        // absent.
        mFillList = true;

        View content = LayoutInflater.from(this).inflate(R.layout.activity_list, null);
        content.setBackgroundColor(getResources().getColor(R.color.menu_background));
        setContentView(content);

        ListView list = getListView();
        list.setCacheColorHint(getResources().getColor(R.color.menu_background));
        list.setDivider(getResources().getDrawable(android.R.color.darker_gray));
        list.setDividerHeight(1);

        // setup() must run before the adapter is built, because it fills mItems and decides
        // mFillList.
        setup();
        
       // The adapter type is chosen once. Changing mFillList later does not swap adapters, but it
       // still controls the re-attach in onWindowFocusChanged.
       if (mFillList) { // SimpleAdapter, but fill it
            mAdapter = new FillingSimpleAdapter(this, getListView(), mItems, R.layout.listitem_menuitem, FROM, TO);
        } else { // SimpleAdapter, don't fill it
            mAdapter = new SimpleAdapter(this, mItems, R.layout.listitem_menuitem, FROM, TO);
        }

        setListAdapter(mAdapter);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        if (mFillList) {
            // Setting the same adapter again makes the list rebuild its rows. This happens on
            // every focus gain and loss while filling is on.
            setListAdapter(mAdapter);
        }
    }

    /**
     * Perform activity setup using the intent which started this activity.
     * 
     * The intent for this activity may specify the following extras:
     * <ul>
     * <li>MenuActivity.EXTRA_TITLE: The titlebar title text
     * <li>MenuActivity.EXTRA_ITEMS: The items to present to the user; these are
     * the resource IDs of the item arrays
     * <li>MenuActivity.EXTRA_FILL: Whether to fill the list width
     * </ul>
     */
    protected void setup() {
        parseIntent(getIntent());
    }

    /**
     * Set up the activity using the provided intent.
     * 
     * @param intent the intent
     */
    protected void parseIntent(Intent intent) {
        // Check for a title in the extras
        String titleExtra = intent.getStringExtra(EXTRA_TITLE);
        if (!TextUtils.isEmpty(titleExtra)) {
            TitleBar titleBar = TitleBar.from(this);
            titleBar.setTitle(titleExtra);
        }

        // Check for menu items in the extras
        int[] itemsExtra = intent.getIntArrayExtra(EXTRA_ITEMS);
        if (itemsExtra != null) {
            buildItems(itemsExtra);
        }

        // Check for fill property
        mFillList = intent.getBooleanExtra(EXTRA_FILL, mFillList);
    }

    /**
     * Build the items Map to be used in the list.
     * 
     * @param itemsExtra the resource IDs of the item arrays
     */
    protected void buildItems(int[] itemsExtra) {
        // Clearing first makes repeated calls replace the items instead of appending to them.
        mItems.clear();

        Resources res = getResources();
        for (int id : itemsExtra) {
            // The TypedArray for the item
            TypedArray item = res.obtainTypedArray(id);

            Map<String, Object> itemMap = new HashMap<String, Object>(4);
            itemMap.put(TITLE_KEY, item.getString(0));
            itemMap.put(DESC_KEY, item.getString(1));
            // A missing icon entry yields resource id 0.
            itemMap.put(ICON_KEY, item.getResourceId(2, 0));
            if (item.length() >= 4) {
                itemMap.put(TARGET_KEY, item.getString(3));
            }

            mItems.add(itemMap);

            // Recycle TypedArray
            item.recycle();
        }
    }

    /**
     * Event method called when the titlebar logo is clicked.
     * 
     * @param view the View that was clicked
     */
    public void onHomeClick(View view) {
        HomeActivity.show(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Get the target, if available
        Object data = mItems.get(position).get(TARGET_KEY);

        // Items without a String target are ignored when clicked.
        if (data != null && data instanceof String) {
            String className = (String) data;
            AndroidUtils.startActivityForClassName(this, className);
        }
    }

}
