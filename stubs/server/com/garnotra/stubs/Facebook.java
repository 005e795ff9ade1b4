// Replaces Facebook for the app's SDK stand-in: the Graph "me" call (graph.facebook.com) and the
// old REST API (api.facebook.com/restserver.php) for posts, comments and likes.
package com.garnotra.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.garnotra.stubs.StubServer.arr;
import static com.garnotra.stubs.StubServer.each;
import static com.garnotra.stubs.StubServer.indexOf;
import static com.garnotra.stubs.StubServer.now;
import static com.garnotra.stubs.StubServer.obj;
import static com.garnotra.stubs.StubServer.toggle;

final class Facebook {

    /** The tokens the SDK stand-in makes when someone signs in. */
    private static final Pattern SIGN_IN = Pattern.compile("fbtoken-[0-9a-f]+");
    private static final Pattern POST_ID = Pattern.compile("post_id\\s*=\\s*'([^']*)'");

    static void handle(StubServer s, Call c) throws Exception {
        JSONObject fb = s.state.getJSONObject("facebook"), accounts = obj(fb, "accounts"), tokens = obj(fb, "tokens");
        String token = String.valueOf(c.p.get("access_token")), uid = tokens.optString(token, null);
        // Any unknown token of this form signs in a new account; Facebook only accepts tokens it
        // issued.
        if (uid == null && SIGN_IN.matcher(token).matches()) {
            // a new sign-in through the SDK stand-in: a new account
            tokens.put(token, uid = s.id());
            accounts.put(uid, new JSONObject().put("name", "Facebook User " + uid));
        }
        if (c.host.startsWith("graph")) {
            // Only /me is served; other Graph paths fail as a bad token, unlike Facebook.
            if (uid == null || !c.path.equals("/me")) {
                throw new Call.Fail(400, "{\"error\":{\"type\":\"OAuthException\",\"message\":\"Invalid OAuth access token.\"}}");
            }
            c.out = new JSONObject().put("id", uid).put("name", accounts.getJSONObject(uid).getString("name")).toString();
            return;
        }
        if (uid == null) {
            throw rest(190, "Invalid OAuth 2.0 Access Token");
        }
        String method = String.valueOf(c.p.get("method"));
        if (method.equals("stream.publish")) {
            String a = c.p.get("attachment");
            c.out = JSONObject.quote(publish(s, uid, c.p.get("message"), a == null ? null : new JSONObject(a)));
            return;
        }
        if (method.equals("users.getInfo")) {
            JSONArray out = new JSONArray();
            // The fields parameter is ignored and the same four fields always come back, unlike
            // users.getInfo, which returns those asked for.
            for (String id : String.valueOf(c.p.get("uids")).split(",")) {
                JSONObject a = accounts.optJSONObject(id.trim());
                if (a != null) {
                    out.put(new JSONObject().put("uid", id.trim()).put("name", a.getString("name"))
                            .put("pic_square", a.optString("pic_square", null)).put("profile_url", a.optString("profile_url", null)));
                }
            }
            c.out = out.toString();
            return;
        }
        // No FQL is parsed: only post_id='...' is read, and one fixed likes and comments shape
        // comes back whatever columns were selected.
        Matcher m = POST_ID.matcher(String.valueOf(c.p.get("query")));
        String id = method.equals("fql.query") && m.find() ? m.group(1) : String.valueOf(c.p.get("post_id"));
        JSONObject post = null;
        for (JSONObject p : each(arr(fb, "posts"))) {
            post = p.getString("id").equals(id) ? p : post;
        }
        if (post == null) {
            throw rest(100, "Invalid post_id");
        }
        JSONArray likes = arr(post, "likes"), comments = arr(post, "comments");
        switch (method) {
        case "fql.query": {
            // All other likers count as friends and as the sample, with no friendship check.
            JSONArray others = new JSONArray();
            for (int i = 0; i < likes.length(); i++) {
                if (!uid.equals(likes.getString(i))) {
                    others.put(likes.getString(i));
                }
            }
            c.out = new JSONArray().put(new JSONObject()
                    .put("likes", new JSONObject().put("count", likes.length()).put("user_likes", indexOf(likes, uid) >= 0)
                            .put("friends", others).put("sample", others))
                    .put("comments", new JSONObject().put("count", comments.length()))).toString();
            break;
        }
        case "stream.getComments":
            c.out = comments.toString();
            break;
        case "stream.addComment": {
            if (!c.p.containsKey("comment")) {
                throw rest(100, "Missing comment");
            }
            String cid = id + "_" + s.id();
            comments.put(new JSONObject().put("fromid", uid).put("time", now()).put("text", c.p.get("comment")).put("id", cid));
            c.out = JSONObject.quote(cid);
            break;
        }
        case "stream.addLike":
        case "stream.removeLike":
            toggle(likes, uid, method.equals("stream.addLike"));
            c.out = "true";
            break;
        default:
            throw rest(3, "Unknown method");
        }
    }

    /** Stores a post by uid; returns its id. */
    static String publish(StubServer s, String uid, String message, JSONObject attachment) throws Exception {
        String id = uid + "_" + s.id();
        arr(s.state.getJSONObject("facebook"), "posts").put(new JSONObject().put("id", id).put("uid", uid)
                .put("message", message).put("attachment", attachment).put("time", now()));
        return id;
    }

    /** The news feed as items, when a facebookoauth credential is given. */
    static List<JSONObject> items(StubServer s, JSONObject cred) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        if (cred == null) {
            return l;
        }
        JSONObject fb = s.state.getJSONObject("facebook");
        for (JSONObject p : each(arr(fb, "posts"))) {
            JSONObject a = fb.getJSONObject("accounts").getJSONObject(p.getString("uid"));
            l.add(StubServer.item(s.idOf(p, "item"), "Facebook", "", p.getLong("time"), new JSONObject()
                    .put("type", "facebookpost").put("id", p.getString("id")).put("text", p.optString("message"))
                    .put("username", a.getString("name")).put("userid", p.getString("uid"))
                    .put("avatarUrl", a.optString("pic_square", null)).put("profileUrl", a.optString("profile_url", null))));
        }
        return l;
    }

    /** A REST API error: Facebook sends them with status 200. */
    private static Call.Fail rest(int code, String msg) {
        return new Call.Fail(200, "{\"error_code\":" + code + ",\"error_msg\":" + JSONObject.quote(msg) + "}");
    }
}
