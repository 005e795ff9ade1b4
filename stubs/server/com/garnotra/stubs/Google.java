// Replaces Google for the app: the OAuth 1.0 token endpoints and authorize page (www.google.com),
// the Buzz API (www.googleapis.com/buzz/v1) and the Reader subscription list.
package com.garnotra.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.garnotra.stubs.StubServer.arr;
import static com.garnotra.stubs.StubServer.each;
import static com.garnotra.stubs.StubServer.now;
import static com.garnotra.stubs.StubServer.obj;
import static com.garnotra.stubs.StubServer.toggle;

final class Google {

    private static final Pattern ACTIVITY = Pattern.compile("/buzz/v1/activities/@me/(@self|@liked)(?:/([\\w.-]+))?(/@liked|/@comments)?");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(java.time.ZoneOffset.UTC);

    static void handle(StubServer s, Call c) throws Exception {
        JSONObject g = s.state.getJSONObject("google"), consumers = g.getJSONObject("consumers");
        JSONObject requests = obj(g, "requests"), accounts = g.getJSONObject("accounts");
        String p = c.path, denied = "oauth_problem=signature_invalid";
        if (p.equals("/accounts/OAuthGetRequestToken")) {
            OAuth.check(c, consumers, requests, denied);
            String token = s.token();
            requests.put(token, new JSONObject().put("secret", s.token()).put("scope", c.p.get("scope"))
                    .put("callback", c.p.get("oauth_callback")));
            form(c, token, requests, "&oauth_callback_confirmed=true");
            return;
        }
        // There is no consent page: the request token is granted at once and the browser
        // redirected, where Google asks the user first.
        if (p.endsWith("/OAuthAuthorizeToken")) {
            // the browser's signed-in Google account allows the app in
            JSONObject r = requests.optJSONObject(String.valueOf(c.p.get("oauth_token")));
            if (r == null) {
                throw new Call.Fail(400, "The token is invalid.");
            }
            r.put("account", g.getString("session")).put("verifier", s.token());
            c.x.getResponseHeaders().set("Location", r.getString("callback") + "?oauth_token="
                    + OAuth.enc(c.p.get("oauth_token")) + "&oauth_verifier=" + r.getString("verifier"));
            c.status = 302;
            c.out = "";
            return;
        }
        if (p.equals("/accounts/OAuthGetAccessToken")) {
            JSONObject r = OAuth.check(c, consumers, requests, denied);
            if (r == null || !r.has("verifier") || !r.getString("verifier").equals(c.p.get("oauth_verifier"))) {
                throw new Call.Fail(401, "oauth_problem=permission_denied");
            }
            requests.remove(c.p.get("oauth_token"));
            String token = s.token();
            obj(g, "tokens").put(token, new JSONObject().put("secret", s.token()).put("account", r.getString("account"))
                    .put("scope", r.getString("scope")));
            form(c, token, obj(g, "tokens"), "");
            return;
        }
        String unauthorized = "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}";
        // The scope granted with the token is never checked, so one access token reaches both Buzz
        // and Reader, while Google limits it to the scopes asked for.
        JSONObject t = OAuth.check(c, consumers, obj(g, "tokens"), unauthorized);
        if (t == null) {
            throw new Call.Fail(401, unauthorized);
        }
        String me = t.getString("account");
        JSONObject data = null;
        Matcher m = ACTIVITY.matcher(p);
        if (p.equals("/reader/api/0/subscription/list")) {
            c.out = new JSONObject().put("subscriptions", arr(accounts.getJSONObject(me), "subscriptions")).toString();
            return;
        } else if (p.startsWith("/buzz/v1/people/") && p.endsWith("/@self")) {
            String id = p.substring(16, p.length() - 6);
            data = accounts.has(id) || id.equals("@me") ? person(accounts, id.equals("@me") ? me : id) : null;
        } else if (m.matches()) {
            String id = m.group(2), sub = m.group(3);
            JSONObject post = null;
            for (JSONObject a : each(arr(g, "activities"))) {
                post = a.getString("id").equals(id) ? a : post;
            }
            if (id == null && sub == null && m.group(1).equals("@self") && c.method.equals("POST")) {
                JSONObject o = new JSONObject(c.body).getJSONObject("data").getJSONObject("object");
                post = new JSONObject().put("id", "b" + s.id()).put("actor", me).put("content", o.optString("content"))
                        .put("attachments", o.optJSONArray("attachments")).put("time", now());
                arr(g, "activities").put(post);
                data = activity(accounts, post);
            } else if (post == null) {
                data = null;
            } else if (m.group(1).equals("@liked") && sub == null && !c.method.equals("GET")) {
                toggle(arr(post, "likes"), me, c.method.equals("PUT"));
                data = new JSONObject();
            } else if (m.group(1).equals("@self") && "/@comments".equals(sub) && c.method.equals("POST")) {
                arr(post, "comments").put(new JSONObject().put("actor", me).put("time", now())
                        .put("content", new JSONObject(c.body).getJSONObject("data").getString("content")));
                data = new JSONObject();
            } else if (m.group(1).equals("@self") && c.method.equals("GET")) {
                data = sub == null ? activity(accounts, post) : new JSONObject();
                JSONArray list = new JSONArray();
                if ("/@liked".equals(sub)) {
                    for (int i = 0; i < arr(post, "likes").length(); i++) {
                        JSONObject who = person(accounts, post.getJSONArray("likes").getString(i));
                        list.put(who.put("photos", new JSONArray().put(new JSONObject().put("type", "thumbnail")
                                .put("value", who.remove("thumbnailUrl")))));
                    }
                    data.put("entry", list);
                } else if (sub != null) {
                    for (JSONObject x : each(arr(post, "comments"))) {
                        JSONObject who = person(accounts, x.getString("actor"));
                        list.put(new JSONObject().put("content", x.getString("content"))
                                .put("published", TIME.format(Instant.ofEpochSecond(x.getLong("time"))))
                                .put("actor", who.put("name", who.remove("displayName"))));
                    }
                    data.put("items", list);
                }
            }
        }
        if (data == null) {
            throw new Call.Fail(404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
        }
        c.out = new JSONObject().put("data", data).toString();
    }

    /** Buzz activities as items, when a buzz credential is given. */
    static List<JSONObject> buzzItems(StubServer s, JSONObject cred) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        if (cred == null) {
            return l;
        }
        JSONObject g = s.state.getJSONObject("google"), accounts = g.getJSONObject("accounts");
        for (JSONObject a : each(arr(g, "activities"))) {
            JSONObject who = accounts.getJSONObject(a.getString("actor"));
            l.add(StubServer.item(s.idOf(a, "item"), "Google Buzz", "", a.getLong("time"), new JSONObject()
                    .put("type", "buzzpost").put("id", a.getString("id")).put("title", a.getString("content"))
                    .put("authorName", who.getString("displayName")).put("userId", a.getString("actor"))
                    .put("avatarUrl", who.optString("thumbnailUrl", null)).put("profileUrl", who.optString("profileUrl", null))));
        }
        return l;
    }

