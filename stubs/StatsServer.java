/*
 * Stand-in for the game's stats server (the JAD property UNITYENTRYPOINT), which can't be had here:
 * a small HTTP server on this machine only. Start it with: java stubs/StatsServer.java [port]
 * (port 8765 by default, as in WCP20083D.jad).
 *
 * POST /stats reads the header that StatsUploader.openPost writes (int 100001, UTF user, int device,
 * int game, UTF device info, int 0, int request type) and the body after it, keeps them, and answers
 * 200 with the header that StatsUploader.readResponse skips (long time, int requests kept, UTF user,
 * int request type) and a body computed from what it received: the user's request count, the
 * request type, the body's length and the sum of its bytes. Another first int gets 400, another
 * path 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class StatsServer {
    /** What each request brought: user, device, game, device info, request type, body length. */
    static final List<String> received = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stats", StatsServer::handle);
        server.start();
        System.out.println("stats stand-in on http://localhost:" + port + "/stats");
    }

    static void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        if (in.readInt() != 100001) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        String user = in.readUTF();
        int device = in.readInt();
        int game = in.readInt();
        String info = in.readUTF();
        in.readInt();
        int type = in.readInt();
        byte[] body = in.readAllBytes();
        int sum = 0;
        for (byte b : body) {
            sum += b & 0xff;
        }
        int count = 0;
        synchronized (received) {
            received.add(user + " " + device + " " + game + " " + info + " " + type + " " + body.length);
            for (String entry : received) {
                count += entry.startsWith(user + " ") ? 1 : 0;
            }
            System.out.println("received " + received.get(received.size() - 1));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(received.size());
        out.writeUTF(user);
        out.writeInt(type);
        out.writeInt(count);
        out.writeInt(type);
        out.writeInt(body.length);
        out.writeInt(sum);
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream response = exchange.getResponseBody()) {
            response.write(bytes.toByteArray());
        }
    }
}
