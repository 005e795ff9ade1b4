/*
 * Builds the view for an item's website preview by inflating one layout, then filling or hiding
 * each of its title, source, image and body parts depending on whether the content supplies that
 * field. A preview that reports itself empty still returns the inflated view, hidden with GONE and
 * with no fields filled, so callers always get a view back. The item argument is not read here.
 */
package com.garnotra.client.android.views.content;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garnotra.client.android.R;
import com.garnotra.client.android.images.views.RemoteImageView;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.WebsitePreviewContent;

public class WebsitePreviewContentViewBuilder {
    
    private static final String LOGTAG = 
            WebsitePreviewContentViewBuilder.class.getSimpleName();
    
    
    public static View build(Context context, Item item, 
            WebsitePreviewContent content){
        
        //Inflate base view
        View view = LayoutInflater.from(context)
                .inflate(R.layout.content_websitepreview, null);
        
        if(content.isEmpty()){
            Log.w(LOGTAG, "Website preview was deemed empty");
            
            //Set the content preview to be invisible
            view.setVisibility(View.GONE);
            
        } else{
            
            //Get the host in case we need it
            String host = null;
            if(!TextUtils.isEmpty(content.getUrl())){
                host = Uri.parse(content.getUrl()).getHost();
            }
            
            //Set title
            TextView title = (TextView) view.findViewById(R.id.title);
            if(!TextUtils.isEmpty(content.getTitle())){
                
                // The title is treated as HTML, so tags and entities are rendered rather than
                // shown as typed.
                title.setText(Html.fromHtml(content.getTitle()));
                
                //Make HTML links in text to be clickable
                title.setAutoLinkMask(0);
                // A mask of 0 stops auto-linking from adding links of its own, so only anchors
                // that came from the HTML act as links, and the movement method makes them respond
                // to taps.
                title.setMovementMethod(LinkMovementMethod.getInstance());
                
            } else{
                title.setVisibility(View.GONE);
            }
            
            
            //Set source
            String source = content.getSource();
            // An explicit source wins; when it is empty the URL host stands in, and when both are
            // empty the source line is hidden.
            if(TextUtils.isEmpty(source)){
                //Use host
                source = host;
            }
            
            TextView sourceView = (TextView) view.findViewById(R.id.source);
            if(!TextUtils.isEmpty(source)){
                sourceView.setText(source);
            } else{
                sourceView.setVisibility(View.GONE);
            }
            
            
            //Set image
            RemoteImageView imageView = (RemoteImageView) 
                    view.findViewById(R.id.image);
            // With no image address the image view is removed from the layout with GONE, so no
            // blank space is left.
            if(!TextUtils.isEmpty(content.getImage())){
                imageView.loadImage(content.getImage());
            } else{
                imageView.setVisibility(View.GONE);
            }
            
            
            //Set body text
            TextView body = (TextView) view.findViewById(R.id.body);
            if(!TextUtils.isEmpty(content.getBody())){
                
                //Replace newlines with html breaks
                String bodyHtml = content.getBody().replace("\n", "<br/>");
                body.setText(Html.fromHtml(bodyHtml));
                
                //Make HTML links in text to be clickable
                body.setAutoLinkMask(0);
                body.setMovementMethod(LinkMovementMethod.getInstance());
                
            } else{
                body.setVisibility(View.GONE);
            }
                    
            
            //Apply font size
            AndroidUtils.applyFontSize(title);
            AndroidUtils.applyFontSize(sourceView);
            AndroidUtils.applyFontSize(body);
        }
        
        
        return view;
    }
    
}
