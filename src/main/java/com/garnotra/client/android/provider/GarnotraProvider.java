package com.garnotra.client.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.garnotra.client.android.utils.StorageUtils;
import com.garnotra.client.core.events.EventCenter;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

public class GarnotraProvider extends ContentProvider {

    // Used for logging
    private static final String LOGTAG = GarnotraProvider.class.getSimpleName();

    // The database name
    public static final String DATABASE_NAME = "garnotra.db";

    // The columns we want to get back when doing an insert
    private static final String[] INSERT_QUERY_PROJECTION = new String[] {
        "_id",
        "userread",
        "readtime",
        "flags",
    };

    private static final int ITEMS_PRUNE_THRESHOLD = 1000;
    private static final int IMAGES_PRUNE_THRESHOLD = 100;
    private static final int ITERATORS_PRUNE_TIME_SEC = 86400;

    // UriMatcher codes
    private static final int ITEMS_URI = 1;
    private static final int ITEM_ID_URI = 2;
    private static final int STREAMS_URI = 3;
    private static final int STREAM_ID_URI = 4;
    private static final int IMAGES_URI = 5;
    private static final int IMAGE_ID_URI = 6;
    private static final int ITERATORS_URI = 7;
    private static final int ITERATOR_ID_URI = 8;

    // Holds the database object
    private DatabaseHelper mDatabaseHelper;

    static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases. Every
         * schema change needs a matching step there.
         */
        private static final int DATABASE_VERSION = 2;

        DatabaseHelper(Context context) {
            // calls the super constructor, requesting the default cursor factory
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createItemsTable(db);
            createStreamsTable(db);
            createImagesTable(db);
            createIteratorsTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(LOGTAG, "Upgrading '" + DATABASE_NAME + "' database from version " + oldVersion + " to " + newVersion);
            if (oldVersion < 2) {
                // Streams tables from before version 2 are rebuilt to add the defaultoptions
                // column. The rows are copied with SELECT *, so the renamed table must have
                // exactly the nine listed columns in that order. The new column is left at its
                // NULL default.
                db.execSQL("ALTER TABLE streams RENAME TO temp");
                createStreamsTable(db);
                db.execSQL("INSERT INTO streams ("
                            + "_id, streamid, type, title, description, folderid, location, icon, extra)"
                            + " SELECT * FROM temp");
                db.execSQL("DROP TABLE temp");
            }
        }

