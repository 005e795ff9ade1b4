/*
 * Extends Request so that every query it builds carries OAuth parameters and a signature. The
 * constructor adds the consumer key, the signature method name, a timestamp, a nonce and, when
 * present, the access token. getQuery then signs the method, the normalized URL and the sorted
 * parameter string through the delegate's signature object, and appends oauth_signature. The
 * signature is computed on each getQuery call, so parameters added after construction are signed
 * too, while the timestamp and nonce stay those set at construction.
 */
package com.garnotra.client.http.oauth;

import com.garnotra.client.http.Request;
import com.garnotra.util.StringUtils;

import java.net.URI;
import java.net.URISyntaxException;

public class OAuthRequest extends Request {

    private static final String HTTP_METHOD_GET = "GET";
    private static final String HTTP_METHOD_POST = "POST";
    private static final String HTTP_METHOD_PUT = "PUT";
    private static final String HTTP_METHOD_DELETE = "DELETE";

    private static final String PARAM_SIGNATURE = "oauth_signature";
    private static final String PARAM_TIMESTAMP = "oauth_timestamp";
    private static final String PARAM_NONCE = "oauth_nonce";
    private static final String PARAM_CONSUMER_KEY = "oauth_consumer_key";
    private static final String PARAM_SIGNATURE_METHOD = "oauth_signature_method";
    private static final String PARAM_TOKEN = "oauth_token";


    /**
     * Fixed once when the class loads and mixed into every nonce.
     */
    private static final long sNonceSeed = System.currentTimeMillis();

    private final OAuthDelegate mOAuthDelegate;

    public OAuthRequest(final OAuthDelegate oAuthDelegate, final String url) {
        this(oAuthDelegate, url, Request.Method.GET);
    }

    public OAuthRequest(final OAuthDelegate oAuthDelegate, final String url, final Method method) {
        super(url, method);

        this.mOAuthDelegate = oAuthDelegate;

        // Load the OAuth parameters.
        addParam(PARAM_CONSUMER_KEY, mOAuthDelegate.getApplicationKey());
        addParam(PARAM_SIGNATURE_METHOD, mOAuthDelegate.getSigDelegate().getName());
        // Seconds since the epoch, stored as a Long and rendered by toString in the query.
        addParam(PARAM_TIMESTAMP, System.currentTimeMillis() / 1000);
        addParam(PARAM_NONCE, generateNonce());

        // A null token leaves oauth_token out of the parameters and thus out of the signed text.
        final String token = mOAuthDelegate.getAccessToken();
        if (token != null) {
            addParam(PARAM_TOKEN, token);
        }
    }

    @Override
    public String getQuery() {
        final String method;
        final String normalizedUrl = generateNormalizedUrl(getUrl());

        // Get the query parameters in normalized form.
        final String params = super.getQuery();

        switch (getMethod()) {
            case GET:
                method = HTTP_METHOD_GET;
                break;
            case POST:
                method = HTTP_METHOD_POST;
                break;
            case PUT:
                method = HTTP_METHOD_PUT;
                break;
            case DELETE:
                method = HTTP_METHOD_DELETE;
                break;
            default:
                throw new IllegalArgumentException("Unknown HTTP method: " + getMethod());
        }

        // Get the signature for the request.
        final String signature = mOAuthDelegate.getSigDelegate().getSignature(method, normalizedUrl, params);

        // Now generate the final query string.
        final String sigParam = PARAM_SIGNATURE + '=' + StringUtils.urlEncode(signature);
        // The signature is not in the parameter map, so it comes after the sorted parameters
        // rather than in key order.
        return params.length() > 0 ? params + "&" + sigParam : sigParam;
    }

    private static String generateNonce() {
        return Long.toString(System.nanoTime() ^ sNonceSeed);
    }

    private static String generateNormalizedUrl(final String url) {
        final URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URL: " + url, e);
        }
        final String scheme = uri.getScheme().toLowerCase();
        String authority = uri.getAuthority().toLowerCase();
        final boolean dropPort = (scheme.equals("http") && uri.getPort() == 80) ||
                (scheme.equals("https") && uri.getPort() == 443);
        if (dropPort) {
            // find the last : in the authority
            final int index = authority.lastIndexOf(":");
            if (index >= 0) {
                authority = authority.substring(0, index);
            }
        }
        String path = uri.getRawPath();
        if (path == null || path.length() <= 0) {
            path = "/";
        }
        // we know that there is no query and no fragment here.
        return scheme + "://" + authority + path;
    }
}
