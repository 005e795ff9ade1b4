// Replaces the app's own web API (https://{apiHostname}/v1/<path>.json): accounts, credentials,
// streams, item lists, bundles and feedbacks, for the users of the seed and those created since.
package com.garnotra.stubs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.garnotra.stubs.StubServer.arr;
import static com.garnotra.stubs.StubServer.each;
import static com.garnotra.stubs.StubServer.keys;
import static com.garnotra.stubs.StubServer.now;
import static com.garnotra.stubs.StubServer.obj;
import static java.nio.charset.StandardCharsets.UTF_8;

final class AppApi {

    /** The setcreds/addservice service names, then per service its profile name, location and title. */
    private static final List<String> SERVICES = Arrays.asList("twitter", "facebookoauth", "buzz", "googleReader");
    private static final String[] CREDS = {"twitteroauth", "facebookoauth", "buzz", "googlereader"};
    private static final String[] PLACES = {"twitter", "facebook", "googlebuzz", "googlereader"};
    private static final String[] TITLES = {"Twitter", "Facebook", "Google Buzz", "Google Reader"};
    /** Calls that work without a user token. */
    private static final List<String> OPEN = Arrays.asList("oauth/accessTokenSkip", "account/create",
            "account/forgotpassword", "general/feedback", "list/public_new", "items/next", "items/refresh");
    /** A list is kept this long (s) after its last load. */
    private static final long LIST_LIFE = 15 * 60;

