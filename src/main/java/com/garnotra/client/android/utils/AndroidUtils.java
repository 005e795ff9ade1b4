package com.garnotra.client.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.garnotra.client.config.Config;
import com.garnotra.client.core.iterators.IteratorsStore;
import com.garnotra.client.core.streams.Stream;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.log.Log;
import com.garnotra.util.GarnotraException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.WeakHashMap;

public final class AndroidUtils {

	private static final String LOGTAG = AndroidUtils.class.getSimpleName();

	// Text sizes as inflated, so applying the font size again does not compound
	private static final WeakHashMap<TextView, Float> sBaseTextSizes = new WeakHashMap<TextView, Float>();

	public static boolean isDonut() {
		return Build.VERSION.SDK_INT >= 4;
	}

	public static boolean isFroyo() {
		return Build.VERSION.SDK_INT >= 8;
	}

	/**
	 * Scales the text of view by the user's fontSize percentage (100 when unset).
	 */
	public static void applyFontSize(TextView view) {
		Float base = sBaseTextSizes.get(view);
		if (base == null) {
			base = view.getTextSize();
			sBaseTextSizes.put(view, base);
		}
		int percent = Config.getShared().getInt("fontSize", 100);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, base * percent / 100f);
	}

	/**
	 * Returns html as trimmed plain text, null for null. With keepBreaks its newlines stay, else
	 * the text is one line.
	 */
	public static String parseHtml(String html, boolean keepBreaks) {
		if (html == null) {
			return null;
		}
		if (keepBreaks) {
			html = html.replace("\n", "<br/>");
		}
		// Images become object replacement characters, which are dropped
		String text = Html.fromHtml(html).toString().replace("\uFFFC", "");
		if (!keepBreaks) {
			text = text.replace('\n', ' ');
		}
		return text.trim();
	}

	/**
	 * Fills the HTML template format with args, HTML-escaped, and returns the styled text.
	 */
	public static CharSequence formatStyledString(String format, String... args) {
		Object[] escaped = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			escaped[i] = args[i] == null ? "" : TextUtils.htmlEncode(args[i]);
		}
		return Html.fromHtml(String.format(format, escaped));
	}

	public static void hideSoftwareKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Shakes view sideways for the given cycles. A nudge moves it one way and back, as against an
	 * edge; forward starts the move to the right, else to the left.
	 */
	public static void shakeAnimation(View view, int cycles, boolean nudge, boolean forward) {
		float distance = view.getResources().getDisplayMetrics().density * (nudge ? 30 : 10);
		TranslateAnimation animation = new TranslateAnimation(0, forward ? distance : -distance, 0, 0);
		animation.setInterpolator(new CycleInterpolator(nudge ? cycles / 2f : cycles));
		animation.setDuration(nudge ? 300L * cycles : 70L * cycles);
		view.startAnimation(animation);
	}

	public static void disablePendingTransition(Activity activity) {
		activity.overridePendingTransition(0, 0);
	}

	public static void setViewScrollbarFadingEnabled(View view, boolean enabled) {
		view.setScrollbarFadingEnabled(enabled);
	}

	/**
	 * Starts the Activity of the app with the given full class name.
	 */
	public static void startActivityForClassName(Context context, String className) {
		Intent intent = new Intent();
		intent.setClassName(context, className);
		context.startActivity(intent);
	}

	/**
	 * Loads the items of stream 0 with its default options, synchronously. Errors are logged.
	 */
	public static void loadAllItems(boolean refresh) {
		Stream stream = StreamsStore.getShared().get(0);
		if (stream == null) {
			return;
		}
		try {
			IteratorsStore.getShared().get(stream, stream.getDefaultOptions(), true)
					.loadItems(Config.getShared().getInt("itemsCount", 20), refresh);
		} catch (GarnotraException e) {
			Log.e(LOGTAG, "Couldn't load items", e);
		}
	}

	/**
	 * Returns a copy of bitmap with rounded corners; with recycle the source is recycled.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, boolean recycle) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, width, height);
		float radius = Math.min(width, height) / 8f;
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		if (recycle) {
			bitmap.recycle();
		}
		return output;
	}

	/**
	 * Copies src over dst.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		FileChannel in = new FileInputStream(src).getChannel();
		try {
			FileChannel out = new FileOutputStream(dst).getChannel();
			try {
				long size = in.size();
				long done = 0;
				while (done < size) {
					done += in.transferTo(done, size - done, out);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
