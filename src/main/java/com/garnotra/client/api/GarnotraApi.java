/*
 * Wraps each Garnotra web service call as a blocking method that builds an OAuth request, fills in
 * its parameters, sends it through one shared Communicator and turns the reply into a JSONObject.
 * createRequest builds the endpoint URL from the ApiMethod path and the configured API hostname,
 * so that hostname must be set in Config before any call or an IllegalStateException is thrown.
 * processResponse is the common exit for every call: it parses the body first, then rejects any
 * status other than 200 with a GarnotraException built from the body's code and desc fields.
 * Credentials for signing come from Config through the ConfigOAuthDelegate field.
 */
package com.garnotra.client.api;

import com.garnotra.client.config.Config;
import com.garnotra.client.http.Communicator;
import com.garnotra.client.http.Request;
import com.garnotra.client.http.Response;
import com.garnotra.client.http.oauth.OAuthRequest;
import com.garnotra.log.Log;
import com.garnotra.util.GarnotraException;
import com.garnotra.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * A client for the Garnotra Web Service API. The methods may block, so they
 * should not be called by the UI thread.
 */
public class GarnotraApi {

    private static final String LOGTAG = GarnotraApi.class.getSimpleName();

    private final Communicator mCommunicator = new Communicator(true);
    /**
     * One delegate serves every request this client creates, and its getters read Config on each
     * call, so credential changes in Config reach later requests without rebuilding this client.
     */
    private final ConfigOAuthDelegate mOAuthDelegate = new ConfigOAuthDelegate();