    static void handle(StubServer s, Call c) throws Exception {
        JSONObject api = s.state.getJSONObject("api"), users = obj(api, "users");
        String m = c.path.replaceFirst("^/v1/(.+)\\.json$", "$1");
        JSONObject t = OAuth.check(c, api.getJSONObject("consumers"), obj(api, "tokens"), err(101, "Bad signature or token"));
        String email = t == null ? null : t.getString("user");
        JSONObject u = email == null ? null : users.getJSONObject(email);
        if (u == null && !OPEN.contains(m)) {
            throw fail(401, 101, "Please log in");
        }
        switch (m) {
        case "oauth/accessTokenSkip": {
            Map<String, String> up;
            try {
                up = Crypto.userpass(c.p.get("userpass"));
            } catch (Exception e) {
                up = Map.of();
            }
            email = up.get("user");
            u = email == null ? null : users.optJSONObject(email);
            String pw = up.get("password");
            if (u == null || pw == null || !pw.trim().equals(u.optString("password", null))) {
                throw fail(401, 103, "Wrong e-mail or password");
            }
            if (!u.has("token")) {
                u.put("token", s.token());
                obj(api, "tokens").put(u.getString("token"), new JSONObject().put("user", email).put("secret", s.token()));
            }
            c.out = new JSONObject().put("accessToken", u.getString("token"))
                    .put("tokenSecret", api.getJSONObject("tokens").getJSONObject(u.getString("token")).getString("secret")).toString();
            break;
        }
        case "account/create": {
            String e = need(c, "user");
            if (users.has(e)) {
                throw fail(409, 104, "There is already an account for " + e);
            }
            users.put(e, new JSONObject().put("password", Crypto.decrypt(need(c, "password")))
                    .put("nickname", c.p.get("fullname")).put("diMeterLevel", 0));
            break;
        }
        case "account/forgotpassword":
            arr(api, "resets").put(new JSONObject().put("email", need(c, "email")).put("time", now()));
            break;
        case "general/feedback":
            arr(api, "feedback").put(new JSONObject().put("text", c.p.get("text")).put("user", email).put("time", now()));
            break;
        case "account/extendedprofile": {
            JSONArray creds = new JSONArray();
            JSONObject mine = obj(u, "creds");
            for (String k : keys(mine)) {
                JSONObject v = mine.getJSONObject(k);
                creds.put(new JSONObject().put("serviceName", k).put("username", v.optString("username", null))
                        .put("publicString", v.getString("pub")).put("encryptedPrivateString", Crypto.encrypt(v.getString("priv")))
                        .put("autoPost", false));
            }
            c.out = new JSONObject().put("username", email).put("nickname", u.optString("nickname"))
                    .put("diMeterLevel", u.optInt("diMeterLevel")).put("streamsChecksum", checksum(u))
                    .put("userCredentials", creds).toString();
            break;
        }
        case "account/setcreds": {
            int i = service(c);
            Map<String, String> up = Crypto.userpass(need(c, "userpass"));
            JSONObject v = new JSONObject().put("pub", up.get("user")).put("priv", up.get("password"));
            if (i == 0 && (v = Twitter.connect(s, up.get("user"), up.get("password"))) == null) {
                throw fail(401, 122, "Twitter did not accept this screen name and password");
            }
            obj(u, "creds").put(CREDS[i], v);
            break;
        }
        case "account/removecreds": {
            // the service's stream goes with its credentials: the app re-reads streams/list after
            int i = service(c);
            obj(u, "creds").remove(CREDS[i]);
            JSONArray kept = new JSONArray();
            for (JSONObject st : each(arr(u, "streams"))) {
                if (!("http://" + PLACES[i]).equals(st.optString("location"))) {
                    kept.put(st);
                }
            }
            u.put("streams", kept);
            break;
        }
        case "streams/list": {
            JSONArray list = new JSONArray().put(new JSONObject().put("type", "all").put("id", "0").put("title", "All items"));
            for (JSONObject st : each(arr(u, "streams"))) {
                list.put(st);
            }
            c.out = new JSONObject().put("checksum", checksum(u)).put("streams", list).toString();
            break;
        }
        case "streams/edit": {
            JSONObject st = stream(u, need(c, "streamid"));
            if (c.p.containsKey("name")) {
                st.put("title", c.p.get("name"));
            }
            String f = c.p.get("folderId");
            if (f != null && !st.getString("type").equals("folder")) {
                if (!f.equals("0") && !stream(u, f).getString("type").equals("folder")) {
                    throw fail(400, 110, "Not a folder: " + f);
                }
                st.put("parentId", f);
            }
            break;
        }
        case "streams/delete": {
            String id = stream(u, need(c, "streamid")).getString("id");
            JSONArray kept = new JSONArray();
            for (JSONObject st : each(arr(u, "streams"))) {
                if (!id.equals(st.getString("id")) && !id.equals(st.optString("parentId"))) {
                    kept.put(st);
                }
            }
            u.put("streams", kept);
            break;
        }
        case "streams/addfolder":
            c.out = add(s, u, new JSONObject().put("type", "folder").put("title", need(c, "name"))).toString();
            break;
        case "streams/addfeed": {
            String url = need(c, "url");
            url = url.contains("://") ? url : "http://" + url;
            if (subscribed(u, url)) {
                throw fail(409, 112, "You already have this feed");
            }
            JSONObject f = Feeds.load(s, url);
            if (f == null) {
                throw fail(400, 113, "No RSS or Atom feed found at " + url);
            }
            c.out = add(s, u, new JSONObject().put("type", "feed").put("title", f.optString("title", url))
                    .put("description", f.optString("description", null)).put("icon", f.optString("icon", null))
                    .put("location", url).put("parentId", "0")).toString();
            break;
        }
        case "streams/addservice": {
            int i = service(c);
            if (subscribed(u, "http://" + PLACES[i])) {
                throw fail(409, 112, "You already have this stream");
            }
            c.out = add(s, u, new JSONObject().put("type", PLACES[i]).put("title", TITLES[i])
                    .put("location", "http://" + PLACES[i]).put("parentId", "0")).toString();
            break;
        }
        case "streams/import":
            if (!"opml".equals(c.p.get("format"))) {
                throw fail(400, 100, "Unknown import format");
            }
            importOutlines(s, u, Feeds.xml(new ByteArrayInputStream(c.body.getBytes(UTF_8))).getDocumentElement(), "0");
            break;
        case "items/newList":
        case "list/public_new": {
            if (m.startsWith("list")) {
                email = need(c, "public_user");
                if (!users.has(email) || !users.getJSONObject(email).optBoolean("public")) {
                    throw fail(404, 110, "No public items for " + email);
                }
            }
            JSONObject l = new JSONObject().put("user", email).put("stream", need(c, "streamid"))
                    .put("sort", c.p.get("sort")).put("since", c.p.get("since"))
                    .put("linksonly", c.p.get("linksonly")).put("size", size(c, 20));
            c.out = run(s, l, "L" + s.id());
            break;
        }
        case "items/next":
        case "items/refresh": {
            String id = need(c, "listid");
            JSONObject l = obj(api, "lists").optJSONObject(id);
            if (l == null || now() - l.getLong("time") > LIST_LIFE
                    || !(l.getString("user").equals(email) || users.getJSONObject(l.getString("user")).optBoolean("public"))) {
                throw fail(404, 109, "This list has expired");
            }
            c.out = m.endsWith("next") ? page(s, id, l, size(c, l.getInt("size"))) : run(s, l, id);
            break;
        }
        case "bundles/list": {
            JSONArray list = new JSONArray();
            for (JSONObject b : each(arr(api, "bundles"))) {
                b = new JSONObject(b.toString());
                for (JSONObject f : each(b.getJSONArray("feeds"))) {
                    f.put("userSubscribed", subscribed(u, f.getString("location")));
                }
                list.put(b);
            }
            c.out = new JSONObject().put("bundles", list).toString();
            break;
        }
        case "bundles/add": {
            JSONObject b = null;
            for (JSONObject x : each(arr(api, "bundles"))) {
                b = x.getString("id").equals(need(c, "bundleid")) ? x : b;
            }
            if (b == null) {
                throw fail(404, 110, "No such bundle");
            }
            for (JSONObject f : each(b.getJSONArray("feeds"))) {
                if (!subscribed(u, f.getString("location"))) {
                    add(s, u, new JSONObject(f.toString()).put("type", "feed")
                            .put("parentId", c.p.containsKey("folderid") ? c.p.get("folderid") : "0"));
                }
            }
            break;
        }
        case "aggregate/feedbacks": {
            JSONArray a = new JSONArray(c.body);
            Map<String, JSONObject> mine = items(s, u, "0");
            for (JSONObject f : each(a)) {
                JSONObject p = f == null ? null : f.optJSONObject("parameters");
                String id = p == null ? "" : p.optString("itemid");
                if (!mine.containsKey(id)) {
                    continue;
                }
                String name = f.optString("name");
                if (name.equals("didread")) {
                    obj(u, "read").put(id, true);
                } else if (name.equals("didunread")) {
                    obj(u, "read").remove(id);
                } else if (name.equals("diddelete")) {
                    obj(u, "deleted").put(id, true);
                } else if (name.equals("positive") || name.equals("negative")) {
                    obj(u, "interest").put(id, name);
                }
            }
            break;
        }
        default:
            throw fail(404, 100, "Unknown call " + c.path);
        }
    }

