/*
 * computeSignature stamps the date and Host into the caller's header map, builds a canonical
 * request from the method, encoded path, sorted query, every header in the map and the caller's
 * body hash, and signs its SHA-256 hex with the date and scope. The signing key is a chain of
 * HMAC-SHA256 steps starting from the secret. One instance is fixed to an endpoint, method,
 * service and region, and the helpers are static and stateless, so it can sign many requests. A
 * header added to the map after signing is not covered by SignedHeaders.
 */
package com.dravovik.crashkit.crashreport.common.upload;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS Signature Version 4, carried in the Authorization header.
 */
public class Aws4SignerForAuthorizationHeader {
    /**
     * SCHEME and ALGORITHM join as AWS4-HMAC-SHA256, the first line of the string to sign and the
     * start of the header value; SCHEME also prefixes the secret.
     */
    public static final String SCHEME = "AWS4";
    public static final String ALGORITHM = "HMAC-SHA256";
    public static final String TERMINATOR = "aws4_request";
    /**
     * Basic ISO 8601 form with no separators: eight date digits, T, six time digits, Z, always in
     * UTC.
     */
    public static final String ISO8601_FORMAT = "yyyyMMdd'T'HHmmss'Z'";
    public static final String DATE_STAMP_FORMAT = "yyyyMMdd";

    private final URL endpointUrl;
    private final String httpMethod;
    private final String serviceName;
    private final String regionName;

    public Aws4SignerForAuthorizationHeader(URL endpointUrl, String httpMethod, String serviceName, String regionName) {
        this.endpointUrl = endpointUrl;
        this.httpMethod = httpMethod;
        this.serviceName = serviceName;
        this.regionName = regionName;
    }

    /**
     * Puts "x-amz-date" (now plus timeGap, UTC) and "Host" into headers, which the caller then
     * sends, and returns the Authorization header value. queryParameters may be null.
     */
    public String computeSignature(Map<String, String> headers, Map<String, String> queryParameters, String bodyHash,
                                   String awsAccessKey, String awsSecretKey, long timeGap) {
        // timeGap milliseconds are added to the device clock; both strings come from this one
        // instant, so the scope's date stamp always matches x-amz-date.
        Date now = new Date(System.currentTimeMillis() + timeGap);
        // New formatters on each call, since SimpleDateFormat is not thread-safe; the explicit UTC
        // zone keeps the device time zone out of the stamps.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(ISO8601_FORMAT, Locale.US);
        dateTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        SimpleDateFormat dateStampFormat = new SimpleDateFormat(DATE_STAMP_FORMAT, Locale.US);
        dateStampFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        String dateTime = dateTimeFormat.format(now);
        String dateStamp = dateStampFormat.format(now);

        // Written into the map before header names are read, so both headers are signed; names are
        // lower-cased only in the canonical copies.
        headers.put("x-amz-date", dateTime);
        String hostHeader = endpointUrl.getHost();
        // getPort is -1 when the URL names no port; an explicit port is appended, giving host:9000
        // for a URL with port 9000.
        if (endpointUrl.getPort() != -1) {
            hostHeader = hostHeader + ":" + endpointUrl.getPort();
        }
        headers.put("Host", hostHeader);

        String signedHeaders = getCanonicalizeHeaderNames(headers);
        // The header block already ends each entry with a newline, so the extra one leaves the
        // blank line the format needs; bodyHash is used verbatim and must be the hex SHA-256 the
        // caller computed.
        String canonicalRequest = httpMethod + "\n"
                + getCanonicalizedResourcePath(endpointUrl) + "\n"
                + getCanonicalizedQueryString(queryParameters) + "\n"
                + getCanonicalizedHeaderString(headers) + "\n"
                + signedHeaders + "\n"
                + bodyHash;

        String scope = dateStamp + "/" + regionName + "/" + serviceName + "/" + TERMINATOR;
        String stringToSign = SCHEME + "-" + ALGORITHM + "\n" + dateTime + "\n" + scope + "\n"
                + BinaryUtils.toHex(sha256(canonicalRequest));

        // Each HMAC output keys the next step, so the key depends on secret, date, region and
        // service in that order.
        byte[] kSecret = (SCHEME + awsSecretKey).getBytes(StandardCharsets.UTF_8);
        byte[] kDate = hmacSha256(kSecret, dateStamp);
        byte[] kRegion = hmacSha256(kDate, regionName);
        byte[] kService = hmacSha256(kRegion, serviceName);
        byte[] kSigning = hmacSha256(kService, TERMINATOR);
        String signature = BinaryUtils.toHex(hmacSha256(kSigning, stringToSign));

        return SCHEME + "-" + ALGORITHM + " Credential=" + awsAccessKey + "/" + scope
                + ", SignedHeaders=" + signedHeaders
                + ", Signature=" + signature;
    }

    /** Lower-case header names, sorted, joined by ';'. */
    private static String getCanonicalizeHeaderNames(Map<String, String> headers) {
        List<String> names = new ArrayList<String>();
        for (String name : headers.keySet()) {
            names.add(name.toLowerCase(Locale.US));
        }
        Collections.sort(names);
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(name);
        }
        return sb.toString();
    }

    /** One "name:value\n" per header: lower-case name, trimmed value with inner spaces folded, sorted. */
    private static String getCanonicalizedHeaderString(Map<String, String> headers) {
        // The TreeMap sorts by lower-cased name; whitespace runs fold to one space, so '  a   b '
        // becomes 'a b'.
        SortedMap<String, String> sorted = new TreeMap<String, String>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            sorted.put(entry.getKey().toLowerCase(Locale.US), entry.getValue().trim().replaceAll("\\s+", " "));
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append("\n");
        }
        return sb.toString();
    }

    /** The URL path, encoded with '/' kept; "/" when empty. */
    private static String getCanonicalizedResourcePath(URL endpoint) {
        String path = endpoint.getPath();
        // getPath excludes the query and is empty for a URL with only a host, which canonicalises
        // to /.
        if (path == null || path.isEmpty()) {
            return "/";
        }
        String encodedPath = urlEncode(path, true);
        return encodedPath.startsWith("/") ? encodedPath : "/" + encodedPath;
    }

    /** Encoded "key=value" pairs sorted by encoded key, joined by '&'; "" for none. */
    private static String getCanonicalizedQueryString(Map<String, String> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return "";
        }
        SortedMap<String, String> sorted = new TreeMap<String, String>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            sorted.put(urlEncode(entry.getKey(), false), urlEncode(entry.getValue(), false));
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    /** RFC 3986 encoding: unreserved characters stay, space is %20, '/' stays when keepPathSlash. */
    private static String urlEncode(String url, boolean keepPathSlash) {
        String encoded;
        try {
            // URLEncoder does form encoding: space to +, * kept, ~ escaped. The replacements turn
            // that into RFC 3986, so 'a b*~' becomes 'a%20b%2A~'; a literal + was already %2B, so
            // only spaces are hit.
            encoded = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding is not supported.", e);
        }
        encoded = encoded.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        if (keepPathSlash) {
            // Path mode restores slashes, so '/a b/c' becomes '/a%20b/c'.
            encoded = encoded.replace("%2F", "/");
        }
        return encoded;
    }

    private static byte[] sha256(String data) {
        try {
            // Checked failures are rethrown unchecked, so computeSignature declares no exceptions.
            return MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException("Unable to compute hash: " + e.getMessage(), e);
        }
    }

    private static byte[] hmacSha256(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException("Unable to calculate a request signature: " + e.getMessage(), e);
        }
    }
}
