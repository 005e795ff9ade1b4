/*
 * Builds the likes line and up to twenty comment rows for one social post inside a LinearLayout,
 * and uses a ViewStateSwitcher to swap that layout with loading and error views. A caller
 * registers with addListener and calls reload to start a background load. The post's
 * "socialPostUpdated" event then reaches refresh through mHandler. refresh clears the old rows,
 * rebuilds them when the post is loaded without error, and lets the switcher choose what to show.
 */
package com.garnotra.client.android.views;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnotra.client.android.R;
import com.garnotra.client.android.views.ViewStateSwitcher.BaseViewState;
import com.garnotra.client.android.views.ViewStateSwitcher.StateDisplay;
import com.garnotra.client.android.views.ViewStateSwitcher.ViewState;
import com.garnotra.client.android.views.content.CommentViewBuilder;
import com.garnotra.client.android.views.content.CommentViewBuilder.ViewHolder;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.client.core.events.EventCenter.Event;
import com.garnotra.client.core.events.EventCenter.EventListener;
import com.garnotra.client.core.services.SocialComment;
import com.garnotra.client.core.services.SocialPost;
import com.garnotra.client.core.services.SocialUser;
import com.garnotra.util.GarnotraException;

import java.util.LinkedList;
import java.util.List;

public class CommentsLikes {
    
    /**
     * Upper bound on comment rows; comments past this index in the post's list are not shown.
     */
    private static final int MAX_COMMENTS_SHOWN = 20;
    /**
     * When the post's likes list holds more than MAX_NAMED_LIKES_NONE_REMAINING users, only
     * MAX_NAMED_LIKES names are written and the rest are counted; with four or fewer, each one is
     * named.
     */
    private static final int MAX_NAMED_LIKES = 3;
    private static final int MAX_NAMED_LIKES_NONE_REMAINING = 4;
    
    private static final String LOGTAG = CommentsLikes.class.getSimpleName();
    
    private SocialPost mPost;
    private Context mContext;
    private LinearLayout mContents;
    private ViewStateSwitcher mSwitcher;
    private CommentViewBuilder mViewBuilder;
    
