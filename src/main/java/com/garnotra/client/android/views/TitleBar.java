/*
 * Wraps the title bar LinearLayout to set its title and subtitle, toggle progress views and add or
 * remove image buttons. Buttons are placed relative to marker children. Left groups go just before
 * the logo as button, optional progress, separator. Right groups go three places past the spring,
 * after the spring, a separator and the global progress, as separator, optional progress, button.
 * setProgressVisibility and removeButton rely on this order to find a button's progress view and
 * group, so buttons should be added and removed only through these methods.
 */
package com.garnotra.client.android.views;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnotra.client.android.R;

public class TitleBar {
    
    private static final String LOGTAG = TitleBar.class.getSimpleName();
    
    private LinearLayout mView;
    private Context mContext;
    
    /**
     * The activity's R.id.titlebar view must be a LinearLayout; a missing view fails the
     * instanceof check as well and throws IllegalArgumentException.
     */
    public static TitleBar from(Activity activity) {
        return new TitleBar(activity.findViewById(R.id.titlebar));
    }
    
    public TitleBar(View view) {
        if (!(view instanceof LinearLayout)) {
            throw new IllegalArgumentException("TitleBar view must be a LinearLayout");
        }
        mView = (LinearLayout) view;
        mContext = mView.getContext();
    }
    
    public void setTitle(int title) {
        CharSequence text = mContext.getText(title);
        setTitle(text);
    }
    
    public void setTitle(CharSequence title) {
        setTitle(title, null);
    }
    
    /**
     * Both arguments are string resource ids; to show no subtitle, use an overload that passes
     * null.
     */
    public void setTitle(int title, int subtitle) {
        CharSequence titleText = mContext.getText(title);
        CharSequence subtitleText = mContext.getText(subtitle);
        setTitle(titleText, subtitleText);
    }
    
