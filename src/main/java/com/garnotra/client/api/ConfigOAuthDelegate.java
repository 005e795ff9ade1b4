/*
 * Supplies OAuth credentials to the HTTP layer by reading them from the shared Config on each
 * call. The application key and secret come from global entries, while the access token and token
 * secret come from plain entries. Signing is handed to an HMAC signature delegate that is built
 * around this same object.
 */
package com.garnotra.client.api;

import com.garnotra.client.config.Config;
import com.garnotra.client.http.oauth.OAuthDelegate;
import com.garnotra.client.http.oauth.OAuthHMACSigDelegate;
import com.garnotra.client.http.oauth.OAuthSigDelegate;

public class ConfigOAuthDelegate implements OAuthDelegate {

    private final OAuthSigDelegate mSigDelegate = new OAuthHMACSigDelegate(this);
    private final Config mConfig = Config.getShared();

    @Override
    public String getApplicationKey() {
        return mConfig.getGlobalString("appKey");
    }

    @Override
    public String getApplicationSecret() {
        return mConfig.getGlobalString("appSecret");
    }

    @Override
    public String getAccessToken() {
        return mConfig.getString("accessToken");
    }

    @Override
    public String getTokenSecret() {
        return mConfig.getString("tokenSecret");
    }

    @Override
    public OAuthSigDelegate getSigDelegate() {
        return mSigDelegate;
    }

}
