// One HTTP exchange as the replacement servers see it: where it went, its decoded parameters and
// body, and the reply being built.
package com.garnotra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;

import static java.nio.charset.StandardCharsets.UTF_8;

class Call {

    /** Thrown to answer at once with a status and a body. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String body) {
            super(body);
            this.status = status;
        }
    }

    final HttpExchange x;
    final String scheme, host, path, method, body;
    /** The query parameters, decoded, sorted by name. */
    final Map<String, String> p = new TreeMap<>();
    int status = 200;
    String type = "application/json; charset=utf-8";
    String out = "{}";
    byte[] data;

    Call(HttpExchange x) throws IOException {
        this.x = x;
        scheme = x instanceof HttpsExchange ? "https" : "http";
        String h = x.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
        path = x.getRequestURI().getRawPath();
        method = x.getRequestMethod();
        body = new String(x.getRequestBody().readAllBytes(), UTF_8);
        String q = x.getRequestURI().getRawQuery();
        if (q != null && !q.isEmpty()) {
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
        }
    }

    /** The parameter, or a 400 with the body err(name) when it is missing. */
    String need(String name, String err) {
        String v = p.get(name);
        if (v == null) {
            throw new Fail(400, err);
        }
        return v;
    }

    void send() throws IOException {
        byte[] b = data != null ? data : out.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    static String dec(String s) {
        return URLDecoder.decode(s, UTF_8);
    }
}
