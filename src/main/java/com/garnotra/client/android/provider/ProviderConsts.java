package com.garnotra.client.android.provider;

import android.net.Uri;

/**
 * Content URIs of the tables served by {@link GarnotraProvider}.
 */
public final class ProviderConsts {

    public static final class ItemsTable {
        /**
         * Parsed once, when this nested class is first used.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.garnotra.provider/items");
    }

    public static final class StreamsTable {
        public static final Uri CONTENT_URI = Uri.parse("content://com.garnotra.provider/streams");
    }

    public static final class ImagesTable {
        public static final Uri CONTENT_URI = Uri.parse("content://com.garnotra.provider/images");
    }

    public static final class IteratorsTable {
        public static final Uri CONTENT_URI = Uri.parse("content://com.garnotra.provider/iterators");
    }
}
