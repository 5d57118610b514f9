/*
 * Stands in for the crash server: it takes the SDK's uploads over HTTP POST and over TCP (port 8085,
 * length-framed) on 127.0.0.1, keeps what it received, and answers with the strategy (and token) map
 * it was given. Used by tests and the example app.
 */
package com.dravovik.crashkit.stubs;

import com.dravovik.crashkit.crashreport.common.info.SightPkg;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CrashServerStub implements AutoCloseable {
    /** The TCP port RequestImp.tcpRequest connects to. */
    public static final int TCP_PORT = 8085;

    /** One request the server received. */
    public static final class Received {
        /** "http" or "tcp". */
        public final String transport;
        public final SightPkg.RequestPkg request;
        /** HTTP request headers (values URL-decoded, names case-insensitive); empty for tcp. */
        public final Map<String, String> headers;

        Received(String transport, SightPkg.RequestPkg request, Map<String, String> headers) {
            this.transport = transport;
            this.request = request;
            this.headers = headers;
        }
    }

    private final List<Received> received = new CopyOnWriteArrayList<>();
    private volatile Map<String, String> strategy = Collections.emptyMap();
    private final HttpServer httpServer;
    private final ExecutorService executor;
    private volatile ServerSocket tcpServer;

    private CrashServerStub(HttpServer httpServer, ExecutorService executor) {
        this.httpServer = httpServer;
        this.executor = executor;
    }

    /** Binds HTTP on 127.0.0.1 with an ephemeral port; TCP stays off until startTcp(). */
    public static CrashServerStub start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "CrashServerStub-http");
            t.setDaemon(true);
            return t;
        });
        CrashServerStub stub = new CrashServerStub(server, executor);
        server.createContext("/", stub::handleHttp);
        server.setExecutor(executor);
        server.start();
        return stub;
    }

    /** Binds TCP on 127.0.0.1:8085. */
    public synchronized void startTcp() throws IOException {
        if (tcpServer != null) {
            return;
        }
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), TCP_PORT));
        tcpServer = ss;
        Thread acceptor = new Thread(() -> acceptLoop(ss), "CrashServerStub-tcp");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/upload";
    }

    /** The strategy (and token) key/values every answer carries in ResponsePkg.reserved. */
    public void setStrategy(Map<String, String> strategy) {
        this.strategy = strategy == null ? Collections.emptyMap() : new HashMap<>(strategy);
    }

    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /** Waits until count requests with this cmd have arrived or the timeout ends; returns those seen. */
    public List<SightPkg.RequestPkg> awaitRequests(int cmd, int count, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<SightPkg.RequestPkg> matches = new ArrayList<>();
            for (Received r : received) {
                if (r.request.getCmd() == cmd) {
                    matches.add(r.request);
                }
            }
            if (matches.size() >= count || System.currentTimeMillis() >= deadline) {
                return matches;
            }
            Thread.sleep(20);
        }
    }

    /** Decodes the crash list a crash upload carries in sBuffer. */
    public static SightPkg.CrashDetailList crashes(SightPkg.RequestPkg request) {
        try {
            return SightPkg.CrashDetailList.parseFrom(request.getSBuffer());
        } catch (IOException e) {
            throw new IllegalArgumentException("sBuffer is not a CrashDetailList", e);
        }
    }

    @Override
    public synchronized void close() {
        httpServer.stop(0);
        executor.shutdownNow();
        if (tcpServer != null) {
            try {
                tcpServer.close();
            } catch (IOException ignored) {
            }
            tcpServer = null;
        }
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Headers requestHeaders = exchange.getRequestHeaders();
            for (Map.Entry<String, List<String>> e : requestHeaders.entrySet()) {
                if (e.getKey() != null && !e.getValue().isEmpty()) {
                    headers.put(e.getKey(), decode(e.getValue().get(0)));
                }
            }
            byte[] answer;
            try {
                answer = answer(body, "http", Collections.unmodifiableMap(headers));
            } catch (IOException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        } finally {
            exchange.close();
        }
    }

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket socket = ss.accept();
                Thread t = new Thread(() -> serveTcp(socket), "CrashServerStub-tcp-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    private void serveTcp(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int size;
                try {
                    size = in.readInt();
                } catch (EOFException e) {
                    return;
                }
                byte[] frame = new byte[size];
                in.readFully(frame);
                byte[] answer = answer(frame, "tcp", Collections.emptyMap());
                out.writeInt(answer.length);
                out.write(answer);
                out.flush();
            }
        } catch (IOException ignored) {
            // bad frame or the client went away
        }
    }

    /** gzip(UniPacket{request}) in, gzip(UniPacket{response}) out; keeps the request. */
    private byte[] answer(byte[] gzipped, String transport, Map<String, String> headers) throws IOException {
        SightPkg.UniPacket packet = SightPkg.UniPacket.parseFrom(gunzip(gzipped));
        SightPkg.RequestPkg request = packet.getRequest();
        received.add(new Received(transport, request, headers));
        SightPkg.ResponsePkg response = SightPkg.ResponsePkg.newBuilder()
                .setResult(0)
                .setCmd(request.getCmd())
                .setServerTime(System.currentTimeMillis())
                .putAllReserved(strategy)
                .build();
        return gzip(SightPkg.UniPacket.newBuilder().setResponse(response).build().toByteArray());
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bos)) {
            out.write(data);
        }
        return bos.toByteArray();
    }
}
