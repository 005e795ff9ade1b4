/*
 * Picks and builds the list row for an item: items carrying any social content get the social
 * layout, and all others get the normal one. Both builders share the iterator given to the
 * constructor, which decides which time they show and whether read items are dimmed. build only
 * creates the view and stores its holder in the view tag; buildAndApply also fills it, and a
 * caller can refill an existing view through applyItem on its tag.
 */
package com.garnotra.client.android.views.items;

import android.content.Context;
import android.view.View;

import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.SocialContent;
import com.garnotra.client.core.iterators.Iterator;

public class ItemViewFactory {
    
    /**
     * Must equal the number of type values below, which run from 0 to count minus 1, the range
     * list adapters expect.
     */
    private static final int VIEW_TYPE_COUNT = 2;
    private static final int VIEW_TYPE_NORMAL = 0;
    private static final int VIEW_TYPE_SOCIAL = 1;
    
    private Iterator mIterator;
    private NormalItemViewBuilder mNormalBuilder;
    private SocialItemViewBuilder mSocialBuilder;
    
    
    public interface ViewHolder {
        
        public void applyItem(Item item);
        
    }
    
    
    
    public ItemViewFactory(){
        // With no iterator the holders show the publish time and dim read items, since a null
        // iterator is never a ReadItemsIterator.
        this(null);
    }
    public ItemViewFactory(Iterator iterator){
        mIterator = iterator;
        
        mNormalBuilder = new NormalItemViewBuilder(mIterator);
        mSocialBuilder = new SocialItemViewBuilder(mIterator);
    }
    
    
    
    public int getViewTypeCount(){
        return VIEW_TYPE_COUNT;
    }
    
    public int getItemViewType(Item item){
        int type;
        
        // Any social content, even alongside other content, selects the social layout.
        if(item.getFirstContentOfClass(SocialContent.class) != null){
            type = VIEW_TYPE_SOCIAL;
        } else{
            type = VIEW_TYPE_NORMAL;
        }
        
        return type;
    }
    
    
    public View build(Context context, Item item){
        View view;
        
        switch(getItemViewType(item)){
        case VIEW_TYPE_NORMAL:
            view = mNormalBuilder.build(context, item);
            break;
            
        case VIEW_TYPE_SOCIAL:
            view = mSocialBuilder.build(context, item);
            break;
            
        default:
            throw new IllegalStateException(
                    "Invalid view type requested: " + getItemViewType(item));
        }
        
        return view;
    }
    
    public View buildAndApply(Context context, Item item){
        
        //Build the view
        View view = build(context, item);
        
        //Apply the view holder
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.applyItem(item);
        
        return view;
    }
}
