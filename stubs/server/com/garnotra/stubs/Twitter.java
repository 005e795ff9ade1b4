// Replaces the Twitter REST API v1 (https://api.twitter.com/1/): status updates, direct messages,
// favorites and retweets, signed with OAuth 1.0, plus the screen name and password exchange the
// app's server makes when a user connects Twitter.
package com.garnotra.stubs;

import org.json.JSONObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.garnotra.stubs.StubServer.arr;
import static com.garnotra.stubs.StubServer.each;
import static com.garnotra.stubs.StubServer.indexOf;
import static com.garnotra.stubs.StubServer.now;
import static com.garnotra.stubs.StubServer.obj;
import static com.garnotra.stubs.StubServer.toggle;

/**
 * Answers signed POST calls on api.twitter.com from the "twitter" part of the shared state, where
 * connect stores the tokens that OAuth.check later looks up and items reads the tweets back as
 * timeline items.
 */
final class Twitter {

    private static final Pattern CALL = Pattern.compile(
            "/1/(statuses/update|direct_messages/new|(favorites/create|favorites/destroy|statuses/retweet)/(\\d+))\\.json");

    static void handle(StubServer s, Call c) throws Exception {
        JSONObject tw = s.state.getJSONObject("twitter");
        JSONObject t = OAuth.check(c, tw.getJSONObject("consumers"), obj(tw, "tokens"), err(c, "Could not authenticate you."));
        Matcher m = CALL.matcher(c.path);
        if (t == null) {
            throw new Call.Fail(401, err(c, "Could not authenticate you."));
        }
        if (!m.matches() || !c.method.equals("POST")) {
            throw new Call.Fail(404, err(c, "Not found"));
        }
        String me = t.getString("user"), call = m.group(2) != null ? m.group(2) : m.group(1);
        JSONObject tweet = null;
        if (m.group(3) != null) {
            for (JSONObject x : each(arr(tw, "tweets"))) {
                tweet = x.getString("id").equals(m.group(3)) ? x : tweet;
            }
            if (tweet == null) {
                throw new Call.Fail(404, err(c, "No status found with that ID."));
            }
        }
        switch (call) {
        case "statuses/update":
            // Any text is posted, unlike Twitter, which refuses a status over 140 characters or a
            // duplicate of the user's latest one.
            tweet = post(s, me, c.need("status", err(c, "Missing status")));
            break;
        case "direct_messages/new": {
            // Any known account can receive a message here, while Twitter only delivers direct
            // messages to a user who follows the sender.
            String to = c.need("screen_name", err(c, "Missing screen_name"));
            if (!tw.getJSONObject("accounts").has(to)) {
                throw new Call.Fail(404, err(c, "Cannot find the specified user."));
            }
            JSONObject dm = new JSONObject().put("id", Long.parseLong(s.id())).put("sender_screen_name", me)
                    .put("recipient_screen_name", to).put("text", c.need("text", err(c, "Missing text"))).put("time", now());
            arr(tw, "dms").put(dm);
            c.out = dm.toString();
            return;
        }
        case "favorites/create":
        case "favorites/destroy":
            toggle(arr(tweet, "favorited"), me, call.endsWith("create"));
            break;
        default:
            if (!retweet(s, me, tweet.getString("id"))) {
                throw new Call.Fail(403, err(c, "sharing is not permissable for this status (Share validations failed)"));
            }
        }
        // The reply carries only these fields, far fewer than Twitter's status object.
        c.out = new JSONObject().put("id", tweet.getLong("id")).put("id_str", tweet.getString("id"))
                .put("text", tweet.getString("text")).put("favorited", indexOf(arr(tweet, "favorited"), me) >= 0)
                .put("created_at", DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
                        .format(Instant.ofEpochSecond(tweet.getLong("time")).atOffset(ZoneOffset.UTC)))
                .put("user", new JSONObject().put("screen_name", tweet.getString("user"))).toString();
    }

    /** Checks a screen name and password, and gives the app's server a token for that account. */
    static JSONObject connect(StubServer s, String screenName, String password) throws Exception {
        JSONObject tw = s.state.getJSONObject("twitter"), a = tw.getJSONObject("accounts").optJSONObject(String.valueOf(screenName));
        if (a == null || !a.getString("password").equals(password)) {
            return null;
        }
        String token = s.token(), secret = s.token();
        obj(tw, "tokens").put(token, new JSONObject().put("user", screenName).put("secret", secret));
        return new JSONObject().put("username", screenName).put("pub", token).put("priv", secret);
    }

    static JSONObject post(StubServer s, String user, String text) throws Exception {
        JSONObject tweet = new JSONObject().put("id", s.id()).put("user", user).put("text", text).put("time", now());
        arr(s.state.getJSONObject("twitter"), "tweets").put(tweet);
        return tweet;
    }

    /** Adds user's retweet of tweet id; false if user already retweeted it. */
    static boolean retweet(StubServer s, String user, String id) throws Exception {
        for (JSONObject x : each(arr(s.state.getJSONObject("twitter"), "tweets"))) {
            if (x.getString("id").equals(id)) {
                return toggle(arr(x, "retweets"), user, true);
            }
        }
        return false;
    }

    /** The timeline as items, for the account of a twitteroauth credential. */
    static List<JSONObject> items(StubServer s, JSONObject cred) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        JSONObject tw = s.state.getJSONObject("twitter");
        if (cred == null) {
            return l;
        }
        for (JSONObject t : each(arr(tw, "tweets"))) {
            JSONObject a = tw.getJSONObject("accounts").getJSONObject(t.getString("user"));
            l.add(StubServer.item(s.idOf(t, "item"), "Twitter", "", t.getLong("time"), new JSONObject().put("type", "tweet")
                    .put("id", t.getString("id")).put("text", t.getString("text")).put("username", a.getString("name"))
                    .put("screenname", t.getString("user")).put("avatarUrl", a.optString("avatarUrl"))
                    .put("isretweet", indexOf(arr(t, "retweets"), cred.getString("username")) >= 0)));
        }
        return l;
    }

    private static String err(Call c, String error) {
        return "{\"error\":" + JSONObject.quote(error) + ",\"request\":" + JSONObject.quote(c.path) + "}";
    }
}
