/*
 * Runs a stats upload end to end against StatsServer, started as a separate Java process, and
 * checks how StatsUploader reads the game id. The upload opens a connection, writes a three-byte
 * body after the header that openPost writes, and reads the reply. It then compares the counts the
 * server computes and the line it logs. A path the server does not serve makes readResponse return
 * null.
 */
package com.ixtatec.wcp20083d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.io.Connector;

import org.junit.Test;

public class StatsTest {
    @Test
    public void anUploadReachesTheStandInAndItsReplyComesBack() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is released again so the server
        // can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/StatsServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        try {
            BufferedReader serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // Blocks until the server prints its startup line, so the upload does not start before
            // the server is listening.
            serverOutput.readLine();
            // The URL ends with a space, and the connection still opens.
            Host host = Host.start(null, null, "UNITYENTRYPOINT: http://localhost:" + port + "/stats ");
            Object connection = host.call("StatsUploader", "openConnection");
            DataOutputStream out = (DataOutputStream) host.call("StatsUploader", "openPost", connection, 3);
            out.write(new byte[] {1, 2, 3});
            DataInputStream in = (DataInputStream) host.call("StatsUploader", "readResponse", connection);
            // the user's requests, the type, the body's length and sum
            assertEquals(1, in.readInt());
            assertEquals(3, in.readInt());
            assertEquals(3, in.readInt());
            assertEquals(6, in.readInt());
            host.call("StatsUploader", "closeAll", in, out, connection);
            // The server logs user, device, game, device info, type and body length; here user
            // player1, device 42 and game 7, then type 3 and length 3.
            assertEquals("received player1 42 7 " + host.get("StatsUploader", "deviceInfo") + " 3 3", serverOutput.readLine());

            Object missing = Connector.open("http://localhost:" + port + "/missing");
            // The server only serves /stats, so /missing gets 404, and readResponse returns null
            // for it.
            assertNull(host.call("StatsUploader", "readResponse", missing));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void aMissingOrNonNumericGameIdGivesMinusOne() throws Exception {
        // An empty UNITYGAMEID and a non-numeric one both give -1.
        assertEquals(-1, Host.start(null, null, "UNITYGAMEID:").call("StatsUploader", "getGameId"));
        assertEquals(-1, Host.start(null, null, "UNITYGAMEID: seven").call("StatsUploader", "getGameId"));
    }
}
