package com.garnotra.client.http.oauth;

/**
 * Supplies credentials to OAuthRequest and the signature delegates. A null access token leaves
 * oauth_token out, and a null token secret is treated as empty.
 */
public interface OAuthDelegate {

    /**
     * Obtain the application key.
     *
     * @return The application key.
     */
    String getApplicationKey();

    /**
     * Obtain the application secret.
     *
     * @return The secret.
     */
    String getApplicationSecret();

    /**
     * Obtain the authentication token.
     *
     * @return The authentication token.
     */
    String getAccessToken();

    /**
     * Obtain the authentication token secret.
     *
     * @return The token secret.
     */
    String getTokenSecret();

    /**
     * Obtain the signature delegate for this provider.
     * @return The OAuth signature delegate.
     */
    OAuthSigDelegate getSigDelegate();
}
