/*
 * Exercises GarnotraProvider through the application's ContentResolver, addressing each table as a
 * path under one content authority. The first test logs in and loads items twice on a background
 * thread. It then checks the stream, item, iterator and image tables, one stored image file, and
 * the MIME type for each table and row. The second test inserts rows directly to show three rules:
 * a row URI plus a selection changes a row only when both match, and only single-image URIs open
 * files. The third rule is that setting the provider up again drops stale iterators and trims
 * images to a hundred.
 */
package com.garnotra.client.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.garnotra.client.android.images.ImagesStore;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.client.core.user.User;
import com.garnotra.testing.Stubs;
import com.garnotra.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 74: the app keeps its streams, items, iterators and images in GarnotraProvider. */
@RunWith(RobolectricTestRunner.class)
public class GarnotraProviderTest {

	/**
	 * Each table URI is BASE plus its plural name, with "/<id>" appended to address one row.
	 */
	private static final String BASE = "content://com.garnotra.provider/";

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	private static List<String> column(String table, String column, String where, String... args) {
		List<String> values = new ArrayList<String>();
		// With no sort order given, the list assertions depend on the order the provider returns
		// rows in.
		Cursor c = resolver().query(Uri.parse(BASE + table), new String[] { column }, where, args, null);
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}

	private static byte[] read(Uri uri) throws Exception {
		InputStream in = resolver().openInputStream(uri);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * Runs work on a new thread and joins it, so the wrapped calls happen off the test thread and
	 * have finished when this returns.
	 */
	private static void inBackground(Runnable work) throws InterruptedException {
		Thread t = new Thread(work);
		t.start();
		t.join();
	}

	@Test
	public void theAppStoresAndReadsBackWhatItLoads() throws Exception {
		Stubs.start();
		inBackground(() -> {
			try {
				User.getCurrent().login("alice@example.com", "secret5");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			AndroidUtils.loadAllItems(true);
			AndroidUtils.loadAllItems(true); // the same items again
		});
		// Loading twice must not duplicate rows: the counts below are those of a single load.
		List<String> types = column("streams", "type", null);
		assertEquals(9, types.size()); // the server's six and the three local ones, by type
		// Rows come back in ascending type order, checked pairwise.
		for (int i = 1; i < types.size(); i++) {
			assertTrue(Integer.parseInt(types.get(i - 1)) <= Integer.parseInt(types.get(i)));
		}
		assertEquals("[Second post, My first buzz, Hello from Bob, Good morning, everyone, "
				+ "Worth reading: http://blog.example/hello, Hello, world]", column("items", "title", null).toString());
		// Stream 0 holds exactly one saved iterator after both loads.
		assertEquals(1, column("iterators", "_id", "streamid = ?", "0").size());

		StreamsStore.getShared().loadFromPersistence(); // as the next start does
		assertEquals("Twitter", StreamsStore.getShared().get(12).getTitle());

		ImagesStore.getShared().loadImage("http://img.example/icon.png");
		final byte[] icon = Files.readAllBytes(Paths.get("stubs/images/icon.png"));
		// The image is fetched asynchronously; once its row exists, the row id addresses the file,
		// whose bytes must equal the stub's icon.
		Ui.waitFor("image stored", () -> {
			try {
				return column("images", "_id", null).size() == 1
						&& Arrays.equals(icon, read(Uri.parse(BASE + "images/" + column("images", "_id", null).get(0))));
			} catch (FileNotFoundException e) {
				return false; // the row is written before its file
			}
		});
		// The _data column holds the stored file path, here ending in image1.bin for the first
		// image.
		assertTrue(column("images", "_data", null).get(0).endsWith("image1.bin"));

		String[] tables = { "item", "stream", "image", "iterator" };
		for (String table : tables) {
			// A plural path gets the directory type and a path with an id gets the item type; id 3
			// need not exist for getType.
			assertEquals("vnd.android.cursor.dir/vnd.garnotra." + table, resolver().getType(Uri.parse(BASE + table + "s")));
			assertEquals("vnd.android.cursor.item/vnd.garnotra." + table, resolver().getType(Uri.parse(BASE + table + "s/3")));
		}
	}

	@Test
	public void rowUrisKeepToTheirRowAndCreationPrunes() throws Exception {
		ContentResolver r = resolver();
		ContentValues iterator = new ContentValues();
		iterator.put("streamid", 5);
		iterator.put("options", "o");
		iterator.put("items", new byte[0]);
		// Dated two days back (2 × 86,400,000 ms), this iterator is removed when the provider is
		// set up again, while the next one, dated now, is kept.
		iterator.put("updatetime", System.currentTimeMillis() - 2 * 86400000L);
		r.insert(Uri.parse(BASE + "iterators"), iterator);
		iterator.put("updatetime", System.currentTimeMillis());
		Uri fresh = r.insert(Uri.parse(BASE + "iterators"), iterator);
		ContentValues values = new ContentValues();
		values.put("options", "p");
		// The row URI limits the update to fresh's row and the selection must also match: streamid
		// 6 updates 0 rows, 5 updates 1, leaving the first row's options at "o".
		assertEquals(0, r.update(fresh, values, "streamid = ?", new String[] { "6" }));
		assertEquals(1, r.update(fresh, values, "streamid = ?", new String[] { "5" }));
		assertEquals("[o, p]", column("iterators", "options", null).toString());

		// Ids are expected to run from 1 in insertion order: images/105 is the row whose url ends
		// in 104, and id and selection both match, so the delete counts 1.
		for (int i = 0; i < 105; i++) {
			values = new ContentValues();
			values.put("url", "http://img.example/" + i);
			r.insert(Uri.parse(BASE + "images"), values);
		}
		assertEquals(1, r.delete(Uri.parse(BASE + "images/105"), "url = ?", new String[] { "http://img.example/104" }));
		// A directory URI has no file, so opening it must throw IllegalArgumentException.
		try {
			r.openInputStream(Uri.parse(BASE + "images"));
			fail("only single images have files");
		} catch (IllegalArgumentException expected) {
		}

		Robolectric.setupContentProvider(GarnotraProvider.class, "com.garnotra.provider"); // prunes
		// Only the current iterator survives.
		assertEquals("[" + fresh.getLastPathSegment() + "]", column("iterators", "_id", null).toString());
		// 104 images remain; trimming to 100 removes the four oldest, urls 0 to 3, so url 4 comes
		// first.
		Ui.waitFor("images pruned", () -> column("images", "url", null).size() == 100);
		assertEquals("http://img.example/4", column("images", "url", null).get(0));
	}
}
