/*
 * Computes an OAuth HMAC-SHA1 signature. The key joins the provider's URL-encoded consumer secret
 * and token secret with '&'. The signed text joins the method, the URL and the parameter string
 * with '&'. The MAC result is returned Base64-encoded.
 */
package com.garnotra.client.http.oauth;

import com.garnotra.log.Log;
import com.garnotra.util.Base64;
import com.garnotra.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class OAuthHMACSigDelegate implements OAuthSigDelegate {

    /**
     * The log tag for this class.
     */
    private static final String LOGTAG = OAuthHMACSigDelegate.class.getSimpleName();

    /**
     * The name of the algorithm.
     */
    public static final String METHOD_NAME = "HMAC-SHA1";


    /**
     * The HMAC-SHA1 string.
     */
    private static final String HMACSHA1 = "HmacSHA1";

    private final OAuthDelegate mProvider;

    public OAuthHMACSigDelegate(final OAuthDelegate provider) {
        this.mProvider = provider;
    }

    @Override
    public String getSignature(String method, String url, String params) {
        String consumerSecret = mProvider.getApplicationSecret();
        String tokenSecret = mProvider.getTokenSecret();
        // With no token the key still ends in '&', e.g. consumer secret abc gives key abc&.
        if (tokenSecret == null) {
            tokenSecret = "";
        }
        final String key = StringUtils.urlEncode(consumerSecret) + "&" + StringUtils.urlEncode(tokenSecret);

        // The params string arrives already encoded and joined with '&' and '=', and is encoded
        // once more so those separators can't clash with the '&' between the three parts.
        final String text = method + "&" + StringUtils.urlEncode(url) + "&" +
                StringUtils.urlEncode(params);

        byte[] keyBytes, textBytes;
        try {
            keyBytes = key.getBytes("UTF-8");
            textBytes = text.getBytes("UTF-8");
            SecretKey sk = new SecretKeySpec(keyBytes, HMACSHA1);
            Mac mac = Mac.getInstance(HMACSHA1);
            mac.init(sk);

            return Base64.encodeBytes(mac.doFinal(textBytes)).trim();
        } catch (UnsupportedEncodingException e) {
            Log.e(LOGTAG, "Signature creation failed: ", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOGTAG, "Signature creation failed: ", e);
        } catch (InvalidKeyException e) {
            Log.e(LOGTAG, "Signature creation failed: ", e);
        }
        return "";
    }

    @Override
    public String getName() {
        return METHOD_NAME;
    }
}
