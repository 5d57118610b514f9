/*
 * Stands in for the cloud object storage the attachments go to (COS style, vendor 0, and S3 style,
 * vendor 1): HTTPS on 127.0.0.1 with PUT object, multipart upload (start, parts, complete), the
 * Content-MD5 check where sent, and the stored objects kept for tests and the example app.
 * HTTP/1.1 is served by hand over an SSLServerSocket: com.sun.net.httpserver would send the part
 * header as "Etag", and RequestImp looks it up spelt "ETag".
 */
package com.dravovik.crashkit.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class ObjectStorageStub implements AutoCloseable {
    public static final String KEYSTORE_PASSWORD = "changeit";

    public static final String AUTH_COS = "cos";
    public static final String AUTH_S3 = "s3";
    public static final String AUTH_NONE = "none";

    /** One request the storage received. */
    public static final class Request {
        public final String method;
        public final String path;
        /** Raw query, "" when none. */
        public final String query;
        /** AUTH_COS, AUTH_S3 or AUTH_NONE, from the Authorization header. */
        public final String auth;
        /** Request headers (names case-insensitive, first value). */
        public final Map<String, String> headers;
        /** The status answered. */
        public final int status;

        Request(String method, String path, String query, String auth, Map<String, String> headers, int status) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.auth = auth;
            this.headers = headers;
            this.status = status;
        }
    }

    private static final class Upload {
        final String path;
        final Map<Integer, byte[]> parts = new ConcurrentHashMap<>();

        Upload(String path) {
            this.path = path;
        }
    }

    private static final Pattern PART = Pattern.compile("<Part>(.*?)</Part>", Pattern.DOTALL);
    private static final Pattern PART_NUMBER = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>");
    private static final Pattern ETAG = Pattern.compile("<ETag>(.*?)</ETag>", Pattern.DOTALL);

    private final SSLServerSocket server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final String bucket;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> partFailures = new ConcurrentHashMap<>();
    private final List<String> requestLog = new CopyOnWriteArrayList<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile boolean omitUploadId;

    private ObjectStorageStub(SSLServerSocket server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
        this.bucket = "crashkit-" + hex(randomBytes(4));
    }

    /** Binds HTTPS on 127.0.0.1 (ephemeral port) with the key store at System property "stub.keystore". */
    public static ObjectStorageStub start() throws Exception {
        String keystorePath = System.getProperty("stub.keystore");
        if (keystorePath == null || keystorePath.isEmpty()) {
            throw new IllegalStateException("System property stub.keystore is not set");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        SSLServerSocket server = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ObjectStorageStub");
            t.setDaemon(true);
            return t;
        });
        ObjectStorageStub stub = new ObjectStorageStub(server, executor);
        executor.execute(stub::acceptLoop);
        return stub;
    }

    /** "127.0.0.1:<port>", the token's domain. */
    public String domain() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** Stored objects by path (e.g. "/abc/appId/file.zip"). */
    public Map<String, byte[]> objects() {
        return Collections.unmodifiableMap(objects);
    }

    /** Every request as "METHOD /path" or "METHOD /path?query", in arrival order. */
    public List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    /** Every request with its auth style, headers and answered status, in arrival order. */
    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Answers 500 to the next `times` uploads of part `partNumber`. */
    public void failPart(int partNumber, int times) {
        partFailures.put(partNumber, times);
    }

    /** Answers 200 without an UploadId to the next multipart starts while set. */
    public void omitUploadId(boolean omit) {
        omitUploadId = omit;
    }

    /** The token map a crash server hands out (ResponsePkg.reserved) pointing at this storage. */
    public Map<String, String> token(int vendor) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, String> token = new LinkedHashMap<>();
        token.put("bucket", bucket);
        token.put("region", vendor == 1 ? "us-east-1" : "local-region-1");
        token.put("domain", domain());
        token.put("tmpSecretId", "AKID" + hex(randomBytes(12)));
        token.put("tmpSecretKey", Base64.getEncoder().encodeToString(randomBytes(24)));
        token.put("sessionToken", hex(randomBytes(32)));
        token.put("vendor", Integer.toString(vendor));
        token.put("startTime", Long.toString(now));
        token.put("expiredTime", Long.toString(now + 3600));
        token.put("serverTime", Long.toString(now));
        return token;
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        executor.shutdownNow();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                executor.execute(() -> serve(socket));
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    /** One request per connection, answered with "Connection: close". */
    private void serve(Socket socket) {
        // This stub serves one request per connection and then closes it, unlike COS and S3, which
        // keep HTTP/1.1 connections open for further requests.
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            String[] tokens = requestLine.split(" ");
            if (tokens.length < 2) {
                return;
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.putIfAbsent(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            String length = headers.get("Content-Length");
            byte[] body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));

            String method = tokens[0];
            String target = tokens[1];
            int q = target.indexOf('?');
            String query = q < 0 ? "" : target.substring(q + 1);
            String path;
            try {
                path = new URI(q < 0 ? target : target.substring(0, q)).getPath();
            } catch (URISyntaxException e) {
                path = q < 0 ? target : target.substring(0, q);
            }
            requestLog.add(method + " " + path + (query.isEmpty() ? "" : "?" + query));
            Answer answer = route(method, path, parseQuery(query), headers, body);
            requests.add(new Request(method, path, query, authStyle(headers.get("Authorization")),
                    Collections.unmodifiableMap(headers), answer.status));
            writeAnswer(s.getOutputStream(), answer);
        } catch (IOException | RuntimeException ignored) {
            // the client went away or sent something unreadable
        }
    }

    private static void writeAnswer(OutputStream out, Answer answer) throws IOException {
        byte[] body = answer.body == null ? new byte[0] : answer.body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(answer.status).append(' ').append(reason(answer.status)).append("\r\n");
        if (answer.etag != null) {
            head.append("ETag: ").append(answer.etag).append("\r\n");
        }
        if (body.length > 0) {
            head.append("Content-Type: application/xml\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 404:
                return "Not Found";
            default:
                return "Internal Server Error";
        }
    }

    /** A header line without its CRLF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static final class Answer {
        final int status;
        final String body;
        final String etag;

        Answer(int status, String body, String etag) {
            this.status = status;
            this.body = body;
            this.etag = etag;
        }
    }

    /**
     * No signature is checked here: authStyle only classifies the Authorization header, so
     * requests with wrong credentials or none pass. COS and S3 reject a request whose signature
     * does not match.
     */
    private Answer route(String method, String path, Map<String, String> params, Map<String, String> headers,
                         byte[] body) {
        String contentMd5 = headers.get("Content-MD5");
        if (contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(md5(body)))) {
            return error(400, "BadDigest", "Content-MD5 does not match the body");
        }
        // The object is keyed by path alone, and neither the Host nor the bucket is compared with
        // this stub's bucket, where S3 answers NoSuchBucket for a bucket that does not exist.
        if ("PUT".equals(method) && params.isEmpty()) {
            objects.put(path, body);
            return new Answer(200, null, quote(hex(md5(body))));
        }
        if ("POST".equals(method) && params.containsKey("uploads")) {
            if (omitUploadId) {
                return new Answer(200, "<InitiateMultipartUploadResult></InitiateMultipartUploadResult>", null);
            }
            String uploadId = hex(randomBytes(16));
            uploads.put(uploadId, new Upload(path));
            return new Answer(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<InitiateMultipartUploadResult>"
                    + "<Bucket>" + bucket + "</Bucket><Key>" + path.substring(1) + "</Key>"
                    + "<UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>", null);
        }
        if ("PUT".equals(method) && params.containsKey("partNumber") && params.containsKey("uploadId")) {
            Upload upload = uploads.get(params.get("uploadId"));
            if (upload == null || !upload.path.equals(path)) {
                return error(404, "NoSuchUpload", "No such upload");
            }
            int partNumber;
            try {
                partNumber = Integer.parseInt(params.get("partNumber"));
            } catch (NumberFormatException e) {
                return error(400, "InvalidArgument", "Bad partNumber");
            }
            if (takeFailure(partNumber)) {
                return error(500, "InternalError", "Injected failure of part " + partNumber);
            }
            // Parts of any size are accepted and later joined, unlike S3, which refuses to
            // complete an upload when a part other than the last is under 5 MiB.
            upload.parts.put(partNumber, body);
            return new Answer(200, null, quote(hex(md5(body))));
        }
        if ("POST".equals(method) && params.containsKey("uploadId")) {
            Upload upload = uploads.get(params.get("uploadId"));
            if (upload == null || !upload.path.equals(path)) {
                return error(404, "NoSuchUpload", "No such upload");
            }
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            Matcher parts = PART.matcher(new String(body, StandardCharsets.UTF_8));
            int count = 0;
            while (parts.find()) {
                Matcher number = PART_NUMBER.matcher(parts.group(1));
                Matcher etag = ETAG.matcher(parts.group(1));
                if (!number.find() || !etag.find()) {
                    return error(400, "MalformedXML", "Part without PartNumber or ETag");
                }
                byte[] part = upload.parts.get(Integer.parseInt(number.group(1)));
                if (part == null || !unquote(etag.group(1)).equals(hex(md5(part)))) {
                    return error(400, "InvalidPart", "Part " + number.group(1) + " missing or ETag mismatch");
                }
                joined.write(part, 0, part.length);
                count++;
            }
            if (count == 0) {
                return error(400, "MalformedXML", "No parts listed");
            }
            byte[] object = joined.toByteArray();
            objects.put(path, object);
            uploads.remove(params.get("uploadId"));
            String etag = quote(hex(md5(object)) + "-" + count);
            return new Answer(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CompleteMultipartUploadResult>"
                    + "<Location>" + domain() + path + "</Location><Bucket>" + bucket + "</Bucket>"
                    + "<Key>" + path.substring(1) + "</Key><ETag>" + etag + "</ETag>"
                    + "</CompleteMultipartUploadResult>", null);
        }
        return error(400, "InvalidRequest", "Unsupported request " + method + " " + params.keySet());
    }

    private synchronized boolean takeFailure(int partNumber) {
        Integer left = partFailures.get(partNumber);
        if (left == null || left <= 0) {
            return false;
        }
        partFailures.put(partNumber, left - 1);
        return true;
    }

    private static Answer error(int status, String code, String message) {
        return new Answer(status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                + "</Code><Message>" + message + "</Message></Error>", null);
    }

    private static String authStyle(String authorization) {
        if (authorization == null) {
            return AUTH_NONE;
        }
        if (authorization.startsWith("q-sign-algorithm=sha1")) {
            return AUTH_COS;
        }
        if (authorization.startsWith("AWS4-HMAC-SHA256")) {
            return AUTH_S3;
        }
        return AUTH_NONE;
    }

    /** "uploads", "uploads=" and "a=1&b=2" alike; values are taken as sent. */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                params.put(pair, "");
            } else {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    private static String quote(String s) {
        return "\"" + s + "\"";
    }

    private static String unquote(String s) {
        String t = s.trim().replace("&quot;", "\"");
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            t = t.substring(1, t.length() - 1);
        }
        return t;
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
