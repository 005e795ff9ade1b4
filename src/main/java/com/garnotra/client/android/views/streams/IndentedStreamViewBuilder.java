/*
 * Builds a normal stream row and makes its left padding three times the layout's value, for
 * example 8 px becomes 24 px, leaving the other sides unchanged. The holder and its fill step are
 * those of the normal row.
 */
package com.garnotra.client.android.views.streams;

import android.content.Context;
import android.view.View;

import com.garnotra.client.core.streams.Stream;

public class IndentedStreamViewBuilder {
    
    public static View build(Context context, Stream stream){
        //build normal view
        View view = NormalStreamViewBuilder.build(context, stream);
        
        //Indent the padding
        view.setPadding(
                view.getPaddingLeft() * 3, 
                view.getPaddingTop(), 
                view.getPaddingRight(), 
                view.getPaddingBottom());
        
        return view;
    }
    
    
    
    
}
