package com.dravovik.crashkit.crashreport.common.utils;

import android.util.Base64;

import com.dravovik.crashkit.crashreport.common.upload.BinaryUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes, base64 and the COS request signature for attachment uploads.
 */
public class AttachmentUtil {
    private static final int BUFFER_SIZE = 8 * 1024;

    public static byte[] getUtf8Byte(String str) {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    public static String toBase64String(String str) {
        return Base64.encodeToString(getUtf8Byte(str), Base64.NO_WRAP);
    }

    /** Lower-case hex MD5 of the string's UTF-8 bytes (32 chars), or null on failure. */
    public static String toMd5String(String str) {
        try {
            return BinaryUtils.toHex(MessageDigest.getInstance("MD5").digest(getUtf8Byte(str)));
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    /** Base64 of the MD5 of the string's UTF-8 bytes, or null on failure. */
    public static String toMd5ByteToBase64String(String str) {
        return toMd5ByteToBase64String(getUtf8Byte(str));
    }

    /** Base64 of the MD5 of the bytes, or null on failure. */
    public static String toMd5ByteToBase64String(byte[] data) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("MD5").digest(data), Base64.NO_WRAP);
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    /** Base64 of the MD5 of bytes [offset, offset+len) of the file, or null on failure. */
    public static String toMd5ByteToBase64String(File file, long offset, long len) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digestFileRange(md, file, offset, len);
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    /** Lower-case hex SHA-256 of bytes [offset, offset+len) of the file, or null on failure. */
    public static String toSha256ByteToHexString(File file, long offset, long len) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            digestFileRange(md, file, offset, len);
            return BinaryUtils.toHex(md.digest());
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    /**
     * Writes bytes [offset, offset+len) of the file to os; fewer when the file ends first.
     */
    public static void writeFileContentToOutputStream(File file, long offset, long len, OutputStream os) throws IOException {
        // A missing file throws here, before os is touched. A len of 0 or less writes nothing but
        // still flushes.
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            raf.seek(offset);
            byte[] buffer = new byte[BUFFER_SIZE];
            long left = len;
            while (left > 0) {
                // The min keeps the cast in int range: at most 8192 per read.
                int read = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
                // End of file before len bytes: stop quietly, so os receives fewer bytes and no
                // error is raised.
                if (read < 0) {
                    break;
                }
                os.write(buffer, 0, read);
                left -= read;
            }
            os.flush();
        } finally {
            raf.close();
        }
    }

    /**
     * Streams the range into the digest chunk by chunk, so the file is never held in memory whole.
     */
    private static void digestFileRange(final MessageDigest md, File file, long offset, long len) throws IOException {
        writeFileContentToOutputStream(file, offset, len, new OutputStream() {
            @Override
            public void write(int b) {
                md.update((byte) b);
            }

            @Override
            public void write(byte[] b, int off, int n) {
                md.update(b, off, n);
            }
        });
    }

    /**
     * The COS signature of a request without url parameters.
     */
    public static String cosSignature(String secretKey, String secretId, Map<String, String> headers, String method,
                                      long start, long end, String uriPath) {
        return cosSignature(secretKey, secretId, new HashMap<String, String>(), headers, method, start, end, uriPath);
    }

    /**
     * The COS request signature (the Authorization value), valid from start to end (seconds):
     * SignKey = HMAC-SHA1(secretKey, "start;end"); HttpString = method, path, params and headers
     * (keys url-encoded and lower-cased, sorted, values url-encoded); StringToSign = "sha1",
     * KeyTime and the SHA-1 of HttpString; Signature = HMAC-SHA1(SignKey, StringToSign).
     */
    public static String cosSignature(String secretKey, String secretId, Map<String, String> params,
                                      Map<String, String> headers, String method, long start, long end, String uriPath) {
        try {
            String keyTime = start + ";" + end;
            // SignKey is the hex text of the HMAC. That text's UTF-8 bytes, not the raw digest,
            // key the final HMAC.
            String signKey = BinaryUtils.toHex(hmacSha1(getUtf8Byte(secretKey), keyTime));

            // A null map signs as empty: no pairs and an empty key list.
            TreeMap<String, String> sortedParams = toSortedEncoded(params);
            TreeMap<String, String> sortedHeaders = toSortedEncoded(headers);

            // The method is lower-cased; uriPath goes in as given, unencoded. Each of the four
            // parts ends with "\n", the last one too.
            String httpString = method.toLowerCase(Locale.ROOT) + "\n" + uriPath + "\n"
                    + joinPairs(sortedParams) + "\n" + joinPairs(sortedHeaders) + "\n";
            String stringToSign = "sha1\n" + keyTime + "\n"
                    + BinaryUtils.toHex(MessageDigest.getInstance("SHA-1").digest(getUtf8Byte(httpString))) + "\n";
            String signature = BinaryUtils.toHex(hmacSha1(getUtf8Byte(signKey), stringToSign));

            // secretId is not encoded. The same keyTime fills both sign-time and key-time. Both
            // key lists use the sorted, encoded, lower-cased keys, in the same order as
            // HttpString.
            return "q-sign-algorithm=sha1"
                    + "&q-ak=" + secretId
                    + "&q-sign-time=" + keyTime
                    + "&q-key-time=" + keyTime
                    + "&q-header-list=" + joinKeys(sortedHeaders)
                    + "&q-url-param-list=" + joinKeys(sortedParams)
                    + "&q-signature=" + signature;
        } catch (Throwable e) {
            ELog.error(e);
            // Any failure, for example a null secretKey or method, gives null rather than a
            // partial value.
            return null;
        }
    }

    /** Keys url-encoded then lower-cased, values url-encoded, sorted by key. */
    private static TreeMap<String, String> toSortedEncoded(Map<String, String> map) throws UnsupportedEncodingException {
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Lower-casing after encoding also lower-cases %XX escapes: "Content-Type" gives
                // "content-type", "A B" gives "a%20b". Keys equal after this collapse to one;
                // which value survives follows the map's iteration order.
                sorted.put(urlEncode(entry.getKey()).toLowerCase(Locale.ROOT), urlEncode(entry.getValue()));
            }
        }
        return sorted;
    }

    private static String joinPairs(TreeMap<String, String> sorted) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    private static String joinKeys(TreeMap<String, String> sorted) {
        StringBuilder sb = new StringBuilder();
        for (String key : sorted.keySet()) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(key);
        }
        return sb.toString();
    }

    /** RFC 3986 encoding: unreserved characters stay, space is %20. */
    private static String urlEncode(String str) throws UnsupportedEncodingException {
        // A null key or value is signed as the empty string.
        if (str == null) {
            return "";
        }
        // URLEncoder does form encoding: space becomes '+', '*' stays and '~' becomes %7E. The
        // replacements turn that into RFC 3986, e.g. "a b*~" becomes "a%20b%2A~". A literal '+' in
        // the input is already %2B, so only spaces are hit.
        return URLEncoder.encode(str, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static byte[] hmacSha1(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(getUtf8Byte(data));
    }
}
