package com.dravovik.crashkit.crashreport.common.utils;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * cosSignature against values worked out step by step from the COS signing rules.
 */
public class AttachmentUtilTest {
    private static final String SECRET_ID = "AKIDexampleSecretId";
    private static final String SECRET_KEY = "exampleSecretKey";
    private static final long START = 1700000000L;
    private static final long END = 1700000900L;

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String hmacSha1Hex(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String sha1Hex(String data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-1").digest(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** Signature steps with the list strings written out by hand. */
    private static String expected(String httpString, String headerList, String paramList) throws Exception {
        String keyTime = START + ";" + END;
        String signKey = hmacSha1Hex(SECRET_KEY, keyTime);
        String stringToSign = "sha1\n" + keyTime + "\n" + sha1Hex(httpString) + "\n";
        String signature = hmacSha1Hex(signKey, stringToSign);
        return "q-sign-algorithm=sha1&q-ak=" + SECRET_ID
                + "&q-sign-time=" + keyTime + "&q-key-time=" + keyTime
                + "&q-header-list=" + headerList + "&q-url-param-list=" + paramList
                + "&q-signature=" + signature;
    }

    @Test
    public void cosSignatureWithParams() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Host", "bucket-1250000000.storage.example.com");
        headers.put("Content-MD5", "1B2M2Y8AsgTpgAmY7PhCfg==");
        Map<String, String> params = new HashMap<>();
        params.put("uploadId", "a b*~/");
        params.put("partNumber", "2");

        // Keys lower-cased and sorted, values RFC 3986 encoded.
        String httpString = "put\n"
                + "/0123456789abcdef/app/1a2b3c4d.zip\n"
                + "partnumber=2&uploadid=a%20b%2A~%2F\n"
                + "content-md5=1B2M2Y8AsgTpgAmY7PhCfg%3D%3D&host=bucket-1250000000.storage.example.com\n";
        String want = expected(httpString, "content-md5;host", "partnumber;uploadid");

        String got = AttachmentUtil.cosSignature(SECRET_KEY, SECRET_ID, params, headers, "PUT", START, END,
                "/0123456789abcdef/app/1a2b3c4d.zip");
        assertEquals(want, got);
    }

    @Test
    public void cosSignatureWithoutParamsUsesEmptyParamList() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Host", "127.0.0.1:8443");

        String httpString = "post\n/p/a/v.zip\n\nhost=127.0.0.1%3A8443\n";
        String want = expected(httpString, "host", "");

        String got = AttachmentUtil.cosSignature(SECRET_KEY, SECRET_ID, headers, "POST", START, END, "/p/a/v.zip");
        assertEquals(want, got);
    }
}
