package com.garnotra.client.http;

import com.garnotra.log.Log;
import com.garnotra.util.GarnotraException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Runs Requests over HttpURLConnection with the JVM's default SSL settings. Every status gives a
 * Response whose body has been read in full, so it can be read more than once. Keeps no state
 * between calls, so one instance can serve many threads.
 */
public class Communicator {

    private static final String LOGTAG = Communicator.class.getSimpleName();

    /**
     * Connect and read timeout for requests that keep Request.DEFAULT_TIMEOUT.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Callers always pass true; every instance can be shared between threads.
     */
    public Communicator(boolean threadSafe) {
    }

    /**
     * Params travel in the URL query for every method. A body is sent as UTF-8 text/plain unless
     * the request sets its own Content-Type. Timeouts throw code 4, unreachable hosts code 3 and
     * other I/O failures code 1.
     */
    public Response execute(Request request) throws GarnotraException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrlWithParams()).openConnection();
            int timeout = request.getTimeout() == Request.DEFAULT_TIMEOUT ? DEFAULT_TIMEOUT : request.getTimeout();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(request.getMethod().name());
            for (Map.Entry<String, Object> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
            }

            String body = request.getBody();
            if (body != null) {
                if (connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                }
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }

            int status = connection.getResponseCode();
            // Error statuses keep their body too; GarnotraApi reads code and desc from it.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }

            BasicHttpResponse response = new BasicHttpResponse(
                    new BasicStatusLine(HttpVersion.HTTP_1_1, status, connection.getResponseMessage()));
            ByteArrayEntity entity = new ByteArrayEntity(bytes.toByteArray());
            // Response takes the charset from here and falls back to UTF-8.
            entity.setContentType(connection.getContentType());
            response.setEntity(entity);
            return new Response(response);
        } catch (IOException e) {
            Log.e(LOGTAG, "Request to " + request.getUrl() + " failed", e);
            int code = 1;
            if (e instanceof SocketTimeoutException) {
                code = 4;
            } else if (e instanceof UnknownHostException || e instanceof ConnectException
                    || e instanceof NoRouteToHostException) {
                code = 3;
            }
            throw new GarnotraException(e.getMessage(), e, code);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
