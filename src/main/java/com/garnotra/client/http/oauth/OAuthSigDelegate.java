package com.garnotra.client.http.oauth;

/**
 * method is the verb name, url the normalized URL, and params the sorted encoded query. getName is
 * sent as oauth_signature_method.
 */
public interface OAuthSigDelegate {
    /**
     * Obtain the signature given the specified params.
     * @param method The HTTP method.
     * @param url The URL.
     * @param params The params.
     * @return The signature.
     */
    String getSignature(final String method,
                        final String url,
                        final String params);

    /**
     * The name of the signature method implemented by this object.
     * @return Returns the name.
     */
    String getName();
}
