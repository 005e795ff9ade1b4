/*
 * Builds the plain stream row with a title and a remote icon. build inflates the layout and stores
 * a holder in the view tag. The holder's applyStream later sets the title and either loads the
 * icon or hides it.
 */
package com.garnotra.client.android.views.streams;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garnotra.client.android.R;
import com.garnotra.client.android.images.views.RemoteImageView;
import com.garnotra.client.core.streams.Stream;

public class NormalStreamViewBuilder {
    
    /**
     * Private, so outside code reaches it only through the StreamViewFactory.ViewHolder interface
     * on the view tag.
     */
    private static class ViewHolder implements StreamViewFactory.ViewHolder {
        
        TextView    title;
        RemoteImageView icon;
        
        @Override
        public void applyStream(Stream stream){
            title.setText(stream.getTitle());
            
            if(!TextUtils.isEmpty(stream.getIconUrl())){
                icon.loadImage(stream.getIconUrl());
                
            } else{
                //Hide the icon
                icon.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    
    
    public static View build(Context context, Stream stream){
        
        //Inflate base view
        View view = LayoutInflater.from(context)
                .inflate(R.layout.listitem_stream_normal, null);
        
        //Create view holder
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.icon = (RemoteImageView) view.findViewById(R.id.icon);
        // StreamViewFactory.buildAndApply reads this tag to fill the row.
        view.setTag(holder);
        
        
        return view;
    }
    
}
