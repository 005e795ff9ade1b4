/*
 * Shows a short tip in a panel-themed dialog that has a title, a text and a close button. The Tip
 * enum pairs each preset tip with string resources and uses the generic tip_title when only a text
 * is given. show builds and opens one tip. Every constructor passes its arguments on to the
 * CharSequence constructor, which sets the layout, wires the close button, fills in the fields and
 * attaches the entry animation.
 */
package com.garnotra.client.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.garnotra.client.android.R;

public class TipDialog extends Dialog {
	public enum Tip {
		WELCOME(R.string.tip_welcome_title, R.string.tip_welcome),
		STREAMS(R.string.tip_streams),
		DEMO_STREAM(R.string.tip_demo_stream_title, R.string.tip_demo_stream),
		RELEVANCE(R.string.tip_relevance),
		WIDGET(R.string.tip_widget);
		
		private int mTitle;
		private int mText;
		
		/**
		 * Text-only tips such as STREAMS take the shared tip_title resource as their title.
		 */
		private Tip(int text) {
			mTitle = R.string.tip_title;
			mText = text;
		}
		
		private Tip(int title, int text) {
			mTitle = title;
			mText = text;
		}
		
		public int getTitle() {
			return mTitle;
		}
		
		public int getText() {
			return mText;
		}
	}
	
	public static void show(Context context, Tip tip) {
		new TipDialog(context, tip.getTitle(), tip.getText()).show();
	}

	/**
	 * A null title or text leaves whatever the dialog_tip layout shows by default.
	 */
	public TipDialog(Context context) {
		this(context, null, null);
	}
	
	public TipDialog(Context context, int text) {
		this(context, context.getText(R.string.tip_title), context.getText(text));
	}
	
	public TipDialog(Context context, CharSequence text) {
		this(context, context.getText(R.string.tip_title), text);
	}
	
	public TipDialog(Context context, int title, int text) {
		this(context, context.getText(title), context.getText(text));
	}
	
	public TipDialog(Context context, CharSequence title,
			CharSequence text) {
		super(context, android.R.style.Theme_Panel);
		
		setContentView(R.layout.dialog_tip);
		View tipdialog = findViewById(R.id.tip);
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		if (title != null) {
			setTitle(title);
		}
		
		if (text != null) {
			setText(text);
		}
		
		tipdialog.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.toast_enter));
	}

	@Override
	public void setTitle(int resId) {
		setTitle(getContext().getText(resId));
	}
	
	/**
	 * Writes into the layout's title TextView, not the window title. It does nothing if the layout
	 * has no such view, and setTitle(int) passes through here after resolving the resource.
	 */
	@Override
	public void setTitle(CharSequence title) {
		TextView view = (TextView)findViewById(R.id.title);
		if (view != null) {
			view.setText(title);
		}
	}
	
	public void setText(int resId) {
		setText(getContext().getText(resId));
	}

	public void setText(CharSequence text) {
		TextView view = (TextView)findViewById(R.id.text);
		if (view != null) {
			view.setText(text);
		}
	}
}