    /** Runs list l's query into a fresh snapshot stored as id, and returns its first page. */
    private static String run(StubServer s, JSONObject l, String id) throws Exception {
        JSONObject u = s.state.getJSONObject("api").getJSONObject("users").getJSONObject(l.getString("user"));
        List<JSONObject> sel = new ArrayList<>();
        for (JSONObject it : items(s, u, l.getString("stream")).values()) {
            JSONObject ct = it.getJSONArray("contents").getJSONObject(0);
            if (it.getLong("date") >= l.optLong("since") && !(l.optBoolean("linksonly") && ct.optString("type").equals("tweet")
                    && !ct.optString("text").matches("(?s).*https?://.*"))) {
                sel.add(it);
            }
        }
        // "relevance": unread before read, each newest first
        Comparator<JSONObject> byDate = Comparator.comparingLong(it -> -it.optLong("date"));
        sel.sort("time".equals(l.optString("sort")) ? byDate
                : Comparator.comparing((JSONObject it) -> it.optBoolean("userRead")).thenComparing(byDate));
        JSONArray ids = new JSONArray();
        for (JSONObject it : sel) {
            ids.put(it.getString("id"));
        }
        obj(s.state.getJSONObject("api"), "lists").put(id, l.put("ids", ids).put("pos", 0));
        return page(s, id, l, l.getInt("size"));
    }

    /** The next size items of list l that its user still has. */
    private static String page(StubServer s, String id, JSONObject l, int size) throws Exception {
        JSONObject u = s.state.getJSONObject("api").getJSONObject("users").getJSONObject(l.getString("user"));
        Map<String, JSONObject> all = items(s, u, "0");
        JSONArray ids = l.getJSONArray("ids"), out = new JSONArray();
        int pos = l.getInt("pos");
        while (pos < ids.length() && out.length() < size) {
            JSONObject it = all.get(ids.getString(pos++));
            if (it != null) {
                out.put(it);
            }
        }
        l.put("pos", pos).put("time", now());
        return new JSONObject().put("listId", id).put("hasNext", pos < ids.length() && out.length() > 0)
                .put("items", out).toString();
    }

