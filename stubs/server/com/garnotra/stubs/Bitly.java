// Replaces the bit.ly v3 API call the app makes (http://api.bit.ly/v3/shorten).
package com.garnotra.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

final class Bitly {

    static void handle(StubServer s, Call c) throws Exception {
        JSONObject b = s.state.getJSONObject("bitly"), links = StubServer.obj(b, "links");
        String url = c.p.get("longUrl");
        String err = !c.path.equals("/v3/shorten") ? "INVALID_METHOD"
                : !b.getString("login").equals(c.p.get("login")) || !b.getString("apiKey").equals(c.p.get("apiKey")) ? "INVALID_LOGIN"
                : url == null ? "MISSING_ARG_LONGURL" : !url.matches("https?://[^\\s]+") ? "INVALID_URI" : null;
        if (err != null) {
            c.out = new JSONObject().put("status_code", 500).put("status_txt", err).put("data", new JSONArray()).toString();
            return;
        }
        String hash = null;
        for (String h : StubServer.keys(links)) {
            hash = links.getString(h).equals(url) ? h : hash;
        }
        boolean isNew = hash == null;
        if (isNew) {
            links.put(hash = Long.toString(Long.parseLong(s.id()), 36), url);
        }
        // Always answers in JSON whatever format is asked for, whereas bit.ly v3 also offers xml
        // and txt.
        c.out = new JSONObject().put("status_code", 200).put("status_txt", "OK").put("data", new JSONObject()
                .put("url", "http://bit.ly/" + hash).put("hash", hash).put("global_hash", hash)
                .put("long_url", url).put("new_hash", isNew ? 1 : 0)).toString();
    }
}
