/*
 * Checks that Communicator reports a connection the host refuses as a GarnotraException with error
 * code 3. It does this by sending a request to a loopback port it has just freed.
 */
package com.garnotra.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garnotra.client.http.Communicator;
import com.garnotra.client.http.Request;
import com.garnotra.util.GarnotraException;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * Communicator's error path that no job's test reaches: a connection the host refuses.
 */
public class GarnotraApiTest {

    @Test
    public void refusedConnectionGivesCode3() throws Exception {
        // Port 0 lets the system pick a free port. Closing the socket right away leaves that port
        // without a listener, so the connection below is refused rather than left to time out.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        try {
            new Communicator(true).execute(new Request("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/"));
            // This line runs only if execute returns normally, which the test treats as a failure.
            fail("no exception for a refused connection");
        } catch (GarnotraException e) {
            assertEquals(3, e.getErrorCode());
        }
    }
}
