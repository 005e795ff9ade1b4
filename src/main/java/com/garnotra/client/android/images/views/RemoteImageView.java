package com.garnotra.client.android.images.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garnotra.client.android.R;
import com.garnotra.client.android.images.DrawablesStore;
import com.garnotra.client.android.images.ImagesStore;

/**
 * ImageView showing an image by URL. The default_src attribute shows while loading. Only the result
 * for the last URL asked for is shown, so the view can be recycled.
 */
public class RemoteImageView extends ImageView implements DrawablesStore.Callback {

	private final int mDefaultSrc;

	private String mUrl;

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RemoteImageView);
		mDefaultSrc = a.getResourceId(R.styleable.RemoteImageView_default_src, 0);
		a.recycle();
	}

	/**
	 * Shows the image of url, or "resid://name" as the app's drawable or raw resource name.
	 */
	public void loadImage(String url) {
		mUrl = url;
		setVisibility(VISIBLE);
		if (url.startsWith(ImagesStore.RESID_PREFIX)) {
			String name = url.substring(ImagesStore.RESID_PREFIX.length());
			Resources res = getResources();
			String pkg = getContext().getPackageName();
			int id = res.getIdentifier(name, "drawable", pkg);
			if (id == 0) {
				id = res.getIdentifier(name, "raw", pkg);
			}
			showResource(id);
			return;
		}
		Bitmap bitmap = DrawablesStore.getShared().getBitmap(url);
		if (bitmap != null) {
			setImageBitmap(bitmap);
		} else {
			showResource(mDefaultSrc);
			DrawablesStore.getShared().loadBitmap(url, this);
		}
	}

	/**
	 * Forgets the URL and hides the view until the next loadImage.
	 */
	public void clearImage() {
		mUrl = null;
		setImageDrawable(null);
		setVisibility(GONE);
	}

	@Override
	public void onBitmapLoad(String url, Bitmap bitmap) {
		if (url.equals(mUrl) && bitmap != null) {
			setImageBitmap(bitmap);
		}
	}

	private void showResource(int resId) {
		if (resId != 0) {
			setImageResource(resId);
		} else {
			setImageDrawable(null);
		}
	}
}
