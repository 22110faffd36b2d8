/*
 * Stand-ins for the SDK's servers, all on 127.0.0.1 (stubs/hosts points the code's host names here):
 * the time server (GET /getTime?tz=ID gives the time in that zone as yyyy-MM-dd HH:mm:ss), the fid
 * server (GET /getFid gives a new fid for each request), both on port 80, and an NTP server on UDP
 * port 123. All answer with this machine's clock plus the offset given to start. HEAD on /getTime
 * or /getFid gives 200, on any other path 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public class StubServers {
    private static final long NTP_EPOCH_SECONDS = 2208988800L; // 1900-01-01 to 1970-01-01
    private static volatile long offsetMillis;
    private static boolean started;

    /** Starts the servers once; each call sets the offset, in seconds, that they answer with. */
    public static synchronized void start(int offsetSeconds) throws IOException {
        offsetMillis = offsetSeconds * 1000L;
        if (started) {
            return;
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/getTime", StubServers::answerHttp);
        http.createContext("/getFid", StubServers::answerHttp);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        DatagramSocket ntp = new DatagramSocket(123, loopback);
        Thread ntpThread = new Thread(() -> answerNtp(ntp), "stub-ntp");
        ntpThread.setDaemon(true);
        ntpThread.start();
        started = true;
    }

    private static long now() {
        return System.currentTimeMillis() + offsetMillis;
    }

    private static void answerHttp(HttpExchange exchange) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        byte[] body = new byte[0];
        if (exchange.getRequestURI().getPath().equals("/getFid")) {
            body = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        } else if (!head) {
            String query = exchange.getRequestURI().getQuery();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone(query.substring(query.indexOf("tz=") + 3)));
            body = format.format(new Date(now())).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static void answerNtp(DatagramSocket socket) {
        byte[] packet = new byte[48];
        while (true) {
            try {
                DatagramPacket request = new DatagramPacket(packet, packet.length);
                socket.receive(request);
                long received = now();
                ByteBuffer reply = ByteBuffer.wrap(packet);
                reply.put(24, packet, 40, 8); // the client's transmit time comes back as originate time
                reply.put(0, (byte) 0x1C).put(1, (byte) 1); // version 3, mode 4 (server); stratum 1
                putNtpTime(reply, 32, received);
                putNtpTime(reply, 40, now());
                socket.send(new DatagramPacket(packet, packet.length, request.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void putNtpTime(ByteBuffer packet, int index, long millis) {
        packet.putInt(index, (int) (millis / 1000 + NTP_EPOCH_SECONDS));
        packet.putInt(index + 4, (int) (millis % 1000 * (1L << 32) / 1000));
    }

    /** Waits up to a minute for the condition, as the app's network work runs on its own threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }
}