        private void createItemsTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE items"
                       + " (_id INTEGER PRIMARY KEY, "
                       + "itemid INTEGER DEFAULT 0, "
                       + "streamid INTEGER DEFAULT 0, "
                       + "streamtitle TEXT DEFAULT NULL, "
                       + "streamicon TEXT DEFAULT NULL, "
                       + "userread INTEGER DEFAULT 0, "
                       + "readtime INTEGER DEFAULT 0, "
                       + "flags INTEGER DEFAULT 0, "
                       + "publishtime INTEGER DEFAULT 0, "
                       + "creationtime INTEGER DEFAULT 0, "
                       + "title TEXT NOT NULL, "
                       + "contents TEXT NOT NULL, "
                       + "actions TEXT NOT NULL"
                       + ");");
            // insertItem looks up existing rows by itemid on every insert, and this index serves
            // that lookup.
            db.execSQL("CREATE INDEX itemididx ON items"
                       + "(itemid);");
        }

        private void createStreamsTable(SQLiteDatabase db) {
             db.execSQL("CREATE TABLE streams"
                        + " (_id INTEGER PRIMARY KEY, "
                        + "streamid INTEGER DEFAULT 0, "
                        + "type INTEGER DEFAULT 0, "
                        + "title TEXT DEFAULT NULL, "
                        + "description TEXT DEFAULT NULL, "
                        + "defaultoptions TEXT DEFAULT NULL, "
                        + "folderid INTEGER DEFAULT 0, "
                        + "location TEXT DEFAULT NULL, "
                        + "icon TEXT DEFAULT NULL, "
                        + "extra TEXT DEFAULT NULL"
                        + ");");
        }

        private void createImagesTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE images"
                       + " (_id INTEGER PRIMARY KEY, "
                       + "url TEXT NOT NULL, "
                       + "_data TEXT" // Filename of the image data
                       + ");");
            db.execSQL("CREATE INDEX urlidx ON images"
                       + "(url);");
        }

        private void createIteratorsTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE iterators"
                       + " (_id INTEGER PRIMARY KEY, "
                       + "streamid INTEGER DEFAULT 0, "
                       + "options TEXT NOT NULL, "
                       + "iteratorid TEXT DEFAULT NULL, "
                       + "hasmore INTEGER DEFAULT 0, "
                       + "updatetime INTEGER DEFAULT 0, "
                       + "items TEXT NOT NULL"
                       + ");");
        }

       /**
         * Deletes iterators that haven't been updated within the prune time, then
         * starts a background thread that deletes the oldest images (ordering by the _ID
         * auto-increment field) above the images threshold.
         */
        public void prune() {
            final SQLiteDatabase db = getDatabase();

            // ITERATORS_PRUNE_TIME_SEC is one day, converted to milliseconds with long arithmetic.
            // The cutoff is compared with updatetime, so updatetime must be stored as epoch
            // milliseconds, or rows are pruned too early or never.
            long cutoffTime = System.currentTimeMillis() - ITERATORS_PRUNE_TIME_SEC * 1000L;
            db.delete("iterators",
                      "updatetime < ?",
                      new String[] { String.valueOf(cutoffTime) });

            // Image pruning runs off the caller's thread, so onCreate does not wait for it. It
            // uses the db captured above, so it keeps working on that handle even if the helper is
            // replaced afterwards.
            new Thread("pruneImages") {
                @Override public void run() {
                    Cursor c = db.rawQuery("SELECT COUNT(*) FROM images", null);
                    if (c.moveToFirst()) {
                        int rows = c.getInt(0);
                        if (rows > IMAGES_PRUNE_THRESHOLD) {
                            // Example: with 130 rows and a threshold of 100, count is 30. The 30
                            // lowest _id rows, which are the oldest inserts, are deleted and 100
                            // remain.
                            int count = rows - IMAGES_PRUNE_THRESHOLD;
                            db.execSQL("DELETE FROM images"
                                    + " WHERE _id IN (SELECT"
                                    + " _id FROM images"
                                    + " ORDER BY _id ASC"
                                    + " LIMIT " + count + ")");
                        }
                    }
                    c.close();

                    c = db.rawQuery("SELECT COUNT(*) FROM images", null);
                    if (c.moveToFirst()) {
                        c.getInt(0);
                    }
                    c.close();
                }
            }.start();
        }

        private SQLiteDatabase mDatabase;

        /**
         * Returns the writable database, opened on the first call: the file under the external
         * database dir when external storage is set, else the helper's own database.
         */
        public synchronized SQLiteDatabase getDatabase() {
            if (mDatabase == null) {
                if (StorageUtils.useExternalStorage()) {
                    File dir = StorageUtils.getExternalDatabaseDir();
                    dir.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, DATABASE_NAME), null);
                    int version = db.getVersion();
                    if (version != DATABASE_VERSION) {
                        db.beginTransaction();
                        try {
                            if (version == 0) {
                                onCreate(db);
                            } else {
                                onUpgrade(db, version, DATABASE_VERSION);
                            }
                            db.setVersion(DATABASE_VERSION);
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                    mDatabase = db;
                } else {
                    mDatabase = getWritableDatabase();
                }
            }
            return mDatabase;
        }
    }

    /**
     * Registered with the shared EventCenter, which can outlive this provider. The weak reference
     * lets the provider be collected and turns later events into a no-op for the database.
     */
    private static class StorageListener implements EventCenter.EventListener {

        private WeakReference<GarnotraProvider> mProvider;

        public StorageListener(GarnotraProvider provider) {
            mProvider = new WeakReference<GarnotraProvider>(provider);
        }

        @Override
        public void onEvent(EventCenter.Event event) {
            // Only a migration that reported no error swaps the database. After a failed migration
            // the current helper stays in use.
            if (event.getError() == null) {
                GarnotraProvider provider = mProvider.get();
                if (provider != null) {
                    // The old helper is closed and a new one created, so the next getDatabase call
                    // opens the file at its migrated location instead of the stale handle.
                    provider.mDatabaseHelper.close();
                    provider.mDatabaseHelper = new DatabaseHelper(provider.getContext());
                }
                if (StorageUtils.useExternalStorage()) {
                    StorageUtils.cleanupInternalStorage();
                }
            }
        }
    }

    @Override
    public boolean onCreate() {
        // The helper must exist before the listener is registered, because a migration event
        // closes and replaces it.
        mDatabaseHelper = new DatabaseHelper(getContext());

        // Reopen the database once it has been migrated
        EventCenter.EventListener storageListener = new StorageListener(this);
        EventCenter.getShared().addListener(StorageUtils.DATABASE_MIGRATED, storageListener);

        // Startup the storage utils
        StorageUtils.startListening(getContext());

        // If external storage is set, then the cache dir for images can be cleaned
        if (StorageUtils.useExternalStorage()) {
            StorageUtils.cleanupInternalStorage();
        }

        // Pruning errors are logged in pruneDatabase and never stop the provider from loading.
        pruneDatabase();

        return true;
    }

    @Override
    public String getType(Uri uri) {
        /**
         * Return a string that identifies the MIME type for a Content Provider URI
         */
        String mimetype = null;
        // Collection URIs report a dir MIME type and single-row URIs an item MIME type. Any URI
        // outside the matcher throws.
        switch (sUriMatcher.match(uri)) {
            case ITEMS_URI:
                mimetype = "vnd.android.cursor.dir/vnd.garnotra.item";
                break;
            case ITEM_ID_URI:
                mimetype = "vnd.android.cursor.item/vnd.garnotra.item";
                break;
            case STREAMS_URI:
                mimetype = "vnd.android.cursor.dir/vnd.garnotra.stream";
                break;
            case STREAM_ID_URI:
                mimetype = "vnd.android.cursor.item/vnd.garnotra.stream";
                break;
            case IMAGES_URI:
                mimetype = "vnd.android.cursor.dir/vnd.garnotra.image";
                break;
            case IMAGE_ID_URI:
                mimetype = "vnd.android.cursor.item/vnd.garnotra.image";
                break;
            case ITERATORS_URI:
                mimetype = "vnd.android.cursor.dir/vnd.garnotra.iterator";
                break;
            case ITERATOR_ID_URI:
                mimetype = "vnd.android.cursor.item/vnd.garnotra.iterator";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mimetype;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Constructs a new query builder and sets its table name
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String defaultSortOrder = "_id ASC"; // all tables have an _id column
        switch (sUriMatcher.match(uri)) {
            case ITEM_ID_URI:
                /*
                 * If the incoming URI was for a single row, you append the id to the SELECT
                 * expression you use to
                 * match single
                 * row.
                 */
                qb.setTables("items");
                // The "#" pattern in the matcher only accepts digits, so segment 1 is always a
                // numeric id when this case is reached.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                defaultSortOrder = "publishtime DESC";
                break;
            case ITEMS_URI:
                qb.setTables("items");
                defaultSortOrder = "publishtime DESC";
                break;
            case STREAM_ID_URI:
                qb.setTables("streams");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                //by default sort on stream type
                defaultSortOrder = "type ASC";
                break;
            case STREAMS_URI:
                qb.setTables("streams");
                //by default sort on stream type
                defaultSortOrder = "type ASC";
                break;
            case IMAGES_URI:
                qb.setTables("images");
                break;
            case IMAGE_ID_URI:
                qb.setTables("images");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case ITERATORS_URI:
                qb.setTables("iterators");
                break;
            case ITERATOR_ID_URI:
                qb.setTables("iterators");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // If no sort order is specified, uses the default
        String orderBy;
        // A null or empty sortOrder falls back to the per-table default above. Any other value
        // replaces it entirely.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = defaultSortOrder;
        } else {
            orderBy = sortOrder;
        }
        SQLiteDatabase db = mDatabaseHelper.getDatabase();
        // The caller's selection is ANDed with any _id condition appended to the builder above, so
        // a single-row URI never returns other rows.
        Cursor c = qb.query(
                db, // The database to query
                projection, // the projection to return
                selection, // The columns for the where clause
                selectionArgs, // The values for the where clause
                null, // don't group the rows
                null, // don't filter by row groups
                orderBy // The sort order
                );
        // Tells the Cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Right now, only support openFile for image _id's
        if (sUriMatcher.match(uri) != IMAGE_ID_URI) {
            // Only single image rows have a backing file. Every other URI is rejected before any
            // file is touched.
            throw new IllegalArgumentException("openFile is only supported for single images");
        }

        try {
            // openFileHelper reads the row's _data column and opens that path. It therefore
            // depends on insertImage having filled in _data.
            return openFileHelper(uri, mode);
        } catch (FileNotFoundException e) {
            Log.e(LOGTAG, "Image data couldn't be opened");
            // The rethrown exception carries no message. The cause is only in the log line above.
            throw new FileNotFoundException();
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mDatabaseHelper.getDatabase();

        // Insert all values in a single transaction
        final int numValues = values.length;
        // Either every row is inserted or none is. An exception from any singleInsert skips
        // setTransactionSuccessful, so endTransaction rolls back the whole batch.
        db.beginTransaction();
        try {
            for (int i = 0; i < numValues; i++) {
                singleInsert(db, uri, values[i]);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // This is the number of values supplied, not rows created. Items that matched an existing
        // itemid are counted even though nothing was inserted. values must not be null.
        return numValues;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDatabaseHelper.getDatabase();
        return singleInsert(db, uri, values);
    }

    /**
     * Only collection URIs accept inserts. Inserting on a single-row URI throws.
     */
    private Uri singleInsert(SQLiteDatabase db, Uri uri, ContentValues values) {
        Uri output;
        switch (sUriMatcher.match(uri)) {
            case ITEMS_URI:
                output = insertItem(db, uri, values);
                break;
            case STREAMS_URI:
                output = insertStream(db, uri, values);
                break;
            case IMAGES_URI:
                output = insertImage(db, uri, values);
                break;
            case ITERATORS_URI:
                output = insertIterator(db, uri, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return output;
    }

    private Uri insertItem(SQLiteDatabase db, Uri uri, ContentValues values) {
        // An item requires itemid, contents and actions; an existing item with the same
        // itemid is reused instead of inserting a new row.
        ContentValues initialValues;

        // Check for required values
        if (values != null) {
            // A null values object becomes empty and then fails the required-key checks below, so
            // a null insert always throws.
            initialValues = values;
        } else {
            initialValues = new ContentValues();
        }
        if (initialValues.containsKey("itemid") == false) {
            throw new IllegalArgumentException("No itemid specified when inserting a new Item");
        } else if (initialValues.containsKey("contents") == false) {
            throw new IllegalArgumentException("Null contents specified when inserting a new Item");
        } else if (initialValues.containsKey("actions") == false) {
            throw new IllegalArgumentException("Null actions specified when inserting a new Item");
        }

        // Only column 0 (_id) of the projection is read below.
        Cursor c = db.query("items",
                            INSERT_QUERY_PROJECTION,
                            "itemid= ?",
                            new String[] { initialValues.getAsString("itemid") },
                            null,
                            null,
                            null);

        long rowId;
        // An existing itemid is not inserted again or updated. Its current _id is returned, and
        // observers are still notified.
        if (c.moveToFirst()) {
            // If several rows share this itemid, the first returned row is used.
            rowId = c.getLong(0); // Should only be one row
        } else {
            // Add the row
            rowId = db.insert("items", "itemid", initialValues);
            if (rowId == -1) {
                c.close();
                throw new SQLException("Failed to insert row into URI: " + uri);
            }
        }
        c.close();

        // The notification goes to the row URI under ProviderConsts, not to the URI the caller
        // passed in.
        Uri rowURI = ContentUris.withAppendedId(ProviderConsts.ItemsTable.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rowURI, null);
        return rowURI;
    }

    private Uri insertStream(SQLiteDatabase db, Uri uri, ContentValues values) {
        // For a stream the streamid and type are required
        ContentValues initialValues;

        // Check for required values
        if (values != null) {
            initialValues = values;
        } else {
            initialValues = new ContentValues();
        }
        if (initialValues.containsKey("streamid") == false) {
            throw new IllegalArgumentException("No streamid specified when inserting a new Stream");
        } else if (initialValues.containsKey("type") == false) {
            throw new IllegalArgumentException("No type specified when inserting a new Stream");
        }

        // Add the row
        long rowId = db.insert("streams", "streamid", initialValues);

        // If it was successful, return the Uri for the new row; otherwise, throw an exception
        if (rowId == -1) {
            throw new SQLException("Failed to insert row into URI: " + uri);
        } else {
            Uri rowURI = ContentUris.withAppendedId(ProviderConsts.StreamsTable.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(rowURI, null);
            return rowURI;
        }
    }

    private Uri insertImage(SQLiteDatabase db, Uri uri, ContentValues values) {
        // The image table associates a url with the local file holding its data
        ContentValues initialValues;

        // Check for required values
        if (values != null) {
            initialValues = values;
        } else {
            initialValues = new ContentValues();
        }
        if (initialValues.containsKey("url") == false) {
            throw new IllegalArgumentException("No url specified when inserting a new image");
        }

        // Add the row
        long rowId = db.insert("images", "url", initialValues);

        // If it was successful, return the Uri for the new row; otherwise, throw an exception
        if (rowId == -1) {
            throw new SQLException("Failed to insert row into URI: " + uri);
        } else {
            Uri rowURI = ContentUris.withAppendedId(ProviderConsts.ImagesTable.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(rowURI, null);

            // Add the data filename
            ContentValues updateValues = new ContentValues(1);
            // Example: rowId 42 gives a path ending in image42.bin.
            updateValues.put("_data", getImageDataFilename(rowId));
            long rowsUpdated = db.update("images",
                                         updateValues,
                                         "_id= ?",
                                         new String[] { String.valueOf(rowId) });
            if (rowsUpdated == -1) {
                throw new SQLException("Failed to update data filename into URI: " + uri);
            }
            return rowURI;
        }
    }

    /**
     * Returns the filename that the image data should be stored in.
     * @param rowId The row id of the image
     * @return The filename to store the image data in.
     */
    private String getImageDataFilename(long rowId) {
        File directory = null;
        // The directory depends on the storage setting at insert time. Rows already stored keep
        // their old path in _data after the setting changes.
        if (StorageUtils.useExternalStorage()) {
            // external storage
            File sdcardDir = Environment.getExternalStorageDirectory();
            // This is the directory under external storage. The internal branch uses the app cache
            // dir instead.
            String path = sdcardDir.getAbsolutePath() + "/garnotra/images";
            directory = new File(path);
        } else {
            // internal storage
            directory = getContext().getCacheDir();
        }
        // The directory is created on demand so the later file open has a parent directory.
        directory.mkdirs();

        // Row ids are unique, so each image gets its own file name in this directory.
        File file = new File(directory, String.format("image%d.bin", rowId));
        return file.getAbsolutePath();
    }

    private Uri insertIterator(SQLiteDatabase db, Uri uri, ContentValues values) {
        // For an iterator the streamid and options are required
        ContentValues initialValues;

        // Check for required values
        if (values != null) {
            initialValues = values;
        } else {
            initialValues = new ContentValues();
        }
        if (initialValues.containsKey("streamid") == false) {
            throw new IllegalArgumentException("No streamid specified when inserting a new Iterator");
        } else if (initialValues.containsKey("options") == false) {
            throw new IllegalArgumentException("No options specified when inserting a new Iterator");
        }

        // Add the row
        long rowId = db.insert("iterators", "streamid", initialValues);

        // If it was successful, return the Uri for the new row; otherwise, throw an exception
        if (rowId == -1) {
            throw new SQLException("Failed to insert row into URI: " + uri);
        } else {
            Uri rowURI = ContentUris.withAppendedId(ProviderConsts.IteratorsTable.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(rowURI, null);
            return rowURI;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mDatabaseHelper.getDatabase();
        String finalWhere;

        int count;
        // Does the update based on the incoming URI pattern
        switch (sUriMatcher.match(uri)) {
            case ITEMS_URI:
                // If the incoming URI matches the general Items pattern, does the update based on the
                // incoming data.
                count = db.update("items", values, where, whereArgs);
                break;
            case ITEM_ID_URI:
                // If the incoming URI matches a single Item ID, does the update based on the incoming
                // WHERE columns and args, but modified to also match the Item ID
                String itemID = uri.getPathSegments().get(1);
                // itemID is digits only because of the "#" matcher pattern. The _id test is
                // literal, so whereArgs bind only to placeholders in the caller's where.
                finalWhere = "_id=" + itemID;

                // If there were additional selection criteria, append them to the final WHERE clause
                if (!TextUtils.isEmpty(where)) {
                    // The caller's clause is wrapped in parentheses so an OR inside it cannot
                    // widen the match beyond this _id. Example: items/7 with where "userread=0"
                    // gives "_id=7 AND (userread=0)".
                    finalWhere += " AND (" + where + ")";
                }
                count = db.update("items", values, finalWhere, whereArgs);
                break;
            case STREAMS_URI:
                count = db.update("streams", values, where, whereArgs);
                break;
            case STREAM_ID_URI:
                String streamID = uri.getPathSegments().get(1);
                finalWhere = "_id=" + streamID;
                // If there were additional selection criteria, append them to the final WHERE clause
                if (!TextUtils.isEmpty(where)) {
                    finalWhere += " AND (" + where + ")";
                }
                count = db.update("streams", values, finalWhere, whereArgs);
                break;
            case IMAGES_URI:
                count = db.update("images", values, where, whereArgs);
                break;
            case IMAGE_ID_URI:
                String imageID = uri.getPathSegments().get(1);
                finalWhere = "_id=" + imageID;
                // If there were additional selection criteria, append them to the final WHERE clause
                if (!TextUtils.isEmpty(where)) {
                    finalWhere += " AND (" + where + ")";
                }
                count = db.update("images", values, finalWhere, whereArgs);
                break;
            case ITERATORS_URI:
                count = db.update("iterators", values, where, whereArgs);
                break;
            case ITERATOR_ID_URI:
                String iteratorID = uri.getPathSegments().get(1);
                finalWhere = "_id=" + iteratorID;
                // If there were additional selection criteria, append them to the final WHERE clause
                if (!TextUtils.isEmpty(where)) {
                    finalWhere += " AND (" + where + ")";
                }
                count = db.update("iterators", values, finalWhere, whereArgs);
                break;

            default: // If the incoming pattern is invalid, throws an exception.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        /*
         * Gets a handle to the content resolver for your application, to notify
         * a change to
         * observers
         */
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mDatabaseHelper.getDatabase();
        String finalWhere;

        int count;
        switch (sUriMatcher.match(uri)) {
            case ITEMS_URI:
                // Deletes records that match the value of where and whereArgs
                count = db.delete("items", where, whereArgs);
                break;
            case ITEM_ID_URI: // If it's a single Item, constraints on _ID
                String itemID = uri.getPathSegments().get(1);
                // The same rule as in update applies: the id is numeric and the caller's where is
                // parenthesised and ANDed with it.
                finalWhere = "_id=" + itemID;
                // If there were additional selection criteria, append them to the final
                // selection clause
                if (!TextUtils.isEmpty(where)) {
                    finalWhere += " AND (" + where + ")";
                }
                count = db.delete("items", finalWhere, whereArgs);
                break;
            case STREAMS_URI:
                count = db.delete("streams", where, whereArgs);
                break;
            case STREAM_ID_URI:
                String streamID = uri.getPathSegments().get(1);
                finalWhere = "_id=" + streamID;
                // If there were additional selection criteria, append them to the final
                // WHERE clause
                if (!TextUtils.isEmpty(where)) {
                    finalWhere += " AND (" + where + ")";
                }
                count = db.delete("streams", finalWhere, whereArgs);
                break;
            case IMAGES_URI:
                count = db.delete("images", where, whereArgs);
                break;
            case IMAGE_ID_URI: // If it's a single Item, constraints on _ID
                String imageID = uri.getPathSegments().get(1);
                finalWhere = "_id=" + imageID;
                // If there were additional selection criteria, append them to the final
                // selection clause
                if (!TextUtils.isEmpty(where)) {
                    finalWhere += " AND (" + where + ")";
                }
                count = db.delete("images", finalWhere, whereArgs);
                break;
            case ITERATORS_URI:
                count = db.delete("iterators", where, whereArgs);
                break;
            case ITERATOR_ID_URI: // If it's a single Item, constraints on _ID
                String iteratorID = uri.getPathSegments().get(1);
                finalWhere = "_id=" + iteratorID;
                // If there were additional selection criteria, append them to the final
                // selection clause
                if (!TextUtils.isEmpty(where)) {
                    finalWhere += " AND (" + where + ")";
                }
                count = db.delete("iterators", finalWhere, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        /*
         * Gets a handle to the content resolver for your application, to notify
         * a change to
         * observers
         */
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Prunes stale data from the database, logging any database error
     */
    private void pruneDatabase() {
        try {
            mDatabaseHelper.prune();
        } catch (SQLException e) {
            Log.e(LOGTAG, "Database error encountered when pruning data", e);
        }
    }

    private static final UriMatcher sUriMatcher;

    /**
     * A block that instantiates and sets static objects
     */
    static {
        // URIs that match no pattern return NO_MATCH, and every switch in this class throws on
        // that. In the patterns, "#" matches a numeric path segment only.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // The authority here must equal the one in the URIs callers build, including the
        // CONTENT_URI values in ProviderConsts, or nothing matches.
        sUriMatcher.addURI("com.garnotra.provider", "items", ITEMS_URI);
        sUriMatcher.addURI("com.garnotra.provider", "items/#", ITEM_ID_URI);
        sUriMatcher.addURI("com.garnotra.provider", "streams", STREAMS_URI);
        sUriMatcher.addURI("com.garnotra.provider", "streams/#", STREAM_ID_URI);
        sUriMatcher.addURI("com.garnotra.provider", "images", IMAGES_URI);
        sUriMatcher.addURI("com.garnotra.provider", "images/#", IMAGE_ID_URI);
        sUriMatcher.addURI("com.garnotra.provider", "iterators", ITERATORS_URI);
        sUriMatcher.addURI("com.garnotra.provider", "iterators/#", ITERATOR_ID_URI);
    }
}
