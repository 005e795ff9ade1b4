/*
 * Wraps an Apache HttpClient response, keeping its status code and the entity's charset, and hands
 * out the body on demand as a string, a byte array or a stream. Each of the three accessors fills
 * its own cache on first success, so each form is read from the entity independently of the
 * others. A read that fails is logged and returns null instead of throwing.
 */
package com.garnotra.client.http;

import com.garnotra.log.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class Response {

    private static final String LOGTAG = Response.class.getSimpleName();

    public static final int STATUS_CODE_OK = 200;
    public static final int STATUS_CODE_BAD_REQUEST = 400;
    public static final int STATUS_CODE_UNAUTHORIZED = 401;
    public static final int STATUS_CODE_FORBIDDEN = 403;
    public static final int STATUS_CODE_NOT_FOUND = 404;
    public static final int STATUS_CODE_METHOD_NOT_ALLOWED = 405;
    public static final int STATUS_CODE_EXPECTATION_FAILED = 417;
    public static final int STATUS_CODE_INTERNAL_SERVER_ERROR = 500;
    public static final int STATUS_CODE_BAD_GATEWAY = 502;
    public static final int STATUS_CODE_SERVICE_UNAVAILABLE = 503;

    private HttpEntity mEntity;
    private String mEncoding;
    private int mStatusCode;

    /**
     * Null means either not yet read or the last attempt failed; the accessors retry whenever
     * their cache is still null.
     */
    private String mResponseAsString = null;
    private byte[] mResponseAsByteArray = null;
    private InputStream mResponseAsStream = null;

    public Response(HttpResponse httpResponse) {
        mStatusCode = httpResponse.getStatusLine().getStatusCode();

        mEntity = httpResponse.getEntity();
        if (mEntity != null) {
            // Takes the charset from the entity's Content-Type, giving null when none is declared.
            mEncoding = EntityUtils.getContentCharSet(mEntity);
        }
        // Null here both when there is no entity and when no charset was declared, so text is
        // decoded as UTF-8 unless the server names another charset.
        if (mEncoding == null) {
            mEncoding = "UTF-8";
        }
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String asString() {
        // A response without an entity yields null from every accessor.
        if (mEntity == null) {
            return null;
        }
        if (mResponseAsString == null) {
            try {
                mResponseAsString = EntityUtils.toString(mEntity, mEncoding);
            } catch (IOException e) {
                Log.e(LOGTAG, "Exception while reading the response: " + e.getLocalizedMessage());
            }
        }

        return mResponseAsString;
    }

    public InputStream asStream() {
        if (mEntity == null) {
            return null;
        }
        if (mResponseAsStream == null) {
            try {
                mResponseAsStream = mEntity.getContent();
            } catch (IOException e) {
                Log.e(LOGTAG, "Exception while reading the response: " + e.getLocalizedMessage());
            }
        }

        return mResponseAsStream;
    }

    public byte[] asByteArray() {
        if (mEntity == null) {
            return null;
        }
        if (mResponseAsByteArray == null) {
            try {
                mResponseAsByteArray = EntityUtils.toByteArray(mEntity);
            } catch (IOException e) {
                Log.e(LOGTAG, "Exception while reading the response: " + e.getLocalizedMessage());
            }
        }

        return mResponseAsByteArray;
    }

}
