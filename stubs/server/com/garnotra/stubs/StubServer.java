// Replaces, on this machine, every server the app talks to: its own web API, Twitter, Facebook,
// Google (Buzz, Reader), Instapaper, bit.ly and the .example sites that serve feeds and images.
// HTTPS on port 443 and HTTP on port 80, dispatched by Host header; all state is in memory,
// loaded from seed.json at start.
package com.garnotra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer implements HttpHandler {

    /** The whole state: the seed as loaded, then changed by the calls. Lock on the server to read it. */
    public final JSONObject state;
    private final File mDir;
    private final String mApiHost;
    private final List<HttpServer> mServers = new ArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();

    /** Loads dir/seed.json; feeds and images are served from dir/feeds and dir/images. */
    public StubServer(File dir) throws Exception {
        mDir = dir;
        state = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), UTF_8));
        mApiHost = state.getJSONObject("api").getString("host");
    }

    /** Runs the servers; args[0] is the stubs directory (default "stubs"). */
    public static void main(String[] args) throws Exception {
        new StubServer(new File(args.length > 0 ? args[0] : "stubs")).start();
    }

    /** Listens on 443 (with the key pair of target/stubs.jks) and 80 of the loopback address. */
    public void start() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        char[] pass = "stubs-pass".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.jks"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServers.add(https);
        mServers.add(HttpServer.create(new InetSocketAddress(lo, 80), 0));
        for (HttpServer s : mServers) {
            s.createContext("/", this);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
    }

    public void stop() {
        for (HttpServer s : mServers) {
            s.stop(0);
        }
        mServers.clear();
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        Call c = new Call(x);
        try {
            if (c.host.endsWith(".example") && !c.host.equals(mApiHost)) {
                serveFile(c);
            } else {
                // The sides run one at a time; file serving stays outside so feeds can be read
                // from this server while a call waits for them.
                synchronized (this) {
                    route(c);
                }
            }
        } catch (Call.Fail f) {
            c.status = f.status;
            c.out = f.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            c.status = 500;
            c.out = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        c.send();
    }

    private void route(Call c) throws Exception {
        switch (c.host) {
        case "api.twitter.com":
            Twitter.handle(this, c);
            break;
        case "graph.facebook.com":
        case "api.facebook.com":
            Facebook.handle(this, c);
            break;
        case "www.google.com":
        case "www.googleapis.com":
            Google.handle(this, c);
            break;
        case "www.instapaper.com":
            Instapaper.handle(this, c);
            break;
        case "api.bit.ly":
            Bitly.handle(this, c);
            break;
        default:
            if (!c.host.equals(mApiHost)) {
                throw new Call.Fail(404, "{}");
            }
            AppApi.handle(this, c);
        }
    }

    /** Serves img.example from images/ and any other .example host H from feeds/H/. */
    private void serveFile(Call c) throws IOException {
        File f = new File(mDir, c.host.equals("img.example") ? "images" + c.path : "feeds/" + c.host + c.path);
        if (!f.isFile()) {
            throw new Call.Fail(404, "Not found");
        }
        c.type = f.getName().endsWith(".png") ? "image/png" : "text/xml; charset=utf-8";
        c.data = Files.readAllBytes(f.toPath());
    }

    /** A new id, unique across the state, as a decimal string. */
    String id() throws JSONException {
        long id = state.getLong("nextId");
        state.put("nextId", id + 1);
        return String.valueOf(id);
    }

    /** o's value for key, given a new id first if it has none. */
    String idOf(JSONObject o, String key) throws JSONException {
        if (!o.has(key)) {
            o.put(key, id());
        }
        return o.getString(key);
    }

    /** A new random token made of hex digits. */
    String token() {
        return new java.math.BigInteger(96, mRandom).toString(16);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The object under key in o, created empty if missing. */
    static JSONObject obj(JSONObject o, String key) throws JSONException {
        JSONObject v = o.optJSONObject(key);
        if (v == null) {
            o.put(key, v = new JSONObject());
        }
        return v;
    }

    /** The array under key in o, created empty if missing. */
    static JSONArray arr(JSONObject o, String key) throws JSONException {
        JSONArray v = o.optJSONArray(key);
        if (v == null) {
            o.put(key, v = new JSONArray());
        }
        return v;
    }

    static List<JSONObject> each(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.optJSONObject(i));
        }
        return l;
    }

    static Iterable<String> keys(JSONObject o) {
        List<String> l = new ArrayList<>();
        o.keys().forEachRemaining(l::add);
        return l;
    }

    static int indexOf(JSONArray a, String v) {
        for (int i = 0; i < a.length(); i++) {
            if (v.equals(a.optString(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Puts v into a (on) or takes it out; false when a already was that way. */
    static boolean toggle(JSONArray a, String v, boolean on) {
        int i = indexOf(a, v);
        if ((i >= 0) == on) {
            return false;
        }
        if (on) {
            a.put(v);
        } else {
            a.remove(i);
        }
        return true;
    }

    /** An item of the app's item lists with one content. */
    static JSONObject item(String id, String source, String icon, long date, JSONObject content) throws JSONException {
        return new JSONObject().put("id", id).put("sourceName", source).put("sourceIconURL", icon)
                .put("date", date).put("contents", new JSONArray().put(content));
    }
}