    /**
     * Bound to the Looper of the thread that constructs this object, so that thread needs one;
     * mLoadListener uses it to run refresh there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Any matching event triggers a full rebuild, posted through mHandler so view changes run on
     * the constructing thread and not on whichever thread sent the event.
     */
    private EventListener mLoadListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
        
    };
    
    /**
     * Error and loading use ALWAYS, so they cover the rows even when rows exist; isEmpty keeps the
     * BaseViewState default of false, so the empty view is never chosen.
     */
    private ViewState mViewState = new BaseViewState() {

        @Override
        public StateDisplay getErrorDisplay() {
            return StateDisplay.ALWAYS;
        }
        
        @Override
        public CharSequence getErrorText() {
            return mContext.getString(R.string.error_comments_failed);
        }

        @Override
        public boolean isError() {
            return mPost.isError();
        }
        
        @Override
        public StateDisplay getLoadingDisplay() {
            return StateDisplay.ALWAYS;
        }
        
        @Override
        public boolean isLoading() {
            return mPost.isLoading();
        }
        
    };
    
    /**
     * container must hold a LinearLayout with id contents, which becomes the switcher's normal
     * view; the state views are looked up in container too.
     */
    public CommentsLikes(View container, SocialPost post) {
        mContext = container.getContext();
        mPost = post;
        mContents = (LinearLayout) container.findViewById(R.id.contents);
        mSwitcher = new ViewStateSwitcher(mContents, mViewState, container);
        mViewBuilder = new CommentViewBuilder();
    }
    
    /**
     * Listens only for "socialPostUpdated" events tied to mPost; pair with removeListener so the
     * shared EventCenter stops calling into this object.
     */
    public void addListener() {
        EventCenter.getShared().addListener(
                "socialPostUpdated", mPost, mLoadListener);
    }
    
    public void removeListener() {
        EventCenter.getShared().removeListener(mLoadListener);
    }
    
    /**
     * Does not start a second load while the post reports one in progress.
     */
    public void reload() {
        if (!mPost.isLoading()) {
            loadAsync();
        }
    }
    
    public void refresh() {
        // Empty the container, retaining the first child
        int children = mContents.getChildCount();
        // Rows added by addComments after the kept first child are dropped so a repeated refresh
        // does not duplicate them; updateLikes looks up R.id.likes afterwards, so that row has to
        // lie inside the first child.
        if (children > 1) {
            mContents.removeViews(1, mContents.getChildCount()-1);
        }
        
        // While loading or after a failed load, the rows stay cleared and only the switcher update
        // runs.
        if (mPost.isLoaded() && !mPost.isError()) {
            // Update likes text view
            updateLikes();
            // Add comment views
            addComments();
        }
        
        // Refresh the view (by noting any state changes)
        mSwitcher.refresh();
    }
    
    private void updateLikes() {
        View likesRow = mContents.findViewById(R.id.likes);
        
        TextView likesText = (TextView) likesRow.findViewById(R.id.text);
        likesText.setText(createLikesText());
        
        ImageButton likeButton = (ImageButton) likesRow.findViewById(R.id.btn_like);
        likeButton.setImageLevel(mPost.userLikes() ? 1 : 0);
    }
    
    private void addComments() {
        // Add all comments (up to limit)
        final List<SocialComment> comments = mPost.getComments();
        // Example: 35 comments give n = 20, showing indexes 0 to 19 in list order; an empty list
        // adds nothing.
        final int n = Math.min(comments.size(), MAX_COMMENTS_SHOWN);
        for (int i = 0; i < n; i++) {
            SocialComment comment = comments.get(i);
            // A fresh row is inflated for every comment on every refresh; its ViewHolder tag is
            // filled before the row is appended at the end of the layout.
            View commentRow = mViewBuilder.build(mContext, comment);
            ViewHolder holder = (ViewHolder) commentRow.getTag();
            holder.applyComment(comment);
            mContents.addView(commentRow);
        }
    }
    
    /**
     * Joins the viewer's own like, up to a few liker names and a count of the rest into one string
     * resource, then parses it as HTML. Example: likeCount 10 with ten users listed and no like
     * from the viewer names three users, others = 10 - 3 = 7, and "A, B, C" plus the likes_others
     * text for 7 go into likes_manywithnames.
     */
    private CharSequence createLikesText() {
        List<String> likes = new LinkedList<String>();
        // The viewer's entry counts toward likes.size(), so it takes one of the named slots.
        if (mPost.userLikes()) likes.add(mContext.getString(R.string.likes_you));
        
        // See if we can show all likes
        int maxNames = mPost.getLikes().size() > MAX_NAMED_LIKES_NONE_REMAINING
                ? MAX_NAMED_LIKES
                : mPost.getLikes().size();
        // Names are read from the start of getLikes() until likes holds maxNames entries, the
        // viewer's entry included.
        int idx = 0;
        while (likes.size() < maxNames) {
            SocialUser user = mPost.getLikes().get(idx);
            // The black colour goes in as a decimal integer string, and the screen name is
            // HTML-escaped because the result goes through Html.fromHtml.
            String color = String.valueOf(mContext.getResources().getColor(android.R.color.black));
            String like = mContext.getString(R.string.likes_name, color, TextUtils.htmlEncode(user.getScreenName()));
            likes.add(like);
            idx++;
        }
        
        // Based on getLikeCount, not the list size, so likers missing from the loaded list are
        // still counted. Example: likeCount 4 with three entries gives others = 1 and the
        // likes_one text.
        final int others = mPost.getLikeCount() - likes.size();
        if (others == 1) {
            likes.add(mContext.getString(R.string.likes_one));
        } else if (likes.size() > 0 && others > 0) {
            likes.add(mContext.getString(R.string.likes_others, others));
        } else if (likes.size() == 0) {
            // With no entries at all, likes_many is formatted with others, which then equals
            // getLikeCount, zero included.
            likes.add(mContext.getString(R.string.likes_many, others));
        }
        
        String text;
        // With more than one entry, all but the last are comma-joined and the last is passed
        // separately; with one entry the like and comment counts pick the wording.
        if (likes.size() > 1) {
            String lastEntry = likes.get(likes.size() - 1);
            likes.remove(likes.size() - 1);
            String list = "";
            for (int i = 0; i < likes.size(); i++) {
                list += likes.get(i);
                if (i < likes.size() - 1) {
                    list += ", ";
                }
            }
            text = mContext.getString(R.string.likes_manywithnames, list, lastEntry);
        } else if (mPost.getLikeCount() == 1 && mPost.userLikes()) {
            text = mContext.getString(R.string.likes_onlyyou);
        } else if (mPost.getLikeCount() == 1) {
            text = mContext.getString(R.string.likes_onlyone, likes.get(0));
        } else if (mPost.getLikeCount() == 0 && mPost.getCommentCount() == 0) {
            text = mContext.getString(R.string.likes_nolikesorcomments);
        } else {
            text = mContext.getString(R.string.likes_manywithoutnames, likes.get(0));
        }
        
        return Html.fromHtml(text);
    }
    
    /**
     * Runs mPost.load on a new thread per call so the caller is not blocked; the outcome reaches
     * the view when refresh runs, such as from the update event.
     */
    private void loadAsync() {
        new Thread("loadAsync") {
            public void run() {
                try {
                    mPost.load();
                } catch (GarnotraException ignore) {
                    // No need to do anything, the view will report error
                }
            }
        }.start();
    }

}
