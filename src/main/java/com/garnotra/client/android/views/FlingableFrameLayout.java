/*
 * Frame layout that watches the touches going to its children and reports a horizontal fling to a
 * FlingListener as LEFT or RIGHT. The constructor fixes speed and distance thresholds from the
 * system fling velocity and the orientation at that moment. setFlingingEnabled switches reporting
 * off and on.
 */
package com.garnotra.client.android.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class FlingableFrameLayout extends FrameLayout {

    private static final String LOGTAG = FlingableFrameLayout.class.getSimpleName();
    
    /**
     * A fling must be ten times the system minimum fling speed to count.
     */
    private static final int VELOCITY_MULTIPLIER = 10;
    /**
     * Fraction of the layout width a fling must cover; example: a 480-pixel-wide portrait layout
     * needs more than 192 pixels.
     */
    private static final float MIN_DISTANCE_PORTRAIT = 0.4f;
    private static final float MIN_DISTANCE_LANDSCAPE = 0.25f;
    
    public static interface FlingListener {
        public static final int LEFT = 0;
        public static final int RIGHT = 1;
        public void onFling(int direction);
    }
    
    /**
     * Counts a fling when horizontal speed exceeds mMinVelocity, vertical speed stays below twice
     * that, and horizontal travel exceeds the width fraction; a positive velX reports RIGHT.
     * Returning false leaves the event unclaimed.
     */
    GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velX, float velY) {
            if (mFlingingEnabled) {
                boolean right = velX > 0;
                float distance = Math.abs(downEvent.getX() - upEvent.getX());
                float minDistance = getWidth() * mMinDistance;
                if (Math.abs(velX) > mMinVelocity 
                        && Math.abs(velY) < mMinVelocity * 2
                        && distance > minDistance) {
                    mFlingListener.onFling(right ? FlingListener.RIGHT : FlingListener.LEFT);
                }
            }
            return false;
        }
    });
    
    FlingListener mFlingListener;
    int mMinVelocity;
    float mMinDistance;
    boolean mFlingingEnabled;

    public FlingableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int minVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        mMinVelocity = VELOCITY_MULTIPLIER * minVelocity;
        Configuration config = getResources().getConfiguration();
        // Orientation is read only here, so the distance fraction stays as chosen at construction.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mMinDistance = MIN_DISTANCE_LANDSCAPE;
        } else {
            mMinDistance = MIN_DISTANCE_PORTRAIT;
        }
        mFlingingEnabled = true;
    }
    
    public void setFlingListener(FlingListener flingListener) {
        mFlingListener = flingListener;
    }
    
    public void setFlingingEnabled(boolean enabled) {
        mFlingingEnabled = enabled;
    }
    
    /**
     * Every touch passes through the detector before the children see it, and the detector's
     * result decides whether this layout takes over the gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

}
