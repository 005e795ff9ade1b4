package com.garnotra.client.android.images.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.garnotra.client.android.R;
import com.garnotra.client.android.images.DrawablesStore;
import com.garnotra.client.android.images.ImagesStore;
import com.garnotra.client.android.utils.AndroidUtils;

/**
 * ImageView showing an image by URL. Attributes: width and height scale the image, rounded rounds
 * its corners, fadein fades in images that arrive later, default_src shows while loading and
 * error_src after a failure. Only the result for the last URL asked for is shown, so the view can
 * be recycled.
 */
public class RemoteImageView extends ImageView implements DrawablesStore.Callback {

	private static final long FADEIN_MS = 300;

	private final int mWidth;
	private final int mHeight;
	private final boolean mRounded;
	private final boolean mFadein;
	private final int mDefaultSrc;
	private final int mErrorSrc;

	private String mUrl;

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RemoteImageView);
		mWidth = a.getDimensionPixelSize(R.styleable.RemoteImageView_width, 0);
		mHeight = a.getDimensionPixelSize(R.styleable.RemoteImageView_height, 0);
		mRounded = a.getBoolean(R.styleable.RemoteImageView_rounded, false);
		mFadein = a.getBoolean(R.styleable.RemoteImageView_fadein, false);
		mDefaultSrc = a.getResourceId(R.styleable.RemoteImageView_default_src, 0);
		mErrorSrc = a.getResourceId(R.styleable.RemoteImageView_error_src, 0);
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
			showResource(id == 0 ? mErrorSrc : id);
			return;
		}
		Bitmap bitmap = DrawablesStore.getShared().getBitmap(url);
		if (bitmap != null) {
			showBitmap(bitmap);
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
		if (!url.equals(mUrl)) {
			return;
		}
		if (bitmap != null) {
			showBitmap(bitmap);
			if (mFadein) {
				AlphaAnimation fade = new AlphaAnimation(0f, 1f);
				fade.setDuration(FADEIN_MS);
				startAnimation(fade);
			}
		} else if (mErrorSrc != 0) {
			setImageResource(mErrorSrc);
		}
	}

	private void showResource(int resId) {
		if (resId != 0) {
			setImageResource(resId);
		} else {
			setImageDrawable(null);
		}
	}

	private void showBitmap(Bitmap bitmap) {
		// The stored bitmap is shared, so only the scaled copy may be recycled
		Bitmap scaled = bitmap;
		if (mWidth > 0 && mHeight > 0) {
			scaled = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
		}
		if (mRounded) {
			scaled = AndroidUtils.getRoundedCornerBitmap(scaled, scaled != bitmap);
		}
		setImageBitmap(scaled);
	}
}
