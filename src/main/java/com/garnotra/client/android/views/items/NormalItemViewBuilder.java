/*
 * Creates the normal item row and the holder that fills it. build inflates the layout, stores a
 * holder with references to five child views in the view tag, and sizes the three text views once.
 * The holder's applyItem then sets the text, time, read styling and images each time an item is
 * shown. The iterator from the constructor is shared with each holder and decides whether the read
 * time or the publish time is shown and whether read items are dimmed.
 */
package com.garnotra.client.android.views.items;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garnotra.client.android.R;
import com.garnotra.client.android.images.views.RemoteImageView;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.iterators.Iterator;
import com.garnotra.client.core.iterators.ReadItemsIterator;

import java.util.Date;

public class NormalItemViewBuilder {
    
    
    /**
     * Not static, so it can read mIterator of the builder that created it. Each part of applyItem
     * sets its state in both branches (text or blank, bold or plain, load or clear), so the holder
     * can be refilled with another item without keeping the previous item's look.
     */
    private class ViewHolder implements ItemViewFactory.ViewHolder {
        TextView source;
        TextView time;
        TextView title;
        RemoteImageView icon;
        RemoteImageView image;
        
        @Override
        public void applyItem(Item item){
            
            source.setText(item.getStreamName());
            title.setText(item.getTitle());
            
            
            //Show the relevant time
            Date dateShown;
            // In the read items list the time shown is when the item was read; everywhere else it
            // is when it was published.
            if(mIterator instanceof ReadItemsIterator){
                //Show the read time
                dateShown = item.getReadTime();
            } else{
                //Show the publish time
                dateShown = item.getPublishTime();
            }
            
            if(dateShown != null){
                // Formats a time relative to now with abbreviated units and a minimum resolution
                // of 0; a missing date leaves the field blank instead of keeping the last item's
                // time.
                time.setText(DateUtils.getRelativeTimeSpanString(
                        dateShown.getTime(), 
                        System.currentTimeMillis(), 
                        0L, 
                        DateUtils.FORMAT_ABBREV_RELATIVE));
            } else{
                time.setText("");
            }
            
            
            //Apply read status. Read items are not dimmed in the read items view
            if(item.isRead() && !(mIterator instanceof ReadItemsIterator)){
                //Lighten text
                ColorStateList color = source.getContext().getResources()
                        .getColorStateList(R.color.text_soft);
                // The soft colour is loaded as a ColorStateList while the dark colour below is a
                // single int; both branches reset the colour and the typefaces, so a refilled row
                // never keeps the previous item's styling.
                source.setTextColor(color);
                
                //Remove all font changes
                source.setTypeface(Typeface.DEFAULT);
                title.setTypeface(Typeface.DEFAULT);
                
            } else{
                //Make text darker
                int color = source.getContext().getResources()
                        .getColor(R.color.iterator_source);
                source.setTextColor(color);
                
                //Bold the source
                source.setTypeface(Typeface.DEFAULT_BOLD);
                
                //Bold the title
                title.setTypeface(Typeface.DEFAULT_BOLD);
            }
            
            
            //Show icon
            if(!TextUtils.isEmpty(item.getStreamIcon())){
                // With no icon address the icon is cleared, so the previous item's icon does not
                // remain.
                icon.loadImage(item.getStreamIcon());
            } else{
                icon.clearImage();
            }
            
            
            //Show image
            if(!TextUtils.isEmpty(item.getImage())){
                image.loadImage(item.getImage());
                
            } else{
                // The same load-or-clear rule as the icon keeps images from leaking between items
                // shown in the same row.
                image.clearImage();
            }
        }
    }
    
    
    
    
    
    
    /**
     * Shared with every holder this builder creates; may be null, which counts as not being the
     * read items list.
     */
    private Iterator mIterator;
    
    
    public NormalItemViewBuilder(Iterator iterator){
        mIterator = iterator;
        
    }
    
    
    /**
     * Font sizes are applied here, once per inflated view, and not again in applyItem.
     */
    public View build(Context context, Item item){
        
        //Inflate base view
        View view = LayoutInflater.from(context)
                .inflate(R.layout.listitem_item_normal, null);
        
        //Create view holder
        ViewHolder holder = new ViewHolder();
        holder.source = (TextView) view.findViewById(R.id.source);
        holder.time = (TextView) view.findViewById(R.id.time);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.icon = (RemoteImageView) view.findViewById(R.id.icon);
        holder.image = (RemoteImageView) view.findViewById(R.id.image);
        // The tag is how ItemViewFactory.buildAndApply and later refills find this holder.
        view.setTag(holder);
        
        
        //Update layout to change font sizes if necessary 
        AndroidUtils.applyFontSize(holder.source);
        AndroidUtils.applyFontSize(holder.time);
        AndroidUtils.applyFontSize(holder.title);
        
        
        return view;
    }
    
    
}
