/*
 * Creates the row for items with social content, laid out like the normal row but showing the
 * author instead of the stream name and adding an avatar. build inflates the social layout, keeps
 * six child views in a holder stored as the view tag, and sizes the three text views. applyItem
 * later fills them from an item. As in the normal row, the shared iterator chooses between read
 * time and publish time and turns off read dimming in the read items list.
 */
package com.garnotra.client.android.views.items;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Html;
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
import com.garnotra.util.StringUtils;

import java.util.Date;

public class SocialItemViewBuilder {
    
    /**
     * Not static, so it reads mIterator of its builder; each field is set in both branches, so
     * refilling with another item leaves nothing from the previous one.
     */
    private class ViewHolder implements ItemViewFactory.ViewHolder {
        TextView author;
        TextView time;
        TextView title;
        RemoteImageView icon;
        RemoteImageView avatar;
        RemoteImageView image;
        
        @Override
        public void applyItem(Item item){
            
            
            author.setText(item.getAuthor());
            
            String ttl = item.getTitle();
            // The title goes through StringUtils.stripHtml and then Html.fromHtml, so any entity
            // left in the result is decoded. Unlike the preview title, no movement method is set
            // here, so the row has no clickable links.
            if(!TextUtils.isEmpty(ttl)){
                //Strip the html
                title.setText(Html.fromHtml(StringUtils.stripHtml(ttl)));
                
            } else{
                // A null or empty title clears the text so the previous item's title does not
                // remain.
                title.setText("");
            }
            
            
            //Show the relevant time
            Date dateShown;
            // Read time in the read items list, publish time elsewhere, as in the normal row.
            if(mIterator instanceof ReadItemsIterator){
                //Show the read time
                dateShown = item.getReadTime();
            } else{
                //Show the publish time
                dateShown = item.getPublishTime();
            }
            
            // Abbreviated relative time with a minimum resolution of 0; a missing date blanks the
            // field.
            if(dateShown != null){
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
                ColorStateList color = author.getContext().getResources()
                        .getColorStateList(R.color.text_soft);
                // Both branches reset the author colour and both typefaces, so a refilled row
                // never keeps the last item's read styling.
                author.setTextColor(color);
                
                //Remove all font changes
                author.setTypeface(Typeface.DEFAULT);
                title.setTypeface(Typeface.DEFAULT);
                
            } else{
                //Make text darker
                int color = author.getContext().getResources()
                        .getColor(R.color.iterator_source);
                author.setTextColor(color);
                
                //Bold the author
                author.setTypeface(Typeface.DEFAULT_BOLD);
                
                //Bold the title
                title.setTypeface(Typeface.DEFAULT_BOLD);
            }
            
            
            //Show avatar
            if(!TextUtils.isEmpty(item.getAvatar())){
                // Unlike the icon and image, a missing avatar is not left empty: it is cleared,
                // given the bundled default drawable and explicitly made visible, so the default
                // shows whatever state the view was left in.
                avatar.loadImage(item.getAvatar());
                
            } else{
                //Use default image
                avatar.clearImage();
                avatar.setImageResource(R.drawable.ic_avatar_default);
                avatar.setVisibility(View.VISIBLE);
            }
            
            
            //Show icon
            if(!TextUtils.isEmpty(item.getStreamIcon())){
                // Load-or-clear keeps the previous item's stream icon from remaining.
                icon.loadImage(item.getStreamIcon());
            } else{
                icon.clearImage();
            }
            
            
            //Show image
            if(!TextUtils.isEmpty(item.getImage())){
                image.loadImage(item.getImage());
                
            } else{
                // Same rule for the item image.
                image.clearImage();
            }
        }
    }
    
    
    
    
    
    
    /**
     * Shared with every holder this builder creates; may be null.
     */
    private Iterator mIterator;
    
    
    public SocialItemViewBuilder(Iterator iterator){
        mIterator = iterator;
        
    }
    
    
    public View build(Context context, Item item){
        
        //Inflate base view
        View view = LayoutInflater.from(context)
                .inflate(R.layout.listitem_item_social, null);
        
        //Create view holder
        ViewHolder holder = new ViewHolder();
        // The author is bound to the child with id source, the same id the normal row uses for the
        // stream name.
        holder.author = (TextView) view.findViewById(R.id.source);
        holder.time = (TextView) view.findViewById(R.id.time);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.icon = (RemoteImageView) view.findViewById(R.id.icon);
        holder.avatar = (RemoteImageView) view.findViewById(R.id.avatar);
        holder.image = (RemoteImageView) view.findViewById(R.id.image);
        // The tag is how ItemViewFactory.buildAndApply and later refills find this holder.
        view.setTag(holder);
        
        
        //Update layout to change font sizes if necessary 
        AndroidUtils.applyFontSize(holder.author);
        AndroidUtils.applyFontSize(holder.time);
        AndroidUtils.applyFontSize(holder.title);
        
        
        return view;
    }
    
    
}