    /** User u's items of stream id (0: all, a folder: its streams), by item id; deleted ones left out. */
    static Map<String, JSONObject> items(StubServer s, JSONObject u, String id) throws Exception {
        Map<String, JSONObject> m = new LinkedHashMap<>();
        boolean found = id.equals("0");
        for (JSONObject st : each(arr(u, "streams"))) {
            boolean self = id.equals(st.getString("id"));
            found |= self;
            if (!(self || id.equals("0") || id.equals(st.optString("parentId")))) {
                continue;
            }
            for (JSONObject it : source(s, u, st.optString("location"))) {
                String iid = s.idOf(it, "id");
                if (!obj(u, "deleted").has(iid)) {
                    m.put(iid, new JSONObject(it.toString()).put("streamId", st.getString("id"))
                            .put("userRead", obj(u, "read").has(iid)).put("actions", new JSONArray()));
                }
            }
        }
        if (!found) {
            throw fail(404, 110, "No such stream: " + id);
        }
        return m;
    }

    /** The items at a stream location: a connected service's posts, or a feed's items. */
    private static List<JSONObject> source(StubServer s, JSONObject u, String location) throws Exception {
        JSONObject creds = obj(u, "creds");
        switch (location) {
        case "":
            return new ArrayList<>();
        case "http://twitter":
            return Twitter.items(s, creds.optJSONObject("twitteroauth"));
        case "http://facebook":
            return Facebook.items(s, creds.optJSONObject("facebookoauth"));
        case "http://googlebuzz":
            return Google.buzzItems(s, creds.optJSONObject("buzz"));
        case "http://googlereader":
            return Google.readerItems(s, creds.optJSONObject("googlereader"));
        default:
            JSONObject f = Feeds.load(s, location);
            return f == null ? new ArrayList<>() : each(f.getJSONArray("items"));
        }
    }

    /** OPML outlines: one with xmlUrl is a feed, one holding outlines a folder. */
    private static void importOutlines(StubServer s, JSONObject u, Element e, String parent) throws Exception {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element o = (Element) n;
            String url = o.getAttribute("xmlUrl"), title = o.getAttribute(o.hasAttribute("title") ? "title" : "text");
            if (!o.getTagName().equals("outline")) {
                importOutlines(s, u, o, parent);
            } else if (!url.isEmpty()) {
                if (!subscribed(u, url)) {
                    add(s, u, new JSONObject().put("type", "feed").put("title", title).put("location", url).put("parentId", parent));
                }
            } else if (o.getElementsByTagName("outline").getLength() > 0) {
                JSONObject folder = null;
                for (JSONObject st : each(arr(u, "streams"))) {
                    folder = st.getString("type").equals("folder") && st.optString("title").equals(title) ? st : folder;
                }
                importOutlines(s, u, o, (folder != null ? folder : add(s, u, new JSONObject().put("type", "folder")
                        .put("title", title))).getString("id"));
            }
        }
    }

    private static JSONObject add(StubServer s, JSONObject u, JSONObject stream) throws Exception {
        arr(u, "streams").put(stream.put("id", s.id()));
        return stream;
    }

    private static JSONObject stream(JSONObject u, String id) throws Exception {
        for (JSONObject st : each(arr(u, "streams"))) {
            if (st.getString("id").equals(id)) {
                return st;
            }
        }
        throw fail(404, 110, "No such stream: " + id);
    }

    private static boolean subscribed(JSONObject u, String location) throws Exception {
        for (JSONObject st : each(arr(u, "streams"))) {
            if (location.equals(st.optString("location"))) {
                return true;
            }
        }
        return false;
    }

    private static String checksum(JSONObject u) throws Exception {
        return "s-" + Integer.toHexString(arr(u, "streams").toString().hashCode());
    }

    private static int service(Call c) {
        int i = SERVICES.indexOf(c.p.get("service"));
        if (i < 0) {
            throw fail(400, 121, "Unknown service: " + c.p.get("service"));
        }
        return i;
    }

    private static int size(Call c, int size) {
        int n = c.p.containsKey("pagesize") ? Integer.parseInt(c.p.get("pagesize")) : 0;
        return n > 0 ? n : size;
    }

    private static String need(Call c, String name) {
        return c.need(name, err(100, "Missing parameter " + name));
    }

    private static Call.Fail fail(int status, int code, String desc) {
        return new Call.Fail(status, err(code, desc));
    }

    private static String err(int code, String desc) {
        return "{\"code\":" + code + ",\"desc\":" + org.json.JSONObject.quote(desc) + "}";
    }
}
