package com.garnotra.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garnotra.client.config.Config;
import com.garnotra.client.http.Communicator;
import com.garnotra.client.http.Request;
import com.garnotra.client.http.Response;
import com.garnotra.client.http.oauth.OAuthRequest;
import com.garnotra.util.GarnotraException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Request signing, and Communicator against a local server. GarnotraApi always calls
 * https://{apiHostname}, so its reply handling is reached through processResponse.
 */
public class GarnotraApiTest {

    private final String mHost = InetAddress.getLoopbackAddress().getHostAddress();
    private HttpServer mServer;
    private String mBaseUrl;
    private String mQuery;
    private String mBody;

    @Before
    public void startServer() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Records the query and body; /error answers 403 with a Garnotra error body.
        mServer.createContext("/", exchange -> {
            mQuery = exchange.getRequestURI().getRawQuery();
            mBody = new String(readAll(exchange.getRequestBody()), "UTF-8");
            boolean error = exchange.getRequestURI().getPath().equals("/error");
            byte[] reply = (error ? "{\"code\":142,\"desc\":\"Not allowed\"}" : "{}").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(error ? 403 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        mServer.start();
        mBaseUrl = "http://" + mHost + ":" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    @Test
    public void signatureMatchesTheServerCheckValue() {
        Config config = Config.getShared();
        config.setGlobalString("appKey", "testkey");
        config.setGlobalString("appSecret", "testsecret");
        config.setCurrentUser("signer");
        config.setString("accessToken", "tok123");
        config.setString("tokenSecret", "toksecret");

        Request req = new OAuthRequest(new ConfigOAuthDelegate(), "https://api.garnotra.example/v1/items/next.json");
        req.addParam("listid", "L1");
        req.addParam("pagesize", 20);
        // Replace the generated timestamp and nonce with fixed ones.
        req.addParam("oauth_timestamp", 1300000000L);
        req.addParam("oauth_nonce", "-1234567890");

        String url = req.getUrlWithParams();
        // Leave no credentials behind for other tests.
        config.remove("accessToken");
        config.remove("tokenSecret");
        config.setCurrentUser(null);
        config.setGlobalString("appKey", null);
        config.setGlobalString("appSecret", null);

        assertEquals("https://api.garnotra.example/v1/items/next.json?listid=L1&oauth_consumer_key=testkey"
                + "&oauth_nonce=-1234567890&oauth_signature_method=HMAC-SHA1&oauth_timestamp=1300000000"
                + "&oauth_token=tok123&pagesize=20&oauth_signature=uppyBNqzFMaRf%2FffEzX67leFCZ4%3D", url);
    }

    @Test
    public void queryReachesTheServer() throws Exception {
        Request req = new Request(mBaseUrl + "/v1/items/next.json");
        req.addParam("listid", "L 1");
        req.addParam("pagesize", 20);

        assertEquals(200, new Communicator(true).execute(req).getStatusCode());
        assertEquals("listid=L%201&pagesize=20", mQuery);
    }

    @Test
    public void bodyReachesTheServer() throws Exception {
        Request req = new Request(mBaseUrl + "/v1/streams/import.json", Request.Method.POST);
        req.setBody("<opml>caf\u00e9</opml>");

        new Communicator(true).execute(req);
        assertEquals("<opml>caf\u00e9</opml>", mBody);
    }

    @Test
    public void errorStatusBecomesGarnotraException() throws Exception {
        Response response = new Communicator(true).execute(new Request(mBaseUrl + "/error"));
        Method processResponse = GarnotraApi.class.getDeclaredMethod("processResponse", Response.class);
        processResponse.setAccessible(true);
        try {
            processResponse.invoke(new GarnotraApi(), response);
            fail("no exception for status 403");
        } catch (InvocationTargetException e) {
            GarnotraException error = (GarnotraException) e.getCause();
            assertEquals(142, error.getErrorCode());
            assertEquals("Not allowed", error.getMessage());
        }
    }

    @Test
    public void refusedConnectionGivesCode3() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        try {
            new Communicator(true).execute(new Request("http://" + mHost + ":" + port + "/"));
            fail("no exception for a refused connection");
        } catch (GarnotraException e) {
            assertEquals(3, e.getErrorCode());
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
