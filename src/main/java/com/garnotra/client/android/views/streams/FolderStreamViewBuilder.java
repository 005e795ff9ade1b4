/*
 * Builds the row for a folder stream: a title, a folder image whose level shows whether it is
 * expanded, and a frame around the icon. build only inflates the layout and stores the holder in
 * the view tag. applyStream fills the title and tags the icon frame with the stream id, and
 * setExpanded must be called separately to switch the folder image.
 */
package com.garnotra.client.android.views.streams;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnotra.client.android.R;
import com.garnotra.client.core.streams.Stream;

public class FolderStreamViewBuilder {
    
    /**
     * Public, unlike the normal row's holder, so callers can cast the tag to it and reach
     * setExpanded.
     */
    public static class ViewHolder implements StreamViewFactory.ViewHolder {
        
        TextView    title;
        ImageView   folder;
        FrameLayout iconFrame;
        
        @Override
        public void applyStream(Stream stream){
            title.setText(stream.getTitle());
            
            //Store the stream id in the frame's tag
            iconFrame.setTag(stream.getId());
        }
        
        
        public void setExpanded(boolean isExpanded){
            // Level 1 when expanded and 0 when collapsed; the folder drawable needs both levels to
            // show a change.
            folder.setImageLevel(isExpanded ? 1 : 0);
        }
    }
    
    
    
    public static View build(Context context, Stream stream){
        
        //Inflate base view
        View view = LayoutInflater.from(context)
                .inflate(R.layout.listitem_stream_folder, null);
        
        //Create view holder
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.folder = (ImageView) view.findViewById(R.id.folder);
        holder.iconFrame = (FrameLayout) view.findViewById(R.id.icon_frame);
        view.setTag(holder);
        
        
        return view;
    }
    
}
