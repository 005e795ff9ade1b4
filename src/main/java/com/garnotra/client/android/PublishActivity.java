package com.garnotra.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garnotra.client.android.views.TitleBar;

/**
 * Base of the text composing screens: a text box with an optional character counter, Go and
 * Cancel buttons. Subclasses fill the form in setup() and post in onGoPressed().
 */
public abstract class PublishActivity extends Activity
{
	protected EditText mTextbox;
	
	/**
	 * Maximum text length shown by the counter; 0 means no limit and hides the counter.
	 */
	protected int mCharLimit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish);
		
		mTextbox = (EditText)findViewById(R.id.text);
		
		// Optional extras, e.g. from FeedbackActivity.show
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		if (title != null)
		{
			TitleBar.from(this).setTitle(title);
		}
		String hint = intent.getStringExtra("hint");
		if (hint != null)
		{
			mTextbox.setHint(hint);
		}
		String goTitle = intent.getStringExtra("goTitle");
		if (goTitle != null)
		{
			((Button)findViewById(R.id.go_button)).setText(goTitle);
		}
		
		// Only StatusUpdateActivity shows the post-to bar, from its setup().
		findViewById(R.id.postto_wrapper).setVisibility(View.GONE);
		
		setup();
		
		mTextbox.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				updateCounter();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
		updateCounter();
	}
	
	/**
	 * Called from onCreate once the views exist.
	 */
	protected void setup()
	{
	}
	
	public abstract void onGoPressed(View v);
	
	public void onCancelPressed(View v)
	{
		finish();
	}
	
	/**
	 * Shows the characters left under mCharLimit; may go negative, Go stays enabled.
	 */
	protected void updateCounter()
	{
		TextView counter = (TextView)findViewById(R.id.counter);
		if (mCharLimit > 0)
		{
			counter.setText(String.valueOf(mCharLimit - mTextbox.length()));
			counter.setVisibility(View.VISIBLE);
		}
		else
		{
			counter.setVisibility(View.GONE);
		}
	}
	
	protected void setProgressVisibility(boolean visible)
	{
		findViewById(R.id.progress).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
