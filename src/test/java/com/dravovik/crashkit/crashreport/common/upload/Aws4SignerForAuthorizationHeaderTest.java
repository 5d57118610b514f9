package com.dravovik.crashkit.crashreport.common.upload;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * SigV4 against the documented S3 GET example, and against an independent step-by-step
 * computation for a request with a port and query parameters.
 */
public class Aws4SignerForAuthorizationHeaderTest {
    private static final String ACCESS_KEY = "AKIAIOSFODNN7EXAMPLE";
    private static final String SECRET_KEY = "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY";
    private static final String EMPTY_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void documentedGetObjectExample() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Range", "bytes=0-9");
        headers.put("x-amz-content-sha256", EMPTY_SHA256);
        // 2013-05-24T00:00:00Z; the call happens well within the same second.
        long timeGap = 1369353600000L - System.currentTimeMillis();

        Aws4SignerForAuthorizationHeader signer = new Aws4SignerForAuthorizationHeader(
                new URL("https://examplebucket.s3.amazonaws.com/test.txt"), "GET", "s3", "us-east-1");
        String auth = signer.computeSignature(headers, null, EMPTY_SHA256, ACCESS_KEY, SECRET_KEY, timeGap);

        assertEquals("20130524T000000Z", headers.get("x-amz-date"));
        assertEquals("examplebucket.s3.amazonaws.com", headers.get("Host"));
        assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, "
                        + "SignedHeaders=host;range;x-amz-content-sha256;x-amz-date, "
                        + "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41",
                auth);
    }

    @Test
    public void multipartPutWithPortAndQuery() throws Exception {
        String body = "part body";
        String bodyHash = hex(MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)));
        Map<String, String> headers = new HashMap<>();
        headers.put("x-amz-content-sha256", bodyHash);
        headers.put("content-length", "" + body.length());
        headers.put("X-Amz-Security-Token", "  token  with   spaces ");
        Map<String, String> query = new HashMap<>();
        query.put("uploadId", "u/1 2");
        query.put("partNumber", "3");

        Aws4SignerForAuthorizationHeader signer = new Aws4SignerForAuthorizationHeader(
                new URL("https://127.0.0.1:8443/0123456789abcdef/app/my file.zip?partNumber=3&uploadId=u"),
                "PUT", "s3", "ap-east-1");
        String auth = signer.computeSignature(headers, query, bodyHash, ACCESS_KEY, SECRET_KEY, 0);

        String amzDate = headers.get("x-amz-date");
        assertEquals("127.0.0.1:8443", headers.get("Host"));
        String dateStamp = amzDate.substring(0, 8);

        // Canonical request written out by hand.
        String canonicalRequest = "PUT\n"
                + "/0123456789abcdef/app/my%20file.zip\n"
                + "partNumber=3&uploadId=u%2F1%202\n"
                + "content-length:9\n"
                + "host:127.0.0.1:8443\n"
                + "x-amz-content-sha256:" + bodyHash + "\n"
                + "x-amz-date:" + amzDate + "\n"
                + "x-amz-security-token:token with spaces\n"
                + "\n"
                + "content-length;host;x-amz-content-sha256;x-amz-date;x-amz-security-token\n"
                + bodyHash;
        String scope = dateStamp + "/ap-east-1/s3/aws4_request";
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                + hex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
        byte[] key = hmac(("AWS4" + SECRET_KEY).getBytes(StandardCharsets.UTF_8), dateStamp);
        key = hmac(key, "ap-east-1");
        key = hmac(key, "s3");
        key = hmac(key, "aws4_request");
        String signature = hex(hmac(key, stringToSign));

        assertEquals("AWS4-HMAC-SHA256 Credential=" + ACCESS_KEY + "/" + scope
                + ", SignedHeaders=content-length;host;x-amz-content-sha256;x-amz-date;x-amz-security-token"
                + ", Signature=" + signature, auth);
    }
}
