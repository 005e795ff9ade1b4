/*
 * Chooses among three stream row layouts and builds them. Folder streams get the folder row
 * whatever the indent flag says; other streams get the indented row when the flag is set and the
 * normal row otherwise. All methods are static. build returns an unfilled view with a holder in
 * its tag, and buildAndApply builds and fills it in one step.
 */
package com.garnotra.client.android.views.streams;

import android.content.Context;
import android.view.View;

import com.garnotra.client.core.streams.FolderStream;
import com.garnotra.client.core.streams.Stream;

public class StreamViewFactory {
    
    /**
     * Must equal the number of type values below, 0 to 2, the range list adapters expect.
     */
    private static final int VIEW_TYPE_COUNT = 3;
    private static final int VIEW_TYPE_NORMAL = 0;
    private static final int VIEW_TYPE_INDENTED = 1;
    private static final int VIEW_TYPE_FOLDER = 2;
    
    public interface ViewHolder {
        
        public void applyStream(Stream stream);
        
    }
    
    
    public static int getViewTypeCount(){
        return VIEW_TYPE_COUNT;
    }
    
    public static int getStreamViewType(Stream stream, boolean indented){
        int type;
        
        // The folder check comes first, so the indent flag never changes a folder's row.
        if(stream instanceof FolderStream){
            type = VIEW_TYPE_FOLDER;
            
        } else if(indented){
            type = VIEW_TYPE_INDENTED;
            
        } else{
            type = VIEW_TYPE_NORMAL;
        }
        
        return type;
    }
    
    
    public static View build(Context context, Stream stream, boolean indented){
        
        View view;
        
        switch(getStreamViewType(stream, indented)){
        
        case VIEW_TYPE_NORMAL:
            view = NormalStreamViewBuilder.build(context, stream);
            break;
        
        case VIEW_TYPE_INDENTED:
            view = IndentedStreamViewBuilder.build(context, stream);
            break;
        
        case VIEW_TYPE_FOLDER:
            view = FolderStreamViewBuilder.build(context, stream);
            break;
            
        default:
            throw new IllegalStateException(
                    "Invalid view type requested: " + getStreamViewType(stream, indented));
        }
        
        
        return view;
    }
    
    
    public static View buildAndApply(Context context, Stream stream, boolean indent){
        //Build the view
        View view = build(context, stream, indent);
        
        //Apply the view holder
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.applyStream(stream);
        
        return view;
    }
}
