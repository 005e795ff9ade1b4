/*
 * Restarts the spinner of an indeterminate progress dialog each time the dialog starts, by finding
 * the progress bar once its layout is built.
 */
package com.garnotra.client.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A {@link ProgressDialog} that restarts its indeterminate spinner
 * every time the dialog is started.
 */
public class FixedProgressDialog extends ProgressDialog {
	private ProgressBar mProgress;
	
	public FixedProgressDialog(Context context,	int theme) {
		super(context, theme);
	}

	public FixedProgressDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View progress = findViewById(android.R.id.progress);
		if (progress instanceof ProgressBar) {
			mProgress = (ProgressBar)progress;
		}
	}
	
    @Override
    public void onStart() {
    	super.onStart();
    	// Hiding the bar and showing it again restarts its animation. This is skipped when the
    	// dialog is determinate or its layout has no ProgressBar under android.R.id.progress.
    	if (isIndeterminate() && mProgress != null) {
    		mProgress.setVisibility(View.GONE);
    		mProgress.setVisibility(View.VISIBLE);
    	}
    }
}
