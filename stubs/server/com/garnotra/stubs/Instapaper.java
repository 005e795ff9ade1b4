// Replaces the Instapaper Simple API (https://www.instapaper.com/api/authenticate and /api/add).
package com.garnotra.stubs;

import org.json.JSONObject;

final class Instapaper {

    static void handle(StubServer s, Call c) throws Exception {
        JSONObject ip = s.state.getJSONObject("instapaper");
        String pw = StubServer.obj(ip, "accounts").optString(String.valueOf(c.p.get("username")), null);
        String url = c.p.get("url");
        boolean add = c.path.equals("/api/add");
        c.status = !add && !c.path.equals("/api/authenticate") ? 404
                : pw == null || !pw.equals(c.p.containsKey("password") ? c.p.get("password") : "") ? 403
                : !add ? 200 : url == null ? 400 : 201;
        if (c.status == 201) {
            StubServer.arr(ip, "bookmarks").put(new JSONObject().put("user", c.p.get("username")).put("url", url)
                    .put("title", c.p.get("title")).put("selection", c.p.get("selection")).put("time", StubServer.now()));
            c.x.getResponseHeaders().set("Content-Location", url);
            // Echoes the title parameter, or "null" without one; Instapaper instead looks the page
            // title up when none is given.
            c.x.getResponseHeaders().set("X-Instapaper-Title", String.valueOf(c.p.get("title")));
        }
        c.type = "text/plain; charset=utf-8";
        c.out = String.valueOf(c.status);
    }
}
