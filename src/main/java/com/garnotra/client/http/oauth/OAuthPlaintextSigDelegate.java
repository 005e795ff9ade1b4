/*
 * Produces an OAuth PLAINTEXT signature from the provider's secrets alone.
 */
package com.garnotra.client.http.oauth;

import com.garnotra.util.StringUtils;

public class OAuthPlaintextSigDelegate implements OAuthSigDelegate {

    /**
     * The name of the algorithm.
     */
    public static final String METHOD_NAME = "PLAINTEXT";

    private final OAuthDelegate mProvider;

    public OAuthPlaintextSigDelegate(final OAuthDelegate provider) {
        this.mProvider = provider;
    }

    @Override
    public String getSignature(String method, String url, String params) {
        final String consumerSecret = mProvider.getApplicationSecret();
        String tokenSecret = mProvider.getTokenSecret();
        if (tokenSecret == null) {
            tokenSecret = "";
        }
        // The method, URL and params are ignored. The signature is the encoded consumer secret and
        // token secret joined by '&', with an empty token secret when none is set, e.g. abc&.
        return StringUtils.urlEncode(consumerSecret) + "&" + StringUtils.urlEncode(tokenSecret);
    }

    @Override
    public String getName() {
        return METHOD_NAME;
    }
}
