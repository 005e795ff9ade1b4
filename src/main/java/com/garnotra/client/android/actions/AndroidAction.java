package com.garnotra.client.android.actions;

import android.app.Activity;

import com.garnotra.client.core.actions.ItemAction;

/**
 * Parent class for Android-specific actions.
 *
 * In Android, actions are supposed to be performed in a specific
 * Activity context: this is because most of them involve spawning
 * some kind of Activity to perform some operation on the action's 
 * item. Hence, before an action is started, setActivity should
 * be called with a valid Activity object.
 */
public abstract class AndroidAction extends ItemAction {

  /**
   * Held strongly here. The async tasks in subclasses copy it into a WeakReference so the Activity
   * can still be collected.
   */
  protected Activity mActivity;

  /**
   * Changes the Activity object on which the receiving
   * action should be executed.
   *
   * Failure to do this before calling perform
   * results in getting an exception.
   */
  public void setActivity(Activity activity) {
    // Null is accepted here. Each subclass's perform does the check and throws
    // IllegalStateException.
    mActivity = activity;
  }

  public Activity getActivity() {
    return mActivity;
  }
}