    /**
     * A null title or subtitle hides its view with GONE; a layout without either view skips that
     * part.
     */
    public void setTitle(CharSequence title, CharSequence subtitle) {
        TextView titleView = (TextView) mView.findViewById(R.id.titlebar_title);
        if (titleView != null) {
            if (title != null) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
        TextView subtitleView = (TextView) mView.findViewById(R.id.titlebar_subtitle);
        if (subtitleView != null) {
            if (subtitle != null) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(subtitle);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Disabling also drops focusability, so focus navigation skips the logo.
     */
    public void setLogoEnabled(boolean enabled) {
        final View logo = mView.findViewById(R.id.titlebar_logo);
        if (logo != null) {
            logo.setEnabled(enabled);
            logo.setFocusable(enabled);
        }
    }
    
    /**
     * The global progress view is expected two children after the spring; it is toggled only if
     * the child there has the titlebar_globalprogress id.
     */
    public void setProgressVisibility(boolean visible) {
        final int springIndex = getIndexOfChildWithId(R.id.titlebar_spring);
        final View globalProgress = mView.getChildAt(springIndex + 2);
        if (globalProgress != null && globalProgress.getId() == R.id.titlebar_globalprogress) {
            globalProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Showing progress hides the button, and hiding it brings the button back. Left groups keep
     * progress right after the button, right groups right before it, so the side is judged by
     * whether the button lies past the spring. Buttons without progress are left alone because the
     * neighbour's id does not match.
     */
    public void setProgressVisibility(Button button, boolean visible) {
        final int springIndex = getIndexOfChildWithId(R.id.titlebar_spring);
        final int buttonIndex = getIndexOfChildWithId(button.getId());
        if (buttonIndex != -1) {
            final int progressIndex = buttonIndex > springIndex ? buttonIndex - 1 : buttonIndex + 1;
            final View progress = mView.getChildAt(progressIndex);
            if (progress.getId() == R.id.titlebar_progress) {
                final View buttonView = mView.getChildAt(buttonIndex);
                buttonView.setVisibility(visible ? View.GONE : View.VISIBLE);
                progress.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
    
    /**
     * The index is incremented per view, so the group keeps array order just before the logo;
     * nothing is added when the layout has no logo.
     */
    public void addLeftButton(Button button, View.OnClickListener onClickListener) {
        final View[] buttonViews = createButtonViews(button, onClickListener);
        int index = getIndexOfChildWithId(R.id.titlebar_logo);
        if (index != -1) {
            for (View buttonView : buttonViews) {
                mView.addView(buttonView, index++);
            }
        }
    }
    
    /**
     * Each view goes in at the same index, so later ones push earlier ones right and the order is
     * reversed. Example: spring at 2 gives index 5, and a REFRESH group ends as separator 5,
     * progress 6, button 7.
     */
    public void addRightButton(Button button, View.OnClickListener onClickListener) {
        final View[] buttonViews = createButtonViews(button, onClickListener);
        int index = getIndexOfChildWithId(R.id.titlebar_spring);
        index += 3; // spring + separator + globalprogress
        if (index != -1) {
            for (View buttonView : buttonViews) {
                mView.addView(buttonView, index);
            }
        }
    }
    
    public void removeLeftButton(Button button) {
        removeButton(button, true);
    }
    
    public void removeRightButton(Button button) {
        removeButton(button, false);
    }
    
    /**
     * Because of the insertion orders, the button starts a left group and ends a right group;
     * count is 3 with progress and 2 without. Example: a right REFRESH at 7 removes children 5 to
     * 7.
     */
    private void removeButton(Button button, boolean left) {
        final int index = getIndexOfChildWithId(button.getId());
        if (index != -1) {
            int count = button.hasProgress() ? 3 : 2;
            int firstViewIndex = left ? index : index - count + 1;
            if (firstViewIndex >= 0
                    && firstViewIndex + count - 1 <= mView.getChildCount()) {
                mView.removeViews(firstViewIndex, count);
            } else {
                // Logged in place of removal when the computed range does not fit the children.
                Log.w(LOGTAG, "Invalid state in TitleBar view");
            }
        }
    }
    
    /**
     * Views are inflated without a parent and returned as button, optional progress, separator;
     * the button takes the enum's id so getIndexOfChildWithId can find it later.
     */
    private View[] createButtonViews(Button button, View.OnClickListener onClickListener) {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final ImageButton buttonView
                = (ImageButton) inflater.inflate(R.layout.titlebar_button, null);
        buttonView.setId(button.getId());
        buttonView.setImageResource(button.getDrawable());
        buttonView.setOnClickListener(onClickListener);
        final View separator = inflater.inflate(R.layout.titlebar_separator, null);
        View[] views;
        if (button.hasProgress()) {
            final View buttonProgress
                    = inflater.inflate(R.layout.titlebar_progress, null);
            views = new View[] { buttonView, buttonProgress, separator };
        } else {
            views = new View[] { buttonView, separator };
        }
        return views;
    }
    
    /**
     * Looks at direct children only and returns the first match, or -1 when none has the id.
     */
    private int getIndexOfChildWithId(int id) {
        for (int i = 0; i < mView.getChildCount(); i++) {
            View child = mView.getChildAt(i);
            if (child.getId() == id) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Gets the "titlebar" view from the contentView and sets the given text on it.
     */
    public static void setActivityTitle(View contentView, int text) {
        setActivityTitle(contentView, contentView.getResources().getString(text));
    }
    
    /**
     * Wraps the found view in a new TitleBar each call; setTitle(text) passes a null subtitle, so
     * any subtitle view is hidden.
     */
    public static void setActivityTitle(View contentView, String text) {
        TitleBar titleBar = new TitleBar(contentView.findViewById(R.id.titlebar));
        titleBar.setTitle(text);
    }
    
    /**
     * Enum for each of the available button ids in the titlebar
     */
    public enum Button {
        /**
         * Each constant holds the button's view id, its image, and whether a progress view is
         * inserted with it; only REFRESH has one.
         */
        HOME(R.id.titlebar_btn_home, R.drawable.ic_titlebar_home, false),
        REFRESH(R.id.titlebar_btn_refresh, R.drawable.ic_titlebar_refresh, true),
        SHARE(R.id.titlebar_btn_share, R.drawable.ic_titlebar_share, false),
        ADD(R.id.titlebar_btn_add, R.drawable.ic_titlebar_add, false),
        MENU(R.id.titlebar_btn_menu, R.drawable.ic_titlebar_menu, false),
        SEARCH(R.id.titlebar_btn_search, R.drawable.ic_titlebar_search, false),
        NEXT(R.id.titlebar_btn_next, R.drawable.ic_titlebar_next, false),
        PREV(R.id.titlebar_btn_prev, R.drawable.ic_titlebar_prev, false),
        COMPOSE(R.id.titlebar_btn_compose, R.drawable.ic_titlebar_compose, false);
        
        private final int mId;
        private final int mDrawable;
        private final boolean mProgress;
        
        private Button(int id, int drawable, boolean progress) {
            mId = id;
            mDrawable = drawable;
            mProgress = progress;
        }
        
        public int getId() {
            return mId;
        }
        
        public int getDrawable() {
            return mDrawable;
        }
        
        public boolean hasProgress() {
            return mProgress;
        }
        
    }
}
