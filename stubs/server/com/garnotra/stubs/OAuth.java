// Replaces the OAuth 1.0 HMAC-SHA1 check that the app's API, Twitter and Google make on each call.
package com.garnotra.stubs;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

final class OAuth {

    /**
     * Checks the call's signature with the secret of its consumer key in consumers and of its
     * oauth_token in tokens ({token: {"secret": …}}). Returns the token's record, or null when the
     * call has no token; a bad signature or an unknown consumer or token answers 401 with err.
     */
    static JSONObject check(Call c, JSONObject consumers, JSONObject tokens, String err) throws Exception {
        String secret = consumers.optString(String.valueOf(c.p.get("oauth_consumer_key")), null);
        String token = c.p.get("oauth_token");
        JSONObject t = token == null ? null : tokens.optJSONObject(token);
        if (secret == null || (token != null && t == null)
                || !sign(c, secret, t == null ? "" : t.getString("secret")).equals(c.p.get("oauth_signature"))) {
            throw new Call.Fail(401, err);
        }
        return t;
    }

    static String sign(Call c, String consumerSecret, String tokenSecret) throws Exception {
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> e : c.p.entrySet()) {
            if (!e.getKey().equals("oauth_signature")) {
                params.append(params.length() > 0 ? "&" : "").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
            }
        }
        String base = c.method + "&" + enc(c.scheme + "://" + c.host + c.path) + "&" + enc(params.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(UTF_8)));
    }

    /** URL-encodes as the app does: spaces as %20, '*' kept, '~' encoded. */
    static String enc(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20");
    }
}