    /** The items of the feeds the Reader account of a googlereader credential subscribes to. */
    static List<JSONObject> readerItems(StubServer s, JSONObject cred) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        JSONObject g = s.state.getJSONObject("google"), t = cred == null ? null : obj(g, "tokens").optJSONObject(cred.getString("pub"));
        if (t == null) {
            return l;
        }
        for (JSONObject sub : each(arr(g.getJSONObject("accounts").getJSONObject(t.getString("account")), "subscriptions"))) {
            JSONObject f = Feeds.load(s, sub.getString("id").substring(5));
            l.addAll(f == null ? new ArrayList<>() : each(f.getJSONArray("items")));
        }
        return l;
    }

    private static JSONObject person(JSONObject accounts, String id) throws Exception {
        JSONObject a = accounts.getJSONObject(id);
        return new JSONObject().put("id", id).put("displayName", a.getString("displayName"))
                .put("thumbnailUrl", a.optString("thumbnailUrl")).put("profileUrl", a.getString("profileUrl"));
    }

    private static JSONObject activity(JSONObject accounts, JSONObject a) throws Exception {
        return new JSONObject().put("id", a.getString("id")).put("actor", person(accounts, a.getString("actor")))
                .put("published", TIME.format(Instant.ofEpochSecond(a.getLong("time"))))
                .put("object", new JSONObject().put("type", "note").put("content", a.getString("content"))
                        .put("attachments", a.optJSONArray("attachments")))
                .put("links", new JSONObject()
                        .put("liked", new JSONArray().put(new JSONObject().put("count", arr(a, "likes").length())))
                        .put("replies", new JSONArray().put(new JSONObject().put("count", arr(a, "comments").length()))));
    }

    /** Answers a token request as a form: the token and the secret kept for it in tokens. */
    private static void form(Call c, String token, JSONObject tokens, String more) throws Exception {
        c.type = "application/x-www-form-urlencoded";
        c.out = "oauth_token=" + token + "&oauth_token_secret=" + tokens.getJSONObject(token).getString("secret") + more;
    }
}