    /**
     * The username and password travel only inside the single encrypted userpass parameter, and no
     * method is set, so the request keeps whatever default Request uses.
     */
    public JSONObject login(String username, String password) throws GarnotraException {
        Request req = createRequest(ApiMethod.AccountLogin);

        String userpass = generateUserpass(username, password);
        req.addParam("userpass", userpass);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject accountCreate(String username, String password, String fullname)
            throws GarnotraException {
        Request req = createRequest(ApiMethod.AccountCreate);
        req.setMethod(Request.Method.POST);

        req.addParam("user", username);
        // Only the password is encrypted here, on its own, unlike login, which encrypts the
        // combined user and password string.
        req.addParam("password", StringUtils.encrypt(password));
        req.addParam("fullname", fullname);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject forgotPassword(String email) throws GarnotraException {
        Request req = createRequest(ApiMethod.AccountForgotPassword);
        req.setMethod(Request.Method.POST);
        req.addParam("email", email);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject generalFeedback(String text) throws GarnotraException {
        Request req = createRequest(ApiMethod.GeneralFeedback);
        req.setMethod(Request.Method.POST);
        req.addParam("text", text);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject accountExtendedProfile() throws GarnotraException {
        Request req = createRequest(ApiMethod.AccountExtendedProfile);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }
    
    /**
     * The public and private values are packed in the same encrypted userpass form that login
     * uses, and service must not be null because equalsIgnoreCase is called on it.
     */
    public JSONObject accountSetCreds(String service, String pub, String priv) throws GarnotraException {
        Request req = createRequest(ApiMethod.AccountSetCreds);
        req.setMethod(Request.Method.POST);

        req.addParam("service", service);
        req.addParam("userpass", generateUserpass(pub, priv));
        // The match ignores case, so both "Twitter" and "twitter" add xauth=true, while any other
        // service sends no xauth parameter.
        if(service.equalsIgnoreCase("twitter")) {
            req.addParam("xauth", "true");
        }

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject accountRemoveCreds(String service) throws GarnotraException {
        Request req = createRequest(ApiMethod.AccountRemoveCreds);
        req.setMethod(Request.Method.POST);
        req.addParam("service", service);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    /**
     * Builds user=<name>&password=<password> with both values URL-encoded, so an '&' or '=' inside
     * a value cannot be read as a separator, then encrypts the whole string. For example, user a&b
     * with password x becomes user=a%26b&password=x before encryption.
     */
    private String generateUserpass(String username, String password) {
        String userpass = String.format("user=%s&password=%s", StringUtils.urlEncode(username),
                StringUtils.urlEncode(password));

        return StringUtils.encrypt(userpass);
    }

    public JSONObject accountProfile() throws GarnotraException {
        Request req = createRequest(ApiMethod.AccountProfile);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject streamsList() throws GarnotraException {
        Request req = createRequest(ApiMethod.StreamsList);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    /**
     * Only the stream id is required, and each other field is sent only when the caller asks to
     * change it.
     */
    public JSONObject streamsEdit(long streamId, String newTitle, long newFolderId)
            throws GarnotraException {
        Request req = createRequest(ApiMethod.StreamsEdit);
        req.setMethod(Request.Method.POST);

        req.addParam("streamid", streamId);
        // A null title leaves the name unchanged by omitting the name parameter.
        if (newTitle != null) {
            req.addParam("name", newTitle);
        }

        // -1 is the marker for no folder change, so a folder id of -1 can never be sent.
        if (newFolderId != -1) {
            req.addParam("folderId", newFolderId);
        }

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject streamsDelete(long streamId) throws GarnotraException {
        Request req = createRequest(ApiMethod.StreamsDelete);
        req.setMethod(Request.Method.POST);

        req.addParam("streamid", streamId);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject streamsAddFolder(String name) throws GarnotraException {
        Request req = createRequest(ApiMethod.StreamsAddFolder);
        req.setMethod(Request.Method.POST);

        req.addParam("name", name);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject streamsAddFeed(String url) throws GarnotraException {
        Request req = createRequest(ApiMethod.StreamsAddFeed);
        req.setMethod(Request.Method.POST);
        req.addParam("url", url);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    /**
     * The OPML document goes as the raw request body, while format=opml is passed as a parameter
     * beside it.
     */
    public JSONObject streamsImportOpml(String opml) throws GarnotraException {
        Request req = createRequest(ApiMethod.StreamsImport);
        req.setMethod(Request.Method.POST);
        req.addParam("format", "opml");
        req.setBody(opml);
        // The longer timeout is set on this request object only, so other calls keep their own
        // timeout.
        req.setTimeout(60000); // 60 seconds

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject streamsAddService(String service) throws GarnotraException {
        Request req = createRequest(ApiMethod.StreamsAddService);
        req.setMethod(Request.Method.POST);
        req.addParam("service", service);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    /**
     * Neither this method nor itemsNext checks listId; it is passed through as given.
     */
    public JSONObject itemsRefresh(String listId) throws GarnotraException {
        Request req = createRequest(ApiMethod.ItemsRefresh);

        req.addParam("listid", listId);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject itemsNext(String listId, int pageSize) throws GarnotraException {
        Request req = createRequest(ApiMethod.ItemsNext);
        req.addParam("listid", listId);
        // A pageSize of zero or below sends no pagesize parameter at all.
        if (pageSize > 0) {
            req.addParam("pagesize", pageSize);
        }

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    /**
     * Optional filters are sent only when set, and linksonly is the one flag that is always sent,
     * as true or false.
     */
    public JSONObject itemsNewList(long streamId, String sort, long since, boolean linksOnly,
                                   int pageSize, boolean passive) throws GarnotraException {
        Request req = createRequest(ApiMethod.ItemsNewList);
        req.addParam("streamid", streamId);
        if (sort != null) {
            req.addParam("sort", sort);
        }
        // A since of 0 and a pageSize of 0 both mean "not given", so those values can never be
        // sent as real filters.
        if (since != 0) {
            req.addParam("since", since);
        }
        if (pageSize != 0) {
            req.addParam("pagesize", pageSize);
        }
        // passive is added only when true, so a false value is never sent explicitly.
        if (passive) {
            req.addParam("passive", passive);
        }
        req.addParam("linksonly", linksOnly);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject itemsPublicList(String user, String sort, long since, boolean linksOnly,
                                      int pageSize) throws GarnotraException {
        Request req = createRequest(ApiMethod.ItemsPublicList);
        // Public lists always send streamid 0 instead of a real stream id, and they take no
        // passive flag.
        req.addParam("streamid", 0);
        if (user != null) {
            req.addParam("public_user", user);
        }
        if (sort != null) {
            req.addParam("sort", sort);
        }
        if (since != 0) {
            req.addParam("since", since);
        }
        if (pageSize != 0) {
            req.addParam("pagesize", pageSize);
        }
        req.addParam("linksonly", linksOnly);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject bundlesList() throws GarnotraException {
        Request req = createRequest(ApiMethod.BundlesList);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject bundlesAdd(long bundleId, long folderId) throws GarnotraException {
        Request req = createRequest(ApiMethod.BundlesAdd);
        req.setMethod(Request.Method.POST);
        req.addParam("bundleid", bundleId);
        // As in streamsEdit, -1 means no folder and leaves folderid out, but this parameter name
        // is all lower case.
        if (folderId != -1) {
            req.addParam("folderid", folderId);
        }

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    /**
     * The feedback array is serialized into the request body as JSON text, so feedbacks must not
     * be null.
     */
    public JSONObject feedbacks(JSONArray feedbacks) throws GarnotraException {
        Request req = createRequest(ApiMethod.AggregateFeedbacks);
        req.setMethod(Request.Method.POST);

        req.setBody(feedbacks.toString());

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject actionRetweet(long itemId) throws GarnotraException {
        Request req = createRequest(ApiMethod.ActionRetweet);
        req.setMethod(Request.Method.POST);

        req.addParam("itemid", itemId);

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject actionShareTwitter(long itemId, String text) throws GarnotraException {
        Request req = createRequest(ApiMethod.ActionShareTwitter);
        req.setMethod(Request.Method.POST);

        req.addParam("itemid", itemId);
        // A null text omits the parameter entirely rather than sending an empty one.
        if (text != null) {
            req.addParam("text", text);
        }

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    public JSONObject actionShareFacebook(long itemId, String text) throws GarnotraException {
        Request req = createRequest(ApiMethod.ActionShareFacebook);
        req.setMethod(Request.Method.POST);

        req.addParam("itemid", itemId);
        if (text != null) {
            req.addParam("text", text);
        }

        Response response = mCommunicator.execute(req);
        return processResponse(response);
    }

    /**
     * Every public call returns through this method, so parsing, logging and error mapping happen
     * in one place.
     */
    private JSONObject processResponse(Response response) throws GarnotraException {
        JSONObject json = null;
        try {
            String responseString = response.asString();
            // A missing body counts as a network failure, not as a parse error.
            if (responseString == null)
                throw new GarnotraException(GarnotraException.NETWORK_GENERIC);

            // The body is parsed before the status is checked, so an error status whose body is
            // not JSON surfaces as UNEXPECTED_RESPONSE and not as the server's own error.
            json = new JSONObject(responseString);

            if (Log.isVerbose()) {
                Log.v(LOGTAG, "Response:", json);
            }
        } catch (JSONException e) {
            throw new GarnotraException(e.getMessage(), GarnotraException.UNEXPECTED_RESPONSE);
        }

        // Only exactly 200 is success, so another 2xx status such as 201 is also turned into an
        // exception built from the parsed body.
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            throw newExceptionFromJSON(json);
        }

        return json;
    }

    /**
     * Each call gets a fresh OAuthRequest bound to the shared delegate, and callers set POST on it
     * afterwards when they need it.
     */
    private Request createRequest(ApiMethod apiMethod) {
        String requestUrl = getApiMethodUrl(apiMethod);

        return new OAuthRequest(mOAuthDelegate, requestUrl);
    }

    /**
     * code is read before desc, so a body like {"code":401} keeps 401 and yields
     * GarnotraException(401). A body without code stops at getInt, which leaves code at 0 and desc
     * null.
     */
    private static GarnotraException newExceptionFromJSON(JSONObject json) {
        String desc = null;
        int code = 0;
        try {
            code = json.getInt("code");
            desc = json.getString("desc");
        } catch (JSONException e) {
            // keep whatever could be read
        }
        if (desc == null) {
            return new GarnotraException(code);
        } else {
            return new GarnotraException(desc, code);
        }
    }

    private static String getApiMethodUrl(ApiMethod apiMethod) {
        final String scheme = "https";
        // The hostname is read from Config on every call, so a change there affects the next
        // request.
        final String hostname = Config.getShared().getGlobalString("apiHostname");
        if (hostname == null)
            throw new IllegalStateException("No API hostname has been configured.");
        final String apiVer = "v1";
        final String api = apiMethod.getPath();
        final String format = "json";

        return String.format("%s://%s/%s/%s.%s", scheme, hostname, apiVer, api, format);
    }

    /**
     * Each constant holds the path that sits between the version segment and the .json suffix of
     * its endpoint URL.
     */
    private enum ApiMethod {
        // Account API methods
        AccountLogin("oauth/accessTokenSkip"),
        AccountCreate("account/create"),
        AccountForgotPassword("account/forgotpassword"),
        AccountExtendedProfile("account/extendedprofile"),
        AccountSetCreds("account/setcreds"),
        AccountRemoveCreds("account/removecreds"),
        GeneralFeedback("general/feedback"),
        ItemsPublicList("list/public_new"),
        AccountProfile("account/profile"),

        // Streams API methods
        StreamsList("streams/list"),
        StreamsEdit("streams/edit"),
        StreamsDelete("streams/delete"),
        StreamsAddFolder("streams/addfolder"),
        StreamsAddFeed("streams/addfeed"),
        StreamsAddService("streams/addservice"),
        StreamsImport("streams/import"),

        // Items API methods
        ItemsRefresh("items/refresh"),
        ItemsNext("items/next"),
        ItemsNewList("items/newList"),

        // Bundles API methods
        BundlesList("bundles/list"),
        BundlesAdd("bundles/add"),

        // Aggregate API methods
        AggregateFeedbacks("aggregate/feedbacks"),

        // Action API methods
        ActionRetweet("action/retweet"),
        ActionShareTwitter("action/sharetwitter"),
        ActionShareFacebook("action/sharefb");

        private String mPath;

        private ApiMethod(String path) {
            mPath = path;
        }

        public String getPath() {
            return mPath;
        }
    }

}
