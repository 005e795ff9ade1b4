/*
 * Decides from a ViewState's flags and display rules which of four views to make visible, then
 * applies the visibilities itself. Callers run refresh after the state changes, or call a show
 * method directly. The ViewState also supplies the texts and drawables for the error and empty
 * views. BaseViewState gives defaults for states a screen does not use.
 */
package com.garnotra.client.android.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnotra.client.android.R;

/**
 * Shows one of a content view and the loading, error and empty views found in a container. The
 * others are set INVISIBLE, so they keep their layout space; a ViewStub not yet shown stays GONE,
 * as setting it INVISIBLE would inflate it behind its field.
 */
public class ViewStateSwitcher {
    
    /**
     * Read on each refresh: the is methods tell what holds now, the Display methods how to treat
     * it, and the texts and drawables fill the error and empty views.
     */
    public static interface ViewState {
        
        public boolean isLoading();
        public boolean isError();
        public boolean isEmpty();
        
        public StateDisplay getLoadingDisplay();
        public StateDisplay getErrorDisplay();
        public StateDisplay getEmptyDisplay();
        
        public CharSequence getErrorText();
        public CharSequence getEmptyText();
        
        public Drawable getErrorDrawable();
        public Drawable getEmptyDrawable();
        
    }
    
    /**
     * EMPTY_ONLY shows a state only when isEmpty is also true, ALWAYS shows it whatever isEmpty
     * says, and NEVER keeps refresh from choosing it.
     */
    public static enum StateDisplay {
        EMPTY_ONLY, ALWAYS, NEVER
    }
    
    protected ViewState mState;
    private View mView;
    private View mLoadingView;
    private View mErrorView;
    private View mEmptyView;
    
    /**
     * view is the normal content; the three state views are looked up by id inside container, not
     * inside view, and refresh skips a state whose view was not found.
     */
    public ViewStateSwitcher(View view, ViewState state, View container) {
        mState = state;
        
        mView = view;
        mLoadingView = container.findViewById(R.id.state_loading);
        mErrorView = container.findViewById(R.id.state_error);
        mEmptyView = container.findViewById(R.id.state_empty);
    }
    
    public ViewState getState() {
        return mState;
    }
    
    /**
     * Checks loading, then error, then empty, then falls back to the content. Example: loading
     * true with EMPTY_ONLY and empty false fails the first test, so with no error the content
     * stays visible during the load.
     */
    public void refresh() {
        boolean empty = mState.isEmpty();
        boolean error = mState.isError();
        boolean loading = mState.isLoading();
        
        StateDisplay emptyDisplay = mState.getEmptyDisplay();
        StateDisplay errorDisplay = mState.getErrorDisplay();
        StateDisplay loadingDisplay = mState.getLoadingDisplay();
        
        if (loading && loadingDisplay != StateDisplay.NEVER
                && (empty || loadingDisplay == StateDisplay.ALWAYS)
                && mLoadingView != null) {
            showLoading();
        } else if (error && errorDisplay != StateDisplay.NEVER
                && (empty || errorDisplay == StateDisplay.ALWAYS)
                && mErrorView != null) {
            showError();
        } else if (empty && emptyDisplay != StateDisplay.NEVER && mEmptyView != null) {
            showEmpty();
        } else {
            showView();
        }
    }
    
    public void showLoading() {
        // A ViewStub is inflated on first use and the field is replaced by the inflated view, so
        // later calls and the instanceof checks see the real view.
        if (mLoadingView instanceof ViewStub) {
            mLoadingView = ((ViewStub) mLoadingView).inflate();
        }
        mLoadingView.setVisibility(View.VISIBLE);
        mView.setVisibility(mView instanceof ViewStub ? View.GONE : View.INVISIBLE);
        mEmptyView.setVisibility(mEmptyView instanceof ViewStub ? View.GONE : View.INVISIBLE);
        mErrorView.setVisibility(mErrorView instanceof ViewStub ? View.GONE : View.INVISIBLE);
    }
    
    public void showError() {
        if (mErrorView instanceof ViewStub) {
            mErrorView = ((ViewStub) mErrorView).inflate();
        }
        mErrorView.setVisibility(View.VISIBLE);
        mView.setVisibility(mView instanceof ViewStub ? View.GONE : View.INVISIBLE);
        mEmptyView.setVisibility(mEmptyView instanceof ViewStub ? View.GONE : View.INVISIBLE);
        mLoadingView.setVisibility(mLoadingView instanceof ViewStub ? View.GONE : View.INVISIBLE);
        
        // Text is set only when non-null, so a null keeps what the text view already shows; a null
        // drawable hides the image view instead.
        CharSequence text = mState.getErrorText();
        if (text != null) {
            TextView textView = (TextView) mErrorView.findViewById(R.id.text);
            textView.setText(text);
        }
        Drawable drawable = mState.getErrorDrawable();
        ImageView imageView = (ImageView) mErrorView.findViewById(R.id.image);
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
    
    public void showEmpty() {
        if (mEmptyView instanceof ViewStub) {
            mEmptyView = ((ViewStub) mEmptyView).inflate();
        }
        mEmptyView.setVisibility(View.VISIBLE);
        mView.setVisibility(mView instanceof ViewStub ? View.GONE : View.INVISIBLE);
        mErrorView.setVisibility(mErrorView instanceof ViewStub ? View.GONE : View.INVISIBLE);
        mLoadingView.setVisibility(mLoadingView instanceof ViewStub ? View.GONE : View.INVISIBLE);
        
        // Same rule as for the error view, using the empty text and drawable.
        CharSequence text = mState.getEmptyText();
        if (text != null) {
            TextView textView = (TextView) mEmptyView.findViewById(R.id.text);
            textView.setText(text);
        }
        Drawable drawable = mState.getEmptyDrawable();
        ImageView imageView = (ImageView) mEmptyView.findViewById(R.id.image);
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
    
    public void showView() {
        // The content view may also start as a ViewStub and is inflated the first time it is
        // shown.
        if (mView instanceof ViewStub) {
            mView = ((ViewStub) mView).inflate();
        }
        mView.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(mErrorView instanceof ViewStub ? View.GONE : View.INVISIBLE);
        mEmptyView.setVisibility(mEmptyView instanceof ViewStub ? View.GONE : View.INVISIBLE);
        mLoadingView.setVisibility(mLoadingView instanceof ViewStub ? View.GONE : View.INVISIBLE);
    }
    
    /**
     * Defaults report nothing loading, failed or empty, so refresh falls through to the content;
     * with EMPTY_ONLY, loading and error views cover only empty content unless a subclass
     * overrides them.
     */
    public static abstract class BaseViewState implements ViewState {
        
        public boolean isLoading() {
            return false;
        }
        public StateDisplay getLoadingDisplay() {
            return StateDisplay.EMPTY_ONLY;
        }
        
        public boolean isError() {
            return false;
        }
        public StateDisplay getErrorDisplay() {
            return StateDisplay.EMPTY_ONLY;
        }
        public CharSequence getErrorText() {
            return null;
        }
        public Drawable getErrorDrawable() {
            return null;
        }
        
        public boolean isEmpty() {
            return false;
        }
        public StateDisplay getEmptyDisplay() {
            return StateDisplay.EMPTY_ONLY;
        }
        public CharSequence getEmptyText() {
            return null;
        }
        public Drawable getEmptyDrawable() {
            return null;
        }
    }
    
}
