package com.garnotra.client.http;

import com.garnotra.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable description of one HTTP call. The params and headers maps are the live internal maps, so
 * any change made through a getter shows up in later calls to getQuery.
 */
public class Request {

    public enum Method {
        GET, POST, PUT, DELETE
    }

    /**
     * The default value for the {@link Request#mTimeout} field.
     */
    public static final int DEFAULT_TIMEOUT = -1;

    private final String mUrl;
    private final Map<String, Object> mParams;
    private final Map<String, Object> mHeaders;
    private String mBody;
    private int mTimeout;
    private Method mMethod;

    public Request(final String url) {
        this(url, Method.GET);
    }

    public Request(final String url, final Method method) {
        // Only the URL is checked here. The method may be null, and OAuthRequest.getQuery then
        // fails on it.
        if (url == null) {
            throw new IllegalArgumentException("URL cannot be null.");
        }
        this.mMethod = method;
        mUrl = url;
        mTimeout = DEFAULT_TIMEOUT;

        mParams = new HashMap<String, Object>();
        mHeaders = new HashMap<String, Object>();
    }

    /**
     * Return the URL of the request.
     *
     * @return The URL.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Set the method used for the request.
     *
     * @param method The method.
     */
    public void setMethod(final Method method) {
        mMethod = method;
    }

    public Method getMethod() {
        return mMethod;
    }

    /**
     * Set the body of the request.
     *
     * @param body The body.
     */
    public void setBody(final String body) {
        this.mBody = body;
    }


    /**
     * Get the body of the request.
     *
     * @return The body, or null if no body exists.
     */
    public String getBody() {
        return mBody;
    }

    /**
     * Obtains the request parameters into a normalized string, sorted by key.
     * <p/>
     * Example:
     * <pre>
     * getQuery() -> "car=mumble&foo=bar"
     * </pre>
     *
     * @return The normalized form of the parameters.
     */
    public String getQuery() {
        // Keys are sorted so the same params always give the same string. OAuthRequest signs this
        // exact string.
        List<String> keys = new ArrayList<String>(mParams.keySet());
        Collections.sort(keys);

        final StringBuilder query = new StringBuilder();
        for (String key : keys) {
            if (query.length() > 0) {
                query.append("&");
            }
            String k = StringUtils.urlEncode(key);
            // A null value is encoded as an empty value, giving "key=" rather than dropping the
            // key.
            String v = StringUtils.urlEncode(mParams.get(key) != null ? mParams.get(key).toString() : "");
            query.append(k).append("=").append(v);
        }
        return query.toString();
    }

    /**
     * getQuery is overridden by OAuthRequest, so for those requests this URL also carries
     * oauth_signature. mUrl is expected to have no query of its own.
     */
    public String getUrlWithParams() {
        String query = getQuery();
        // With no params the URL comes back unchanged, with no trailing "?".
        return query.length() > 0 ? mUrl + "?" + query : mUrl;
    }

    /**
     * Get the request timeout.  Defaults to {@link Request#DEFAULT_TIMEOUT}.
     *
     * @return The timeout value in MS.
     */
    public int getTimeout() {
        return mTimeout;
    }

    /**
     * Set the request timeout in millis. Defaults to {@link Request#DEFAULT_TIMEOUT}.
     *
     * @param timeout The timeout value, in millis.
     */
    public void setTimeout(final int timeout) {
        this.mTimeout = timeout;
    }

    /**
     * Add a parameter to this request for the request query portion (only).
     *
     * @param key   The key.
     * @param value The value.
     */
    public void addParam(final String key, final Object value) {
        // A key holds one value. Adding the same key again replaces the earlier value.
        mParams.put(key, value);
    }

    /**
     * Remove a parameter from the request.
     *
     * @param key The key.
     */
    public void removeParam(final String key) {
        mParams.remove(key);
    }

    /**
     * Get a parameter from the request.
     *
     * @param key The key.
     * @return Returns the parameter, or null if not found.
     */
    public Object getParam(final String key) {
        return mParams.get(key);
    }

    /**
     * Get all the params.
     *
     * @return The parameters as a map.
     */
    public Map<String, Object> getParams() {
        // Returns the live map, not a copy.
        return mParams;
    }

    /**
     * Add a header to this request.
     *
     * @param key   The key.
     * @param value The value.
     */
    public void addHeader(final String key, final Object value) {
        mHeaders.put(key, value);
    }

    /**
     * Remove a header from the request.
     *
     * @param key The key.
     */
    public void removeHeader(final String key) {
        mHeaders.remove(key);
    }

    /**
     * Get a header from the request.
     *
     * @param key The key.
     * @return Returns the header value or null if not found.
     */
    public Object getHeader(final String key) {
        return mHeaders.get(key);
    }

    /**
     * Get all the headers.
     *
     * @return The headers as a map.
     */
    public Map<String, Object> getHeaders() {
        return mHeaders;
    }
}
