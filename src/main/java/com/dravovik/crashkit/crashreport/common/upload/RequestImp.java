package com.dravovik.crashkit.crashreport.common.upload;

import android.content.Context;
import android.net.TrafficStats;
import android.os.SystemClock;

import com.dravovik.crashkit.crashreport.common.info.CrashAttachBean;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachUpTime;
import com.dravovik.crashkit.crashreport.common.info.DeviceInfo;
import com.dravovik.crashkit.crashreport.common.info.SightPkg;
import com.dravovik.crashkit.crashreport.common.utils.AttachmentUtil;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.HttpProxyUtil;
import com.dravovik.crashkit.crashreport.common.utils.Utils;
import com.dravovik.crashkit.crashreport.common.utils.compress.CompressFactory;
import com.dravovik.crashkit.crashreport.common.utils.compress.CompressInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * 发送请求基础类，包括post，以及处理返回结果
 */
public class RequestImp {
    public static final int RETRY_TIMES = 1;

    /**
     * Base and spread of the retry back-off: the sleep before a repeated attempt is nextInt(10000)
     * + 10000, so between 10000 and 19999 ms.
     */
    public static final int RETRY_PERIOD = 10000;
    public static final int MAX_REDIRECT_TIMES = 1;

    /**
     * Applied by getHttpUrlConnection to every HTTP connection: 30000 ms to connect and, with
     * READ_TIMEOUT, 10000 ms for any single blocking read.
     */
    public static final int CONNECT_TIMEOUT = 30000;

    public static final int READ_TIMEOUT = 10000;

    /**
     * Set by request() only when a response returns HTTP 200, from getResponseHeaders. Because the
     * object is a shared singleton, the field holds the headers of the latest such call and stays
     * null until then. It is also null when that response had no header fields.
     */
    public Map<String, String> responseHeaders = null;

    /**
     * Used only to ask DeviceInfo for the current network type before each attempt; a null network
     * type stops the attempt.
     */
    protected Context mContext;

    private static RequestImp instance;

    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private RequestImp(Context context) {
        mContext = context;
    }

    /**
     * 获取单例
     *
     * @param context Context
     * @return 返回单例
     */
    public static RequestImp getInstance(Context context) {
        // The first Context passed in is kept for the life of the process; later calls return that
        // same object and ignore their argument.
        if (instance == null) {
            instance = new RequestImp(context);
        }
        return instance;
    }

    /**
     * 获取URL返回的头
     *
     * @param httpUrlConnection 返回连接对象
     * @return 返回的头
     */
    private Map<String, String> getResponseHeaders(HttpURLConnection httpUrlConnection) {
        // Flattens the multi-valued header map to its first value per name, for request() and for
        // the ETag lookup in requestAttachMultipartUpload.
        HashMap<String, String> hashMap = new HashMap<String, String>();
        Map<String, List<String>> headerFields = httpUrlConnection.getHeaderFields();
        // No headers at all gives null rather than an empty map, so callers must check for null
        // before a lookup.
        if (headerFields == null || headerFields.size() == 0) {
            return null;
        }
        Set<Map.Entry<String, List<String>>> entrys = headerFields.entrySet();
        Iterator<Map.Entry<String, List<String>>> it = entrys.iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<String>> entry = it.next();
            String key = entry.getKey();
            List<String> value = entry.getValue();
            // Headers with an empty value list are dropped. Only the first value is kept, so a
            // repeated header such as Set-Cookie loses its later values.
            if (value != null && value.size() > 0) {
                // Only a key spelled "status" in any case is folded to lower case. Every other key
                // keeps the case HttpURLConnection returned, so a later map.get("ETag") matches
                // only that exact spelling. The status line, which HttpURLConnection reports under
                // a null key, is stored under null in the HashMap.
                if (key != null && key.toLowerCase().equals("status")) {
                    hashMap.put(key.toLowerCase(), value.get(0));
                } else {
                    hashMap.put(key, value.get(0));
                }
            }
        }
        return hashMap;
    }

    /**
     * 获取HttpUrlConnection
     *
     * @param netType  网络类型
     * @param destUrl  目标URL
     * @return HttpUrlConnection
     */
    protected HttpURLConnection getHttpUrlConnection(String netType, String destUrl) {
        try {
            // A malformed URL throws here and ends up in the catch below, so the caller receives
            // null rather than an exception.
            URL url = new URL(destUrl);
            Proxy proxy = HttpProxyUtil.getHttpProxy();
            HttpURLConnection conn;
            // Proxy choice in order: the proxy reported by HttpProxyUtil; then, when the network
            // type contains "wap", the JVM http.proxyHost/http.proxyPort properties; otherwise a
            // direct connection.
            if (proxy != null) {
                conn = (HttpURLConnection) url.openConnection(proxy);
            } else if (netType != null && netType.toLowerCase(Locale.US).contains("wap")) {
                String proxyHost = System.getProperty("http.proxyHost");
                String proxyPort = System.getProperty("http.proxyPort");
                // If http.proxyPort is unset, Integer.parseInt(null) throws NumberFormatException,
                // which the catch turns into a null return.
                InetSocketAddress sa = new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort));
                Proxy wapProxy = new Proxy(Proxy.Type.HTTP, sa);
                conn = (HttpURLConnection) url.openConnection(wapProxy);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // Output is enabled so the execute helpers can call getOutputStream. The POST method
            // set here is overridden to PUT by the attachment upload helpers.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            // Redirects are not followed automatically, so a 3xx reaches the caller, which reads
            // Location itself and counts the redirect against its own limit.
            conn.setInstanceFollowRedirects(false); // disable the redirect
            return conn;
        } catch (Throwable e) {
            ELog.error(e);
        }
        return null;
    }

    /**
     * 方法名称 readResponse <br>
     * 功能描述 HttpURLConnection read服务器返回的response <br>
     * 输出参数 byte[] 返回的结果
     */
    protected byte[] readResponse(HttpURLConnection conn) {
        // A null connection gives null, so callers can pass the result of a helper without
        // checking it first.
        if (conn == null) {
            return null;
        }

        BufferedInputStream is = null;
        try {

            // getResponseCode sends the request if it has not been sent yet. Any code other than
            // 200 is read from the error stream; if that stream is null, the first read throws and
            // the catch returns null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = new BufferedInputStream(conn.getInputStream());
            } else {
                is = new BufferedInputStream(conn.getErrorStream());
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = 0;
            // Copies 1024 bytes at a time until read returns -1 at end of stream. A body of 2500
            // bytes takes reads of 1024, 1024 and 452.
            while ((length = is.read(buffer)) > 0) {
                baos.write(buffer, 0, length);
            }

            baos.flush();

            // An empty response body gives an empty array, not null; null means the read failed.
            return baos.toByteArray();
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Throwable e) {// 不影响主流程，故在此捕获
                ELog.error(e);
            }
        }

    }

    /**
     * 方法名称: tcpRequest 功能描述 TCP 网络请求 <br>
     * 输入参数 destUrl 请求URL, request SightPkg.RequestPkg, task 请求任务, headers http
     * headers<br>
     * 输出参数 请求的结果
     */
    public byte[] tcpRequest(String destUrl, SightPkg.RequestPkg request, UploadTask task, Map<String, String> headers) {
        // A null URL fails before any network check, and the task gets no onSend or onReceived
        // call.
        if (destUrl == null) {
            ELog.error("Failed for no URL.");
            return null;
        }
        byte[] body = null;
        Socket socket = null;
        // 获取请求网络类型
        String netType = DeviceInfo.getNetWorkType(mContext);
        // A null network type means no usable network: the method returns before building or
        // sending anything, and the task is not notified.
        if (netType == null) {
            ELog.warn("Failed to request for network not avail");
            return null; // 没有可以的网络
        }
        try {
            //添加协议头
            Map<String, String> newHeaders = new HashMap<String, String>(headers);
            newHeaders.put("wup_version", "3.0");
            // A37 and A38 both carry the URL-encoded network type, the same pair executePost sets
            // on HTTP requests.
            newHeaders.put("A37", URLEncoder.encode(netType, "utf-8"));
            newHeaders.put("A38", URLEncoder.encode(netType, "utf-8"));
            // The extra headers go into a copy built from the caller's package, so the request
            // object passed in is left as it was.
            SightPkg.RequestPkg.Builder builder = SightPkg.RequestPkg.newBuilder(request);
            builder.putAllHeaders(newHeaders);
            //压缩数组
            CompressInterface compress = CompressFactory.getCompress(2);
            if (compress == null) {
                throw new Exception("CompressFactory getCompress failed!");
            }
            // The package is encoded and then compressed; sendSize, the value reported to onSend
            // and written as the frame length, is the compressed length.
            byte[] requestBuf = compress.zip(ProtocolHelper.encode2SendDatas(builder.build()));
            int sendSize = requestBuf.length;
            URL url = new URL(destUrl);
            String host = url.getHost();
            ELog.debug("TCP request: %s, send: %d (pid=%d | tid=%d)", host, sendSize, android.os.Process.myPid(),
                    android.os.Process.myTid());
            task.onSend(host, sendSize, netType);
            // Sockets opened on this thread are counted under a tag equal to the thread id, for
            // Android traffic statistics.
            TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
            //建立socket链接
            socket = new Socket();
            // Only the host of destUrl is used. The scheme, port and path are ignored, and the
            // connection always goes to port 8085 with a 5000 ms connect timeout.
            socket.connect(new InetSocketAddress(host, 8085), 5000);
            // A blocking read that gets nothing for 5000 ms throws, so a server that stalls after
            // the length header cannot hang this thread past the deadline below.
            socket.setSoTimeout(5000);
            //写入数据
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Frame layout: a 4-byte big-endian length from DataOutputStream.writeInt, followed by
            // the compressed bytes. The reply is read back in the same layout.
            out.writeInt(sendSize);
            out.write(requestBuf);
            out.flush();

            //读取数据
            long startTime = System.currentTimeMillis();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // -1 marks that the 4-byte length header of the reply has not arrived yet.
            int responseSize = -1;
            int totalBytesRead = 0;
            ByteArrayOutputStream received = null;
            byte[] chunk = new byte[1024];
            // The loop runs while the header is still missing or the body is still short. The
            // response size 0 ends it at once, with an empty body.
            while (totalBytesRead < responseSize || responseSize == -1) {
                // A wall-clock budget of 5000 ms, counted from after the request is written,
                // covers the whole reply. When it runs out, body stays null and the loop is left.
                if (System.currentTimeMillis() - startTime > 5000) {
                    ELog.error("[tcp]Socket timeout!");
                    body = null;
                    break;
                }
                if (responseSize == -1) {
                    // available() is polled without blocking, so readInt runs only when all four
                    // header bytes are buffered. Until then the loop spins and checks the deadline
                    // on each pass.
                    if (in.available() >= 4) {
                        responseSize = in.readInt();
                        ELog.error("[tcp]responseSize:" + responseSize);
                        // A negative length is treated as a corrupt frame: the IOException goes to
                        // the catch, which reports 0 received and returns null.
                        if (responseSize < 0) {
                            throw new IOException("Invalid response size: " + responseSize);
                        }
                        received = new ByteArrayOutputStream();
                    }
                } else {
                    // Each read asks for at most min(1024, remaining). With responseSize 2500 the
                    // requests are 1024, 1024 and then 452, so no bytes past the frame are
                    // consumed.
                    int bytesRead = in.read(chunk, 0, Math.min(chunk.length, responseSize - totalBytesRead));
                    // At end of stream read returns -1 and nothing is added, so the loop keeps
                    // going until the deadline ends it.
                    if (bytesRead != -1) {
                        received.write(chunk, 0, bytesRead);
                        totalBytesRead += bytesRead;
                        ELog.error("[tcp]totalBytesRead:" + totalBytesRead);
                    }
                }
            }
            // The body is returned only when exactly responseSize bytes arrived. After a timeout
            // with part of the body read, the counts differ and null is returned.
            if (received != null && totalBytesRead == responseSize) {
                body = received.toByteArray();
            }
            // Reports the size taken from the header, not the bytes actually read; it is -1 if the
            // header never arrived before the deadline.
            task.onReceived(responseSize);

        } catch (Throwable t) {
            ELog.error(t);
            task.onReceived(0);
            return null;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable tt) {
                    ELog.error(tt);
                }
            }
        }
        return body;
    }

    /**
     * 方法名称: executePost 功能描述 执行post请求 <br>
     * 输入参数 destUrl post请求URL, data post请求数据, netType post请求网络类型, headers 请求头 <br>
     * 输出参数 返回的HttpUrlConnection
     */
    protected HttpURLConnection executePost(String destUrl, byte[] data, String netType, Map<String, String> headers) {
        // Builds, sends the headers of and writes the body of a POST, then hands back the open
        // connection. The caller must read the status and disconnect.
        if (destUrl == null) {
            ELog.error("destUrl is null.");
            return null;
        }
        // Installs the default HTTPS socket factory again before each connection, as every helper
        // in this class does.
        trustAllHosts();
        HttpURLConnection conn = getHttpUrlConnection(netType, destUrl);

        if (conn == null) {
            ELog.error("Failed to get HttpURLConnection object.");
            return null; // 直接返回
        }
        //一些必要的参数头操作
        try {
            // Header values are URL-encoded as UTF-8, so a space becomes "+" on the wire. A null
            // value makes encode throw; the catch then returns null.
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), URLEncoder.encode(entry.getValue(), "utf-8"));
                }
            }
            // The network-type headers are set after the caller's headers, so they replace any A37
            // or A38 the caller passed.
            conn.setRequestProperty("A37", URLEncoder.encode(netType, "utf-8"));
            conn.setRequestProperty("A38", URLEncoder.encode(netType, "utf-8"));
            // Traffic from this thread's sockets is counted under tag 10000 by Android's traffic
            // statistics.
            TrafficStats.setThreadStatsTag(10000);
            // Opening the output stream connects and fixes the request headers, so every
            // setRequestProperty call must come before this line.
            OutputStream os = conn.getOutputStream();
            //写入数据
            if (data == null) {
                // A null payload still sends a body of one zero byte; request() reports a send
                // size of 0 in that case.
                os.write(0);
            } else {
                ELog.info("outputStream.write...");
                os.write(data);
                ELog.info("outputStream.write done");
            }
        } catch (Throwable e) {
            ELog.error(e);
            ELog.error("Failed to upload, please check your network.");
            return null; // 直接返回
        }
        // The response is not read here; request() calls getResponseCode on the returned
        // connection.
        return conn;
    }

    /**
     * 方法名称: isRedirect 功能描述 判断http 301 302 303 307 状态码是否为网络重定向 <br>
     * 输入参数 responseCode http状态码 <br>
     * 输出参数 是否为网络重定向
     */
    protected boolean isRedirect(int responseCode) {
        // Treats 301, 302, 303 and 307 as redirects; every other code, 308 included, returns
        // false.
        switch (responseCode) {
            case HttpURLConnection.HTTP_MOVED_PERM: // 301
            case HttpURLConnection.HTTP_MOVED_TEMP: // 302
            case HttpURLConnection.HTTP_SEE_OTHER: // 303
            case 307:// 307
                return true;
            default:
                return false;
        }
    }

    /**
     * <p>处理http返回的数据</p>
     * @param urlConnection http请求链接
     * @param upTime 记录上报时间段，以及相应的数据
     * @param method 日志标签，如[Upload]
     */

    private void processAttachResponse(HttpURLConnection urlConnection, CrashAttachUpTime upTime, String method,
                                       boolean isTencent) {
        // Reads the status and body of an attachment response, formats them into one message and
        // stores it in upTime. The body is consumed, so callers must not read it again.
        int responseCode = -1;
        String data;
        try {
            responseCode = urlConnection.getResponseCode();
            // A failed or empty read leaves resMsg empty but still records the status code.
            byte[] res = readResponse(urlConnection);
            data = "";
            if (res != null) {
                data = new String(res);
            }

            // For method "[Upload]", code 200 and body "ok" the result is "[attach][Upload]
            // resCode=[200] resMsg=[ok]".
            data = String.format(Locale.ROOT, "%s resCode=[%d] resMsg=[%s]", "[attach]" + method, responseCode, data);
            ELog.debug(data);

            // With the flag false the whole message goes to retMsg, where requestAttachUploadId
            // later searches it for the upload id. With true, code and message go to saveCodeMsg
            // instead and retMsg is left as it was.
            if (!isTencent) {
                upTime.retMsg = data;
            } else {
                upTime.saveCodeMsg(responseCode, data);
            }

        } catch (Throwable e) {
            // Any failure is only logged, so upTime keeps whatever it held before.
            ELog.error(e);
        }
    }
    private static void trustAllHosts() {
        // 使用系统默认的证书校验

        try {

            // init(null, null, ...) makes the context use the platform's default key and trust
            // managers, so certificates are checked as by default. The new factory becomes the
            // process-wide default for every later HttpsURLConnection.
            SSLContext sc = SSLContext.getInstance("TLS");

            sc.init(null, null, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            ELog.error(e);
        }
    }

    //上传附件object
    protected HttpURLConnection executeAttachUploadPut(String destUrl, File file, long offset, long size,
                                                       String netType, CrashAttachBean info) {
        // Uploads the byte range [offset, offset + size) of the file in one PUT, signed for the
        // vendor chosen by info.vendor.
        if (destUrl == null) {
            ELog.error("[attach][uploadPut] destUrl is null.");
            return null;
        }

        // 获取HttpURLConnection对象
        trustAllHosts();
        HttpURLConnection conn = getHttpUrlConnection(netType, destUrl);

        if (conn == null) {
            ELog.error("[attach][uploadPut] Failed to get HttpURLConnection object.");
            return null; // 直接返回
        }
        try {
            // PUT replaces the POST set in getHttpUrlConnection.
            conn.setRequestMethod("PUT");

            // Vendor 0 gets x-cos headers with an Authorization from cosSignature; vendor 1 gets
            // x-amz headers. Any other value sends the file without signature headers.
            if (info.vendor == 0) {//腾讯云

                // The MD5 covers only the same byte range that writeFileContentToOutputStream
                // sends below, so offset and size must match in both calls.
                String contentMD5 = AttachmentUtil.toMd5ByteToBase64String(file, offset, size);
                // 签名只对Host和Content-MD5去签名

                conn.setRequestProperty("Host", info.domain);
                conn.setRequestProperty("Content-MD5", contentMD5);
                conn.setRequestProperty("Content-Length", Long.toString(size));
                conn.setRequestProperty("x-cos-security-token", info.sessionToken);
                conn.setRequestProperty("x-cos-storage-class", "STANDARD_IA");
                //对象加密
                attachSse(conn, info);

                // 本地时间加上与服务端的时间差，取秒
                long timeStart = (System.currentTimeMillis() + info.serverClientTimeGap) / 1000;
                // timeStart is device epoch milliseconds plus serverClientTimeGap, in whole
                // seconds: 5,000,500 ms with a gap of 2,000 ms gives 5002. The window ends
                // COS_SIGNATURE_EXPIRES seconds later. The multipart calls instead use
                // info.tokenStartTime and tokenExpiredTime.
                long timeEnd = timeStart + CrashAttachmentManager.COS_SIGNATURE_EXPIRES;
                // The signed header values must equal the ones set on the connection above, or the
                // signature will not match the request.
                Map<String, String> header = new HashMap<String, String>();
                header.put("Content-MD5", contentMD5);
                header.put("Host", info.domain);
                String signKey = AttachmentUtil.cosSignature(info.tmpSecretKey, info.tmpSecretId, header, "PUT",
                        timeStart, timeEnd, info.uriPath);
                // 填充签名
                conn.setRequestProperty("Authorization", signKey);

            } else if (info.vendor == 1) {//亚马逊云

                // One SHA-256 hex string of the byte range serves as the x-amz-content-sha256
                // header and as the payload hash given to the signer.
                String contentSHA256 = AttachmentUtil.toSha256ByteToHexString(file, offset, size);

                // All vendor 1 headers are collected first so the signer sees exactly what will be
                // sent. Authorization is added only after signing, then every entry is copied onto
                // the connection.
                Map<String, String> putHeaders = new HashMap<String, String>();
                putHeaders.put("x-amz-content-sha256", contentSHA256);
                putHeaders.put("content-length", "" + size);
                putHeaders.put("x-amz-storage-class", "REDUCED_REDUNDANCY");//低冗余存储

                putHeaders.put("X-Amz-Security-Token", info.sessionToken);
                putHeaders.put("x-amz-server-side-encryption-customer-algorithm", "AES256");
                putHeaders.put("x-amz-server-side-encryption-customer-key", info.customerKey);
                putHeaders.put("x-amz-server-side-encryption-customer-key-MD5", info.customerKeyMd5);

                // Signs for service "s3" in info.region with no query fields, since this single
                // PUT has no query string.
                Aws4SignerForAuthorizationHeader signer = new Aws4SignerForAuthorizationHeader(new URL(destUrl), "PUT", "s3", info.region);
                String authorization = signer.computeSignature(putHeaders,
                        null,
                        contentSHA256,
                        info.tmpSecretId,
                        info.tmpSecretKey, info.serverClientTimeGap);
                putHeaders.put("Authorization", authorization);
                for (String key : putHeaders.keySet()) {
                    conn.setRequestProperty(key, putHeaders.get(key));
                }
            }

            TrafficStats.setThreadStatsTag(10000);
            // The file range is streamed only after every header is set, because opening the
            // output stream fixes the headers.
            OutputStream os = conn.getOutputStream();
            // 写入数据
            AttachmentUtil.writeFileContentToOutputStream(file, offset, size, os);

        } catch (Throwable e) {
            ELog.error(e);
            ELog.error("[attach][uploadPut] Failed to upload, please check your network.");
            return null; // 直接返回
        }
        return conn;
    }

    //分步上传 uploadID
    private HttpURLConnection executeAttachUploadIdPost(String destUrl, CrashAttachBean info, String netType) {
        // Prepares, but does not send, the POST that starts a multipart upload. No body is
        // written; the caller's getResponseCode sends it.
        try { trustAllHosts();
            //获取HttpURLConnection对象
            HttpURLConnection conn = getHttpUrlConnection(netType, destUrl);
            if (conn == null) {
                ELog.error("[attach][UploadIdPost] Failed to get HttpURLConnection object.");
                return null; // 直接返回
            }
            conn.setRequestMethod("POST");
            // Vendor 0 signs only Host, over the token's own start and expiry times rather than
            // the device clock.
            if (info.vendor == 0) {//腾讯
                //签名只对Host去签名
                conn.setRequestProperty("Host", info.domain);
                conn.setRequestProperty("x-cos-security-token", info.sessionToken);
                conn.setRequestProperty("x-cos-storage-class", "STANDARD_IA");
                //对象加密
                attachSse(conn, info);

                // The parameter map is left empty, so the "?uploads" query added by the caller is
                // not part of this signature.
                Map<String, String> param = new HashMap<String, String>();
                Map<String, String> header = new HashMap<String, String>();
                header.put("Host", info.domain);

                String signKey = AttachmentUtil.cosSignature(info.tmpSecretKey, info.tmpSecretId, param, header, "POST",
                        info.tokenStartTime, info.tokenExpiredTime, info.uriPath);
                //填充签名
                conn.setRequestProperty("Authorization", signKey);

            } else if (info.vendor == 1) {//亚马逊
                // The connection was already opened with the original destUrl, so only the URL
                // given to the signer below carries the "=", ending in "?uploads=".
                destUrl = destUrl + "=";

                // The POST has no body: the payload hash is the SHA-256 of zero bytes and
                // content-length is "0".
                byte[] requestPayload = new byte[0];
                String postContentSHA256 = BinaryUtils.toHex(MessageDigest.getInstance("SHA-256").digest(requestPayload));

                Map<String, String> postHeaders = new HashMap<String, String>();
                postHeaders.put("x-amz-content-sha256", postContentSHA256);
                postHeaders.put("content-length", "" + requestPayload.length);
                postHeaders.put("x-amz-storage-class", "REDUCED_REDUNDANCY");//低冗余存储
                postHeaders.put("X-Amz-Security-Token", info.sessionToken);
                postHeaders.put("x-amz-server-side-encryption-customer-algorithm", "AES256");
                postHeaders.put("x-amz-server-side-encryption-customer-key", info.customerKey);
                postHeaders.put("x-amz-server-side-encryption-customer-key-MD5", info.customerKeyMd5);

                Aws4SignerForAuthorizationHeader signer = new Aws4SignerForAuthorizationHeader(
                        new URL(destUrl), "POST", "s3", info.region);

                // The signed query has the key uploads with an empty value, matching the
                // "?uploads" the caller appended.
                Map<String, String> queryFields = new HashMap<String, String>();
                queryFields.put("uploads", "");
                String authorization = signer.computeSignature(postHeaders,
                        queryFields,
                        postContentSHA256,
                        info.tmpSecretId,
                        info.tmpSecretKey, info.serverClientTimeGap);

                // 给request添加必须的header
                postHeaders.put("Authorization", authorization);
                for (String key : postHeaders.keySet()) {
                    conn.setRequestProperty(key, postHeaders.get(key));
                }
            }
            // Returns without opening the output stream, so headers are still changeable until the
            // caller reads the response code.
            TrafficStats.setThreadStatsTag(10000);
            return conn;

        } catch (Throwable e) {
            ELog.error(e);
        }
        return null;
    }


    //组合 附件logs
    private HttpURLConnection executeCompleteMultipartUploadPost(String destUrl, String uploadId, byte[] body,
                                                                 CrashAttachBean info, String netType) {
        // Sends the XML body that completes a multipart upload, signed for info.vendor, and
        // returns the connection with the response unread.
        try { trustAllHosts();
            // 获取HttpURLConnection对象
            HttpURLConnection conn = getHttpUrlConnection(netType, destUrl);

            if (conn == null) {
                ELog.error("[attach][cmpMultipartPost] Failed to get HttpURLConnection object.");
                return null; // 直接返回
            }

            conn.setRequestMethod("POST");

            if (info.vendor == 0) {//腾讯云

                // The MD5 and Content-Length are taken from the same byte array that is written
                // below, so changing body after this point breaks the signature.
                String contentMD5 = AttachmentUtil.toMd5ByteToBase64String(body);
                // 签名只对Host和Content-MD5去签名
                conn.setRequestProperty("Host", info.domain);
                conn.setRequestProperty("Content-MD5", contentMD5);
                conn.setRequestProperty("Content-Length", Integer.toString(body.length));
                conn.setRequestProperty("Content-Type", "application/xml");
                conn.setRequestProperty("x-cos-security-token", info.sessionToken);
                conn.setRequestProperty("x-cos-storage-class", "STANDARD_IA");
                //对象加密
                attachSse(conn, info);

                // uploadId is signed as a query parameter and must equal the value the caller
                // placed in the URL.
                Map<String, String> param = new HashMap<String, String>();
                param.put("uploadId", uploadId);
                Map<String, String> header = new HashMap<String, String>();
                header.put("Content-MD5", contentMD5);
                header.put("Host", info.domain);

                String signKey = AttachmentUtil.cosSignature(info.tmpSecretKey, info.tmpSecretId, param, header, "POST",
                        info.tokenStartTime, info.tokenExpiredTime, info.uriPath);
                //填充签名
                conn.setRequestProperty("Authorization", signKey);

            } else if (info.vendor == 1) {//亚马逊云

                // Vendor 1 hashes the same body array with SHA-256 hex, as both the header value
                // and the signer's payload hash.
                String contentSHA256 = BinaryUtils.toHex(MessageDigest.getInstance("SHA-256").digest(body));

                Map<String, String> postHeaders = new HashMap<String, String>();
                postHeaders.put("x-amz-content-sha256", contentSHA256);
                postHeaders.put("content-length", "" + body.length);
                postHeaders.put("X-Amz-Security-Token", info.sessionToken);
                postHeaders.put("Content-Type", "application/xml");

                postHeaders.put("x-amz-server-side-encryption-customer-algorithm", "AES256");
                postHeaders.put("x-amz-server-side-encryption-customer-key", info.customerKey);
                postHeaders.put("x-amz-server-side-encryption-customer-key-MD5", info.customerKeyMd5);

                // The signed query holds only uploadId, matching "?uploadId=" in destUrl.
                Map<String, String> queryFields = new HashMap<String, String>();
                queryFields.put("uploadId", uploadId);
                Aws4SignerForAuthorizationHeader signer = new Aws4SignerForAuthorizationHeader(new URL(destUrl), "POST", "s3", info.region);
                String authorization = signer.computeSignature(postHeaders,
                        queryFields,
                        contentSHA256,
                        info.tmpSecretId,
                        info.tmpSecretKey, info.serverClientTimeGap);
                postHeaders.put("Authorization", authorization);

                for (String key : postHeaders.keySet()) {
                    conn.setRequestProperty(key, postHeaders.get(key));
                }

            }
            // Same traffic-statistics tag as the other HTTP uploads.
            TrafficStats.setThreadStatsTag(10000);
            // 写入数据
            OutputStream os = conn.getOutputStream();
            // A null body makes the earlier hash step throw first; the catch then returns null.
            os.write(body);
            // The body is fully written but the response is left for
            // requestCompleteMultipartUpload to read.
            return conn;
        } catch (Throwable e) {
            ELog.error(e);
        }

        return null;

    }

    //服务端加密
    private void attachSse(HttpURLConnection conn, CrashAttachBean info) {
        // AES256 加密
        conn.setRequestProperty("x-cos-server-side-encryption-customer-algorithm", "AES256");
        // Adds the three x-cos server-side encryption headers built from the customer key in info.
        // The vendor 0 callers set them before signing but leave them out of the signed header
        // map.
        conn.setRequestProperty("x-cos-server-side-encryption-customer-key", info.customerKey);
        conn.setRequestProperty("x-cos-server-side-encryption-customer-key-MD5", info.customerKeyMd5);
    }

    /**
     * 分块上传文件 PUT
     */
    private HttpURLConnection executeAttachMultipartUploadPut(String destUrl, String uploadId, String partNumber,
                                                              File file, long offset, long size, CrashAttachBean info, String netType) {

        // Uploads one part, the byte range [offset, offset + size) of the file, of a multipart
        // upload with a signed PUT.
        try { trustAllHosts();
            // 获取HttpURLConnection对象
            HttpURLConnection conn = getHttpUrlConnection(netType, destUrl);

            if (conn == null) {
                ELog.error("[attach][multiUploadPut] Failed to get HttpURLConnection object.");
                return null; // 直接返回
            }

            // PUT replaces the POST set by getHttpUrlConnection.
            conn.setRequestMethod("PUT");

            if (info.vendor == 0) {//腾讯

                String contentMD5 = AttachmentUtil.toMd5ByteToBase64String(file, offset, size);
                // 签名只对Host和Content-MD5去签名
                conn.setRequestProperty("Host", info.domain);
                conn.setRequestProperty("Content-MD5", contentMD5);
                conn.setRequestProperty("Content-Length", Long.toString(size));
                conn.setRequestProperty("x-cos-security-token", info.sessionToken);
                conn.setRequestProperty("x-cos-storage-class", "STANDARD_IA");

                //服务端加密 AES256
                attachSse(conn, info);

                // partNumber and uploadId are signed as query parameters and must equal those
                // built into destUrl by requestAttachMultipartUpload.
                Map<String, String> param = new HashMap<String, String>();
                param.put("partNumber", partNumber);
                param.put("uploadId", uploadId);

                Map<String, String> header = new HashMap<String, String>();
                header.put("Content-MD5", contentMD5);
                header.put("Host", info.domain);

                String signKey = AttachmentUtil.cosSignature(info.tmpSecretKey, info.tmpSecretId, param, header, "PUT",
                        info.tokenStartTime, info.tokenExpiredTime, info.uriPath);
                //填充签名
                conn.setRequestProperty("Authorization", signKey);

            } else if (info.vendor == 1) {//亚马逊云

                // The hash is over exactly the range written below, as in executeAttachUploadPut.
                String contentSHA256 = AttachmentUtil.toSha256ByteToHexString(file, offset, size);

                Map<String, String> putHeaders = new HashMap<String, String>();
                putHeaders.put("x-amz-content-sha256", contentSHA256);
                putHeaders.put("content-length", "" + size);

                putHeaders.put("X-Amz-Security-Token", info.sessionToken);
                putHeaders.put("x-amz-server-side-encryption-customer-algorithm", "AES256");
                putHeaders.put("x-amz-server-side-encryption-customer-key", info.customerKey);
                putHeaders.put("x-amz-server-side-encryption-customer-key-MD5", info.customerKeyMd5);


                // The signed query holds partNumber and uploadId, matching the query string of
                // destUrl.
                Map<String, String> queryFields = new HashMap<String, String>();
                queryFields.put("partNumber", partNumber);
                queryFields.put("uploadId", uploadId);
                Aws4SignerForAuthorizationHeader signer = new Aws4SignerForAuthorizationHeader(new URL(destUrl), "PUT", "s3", info.region);
                String authorization = signer.computeSignature(putHeaders,
                        queryFields,
                        contentSHA256,
                        info.tmpSecretId,
                        info.tmpSecretKey, info.serverClientTimeGap);
                putHeaders.put("Authorization", authorization);
                for (String key : putHeaders.keySet()) {
                    conn.setRequestProperty(key, putHeaders.get(key));
                }
            }
            TrafficStats.setThreadStatsTag(10000);
            // 写入数据
            OutputStream os = conn.getOutputStream();
            // Streams the range after all headers are set; the response is read by the caller.
            AttachmentUtil.writeFileContentToOutputStream(file, offset, size, os);
            return conn;

        } catch (Throwable e) {
            ELog.error(e);
        }

        return null;

    }



    /**
     * 发送POST请求
     *
     * @param url 需要发送的请求
     * @param data 需要发送的数据
     * @param task 保存一组上传的数据，如gzib
     */
    public byte[] request(String url, byte[] data, UploadTask task, Map<String, String> headers) {
        // Posts data to url, returns the response body on HTTP 200 and null otherwise, and records
        // headers in responseHeaders.
        if (url == null) {
            ELog.error("Failed for no URL.");
            return null;
        }

        // A null payload counts as 0 bytes sent, though executePost writes one zero byte for it.
        long sendSize = (data == null ? 0 : data.length);
        ELog.debug("request: %s, send: %d (pid=%d | tid=%d)", url, sendSize, android.os.Process.myPid(),
                android.os.Process.myTid());

        // Both limits are 0, so the loop runs one attempt: i becomes 1 on the first pass and i <=
        // 0 then ends it.
        int nRetry = 0;// 最后一次不需要重试
        int nReDirectTimes = 0;// 重定向次数限制
        // 标识重定向后本次不计入重试
        boolean isContinue = false;
        String destUrl = url;
        // i counts attempts and j counts redirects. A redirect sets j to 1, which with
        // nReDirectTimes 0 also fails the condition, so the loop ends and null is returned.
        for (int i = 0, j = 0; (i <= nRetry) && (j <= nReDirectTimes); ) {
            // 重定向，不需要i，否则可能导致不能重定向
            if (isContinue) {
                isContinue = false;
            } else {
                i++;
                if (i > 1) {
                    ELog.debug("try time: " + i);
                    // Waits 10000 to 19999 ms before a repeated attempt; the Random is seeded from
                    // the current time.
                    SystemClock.sleep(new Random(System.currentTimeMillis()).nextInt(RETRY_PERIOD) + RETRY_PERIOD);
                }
            }

            byte[] rb = null;

            // 获取请求网络类型
            String netType = DeviceInfo.getNetWorkType(this.mContext);

            // No network skips the attempt without notifying the task. continue re-tests the loop
            // condition, which with i at 1 ends the loop and returns null.
            if (netType == null) {
                ELog.warn("Failed to request for network not avail");
                continue; // 因为没有可以的网络重试
            }

            // 统计发送总字节数, 含业务上的重试
            task.onSend(destUrl, sendSize, netType);

            // 发送post请求并获取HttpUrlConnection
            HttpURLConnection conn = executePost(destUrl, data, netType, headers);

            if (conn != null) {
                try {
                    // Reading the code sends the request and waits for the status line, within
                    // READ_TIMEOUT.
                    int responseCode = conn.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) { // 请求成功
                        // 记录response头信息
                        responseHeaders = getResponseHeaders(conn);
                        // responseHeaders is set before the body is read, so it is refreshed even
                        // if the read fails and rb is null.
                        rb = readResponse(conn);

                        // 统计接收页面大小
                        long rbSize = (rb == null ? 0 : rb.length);
                        task.onReceived(rbSize);

                        return rb;
                    } else if (isRedirect(responseCode)) { // 重定向
                        // A redirect without a Location header ends the call at once with null,
                        // without a further attempt.
                        String location = conn.getHeaderField("Location");

                        if (location == null) { // 重定向错误
                            ELog.error("Failed to redirect: %d" + responseCode);
                            return null;
                        }

                        // isContinue makes the next pass skip the attempt increment and the sleep,
                        // so a redirect is not counted as a retry; i is reset for the new URL.
                        j++; // 重定向次数控制
                        destUrl = location; // 重定向的位置
                        i = 0; // 需要重置重试
                        isContinue = true;// 需要重定向，当次循环不循环
                        ELog.debug("redirect code: %d ,to:%s", responseCode, destUrl);
                        // 统计接收页面大小, 重定向也算在流量内
                        long size = conn.getContentLength();
                        // getContentLength returns -1 when the length is unknown; that is counted
                        // as 0 received bytes.
                        size = size >= 0 ? size : 0;
                        task.onReceived(size);
                    } else { // 异常错误，如404, 403
                        // 统计接收页面大小, 错误页面也算在流量内
                        long size = conn.getContentLength();
                        // Error pages such as 404 are counted as received traffic but not
                        // returned; the loop goes on to its condition.
                        size = size >= 0 ? size : 0;
                        task.onReceived(size);
                    }
                } catch (IOException e) {
                    // A network failure is logged, the finally block disconnects, and the loop
                    // condition decides whether another attempt follows.
                    ELog.error(e);
                } finally {
                    try {
                        conn.disconnect();
                    } catch (Throwable e) {
                        ELog.error(e);
                    }
                }

            } else {
                ELog.debug("Failed to execute post.");
                // A connection that could not be built or written is reported as 0 bytes received.
                task.onReceived(0);
            }
        }

        // Reached when the attempt and redirect limits run out, whatever the last failure was.
        return null;
    }

    /**
     * 发送小文件附件
     *
     * @param file 上传的文件
     * @param offset 偏移量
     * @param size 文件大小
     * @param task 上传任务 UploadAttachTask
     * @param info CrashAttachBean 腾讯附件上传结构体
     */
    public boolean requestAttachUpload(File file, long offset, long size, UploadAttachTask task, CrashAttachBean info) {
        // Uploads the file range in a single signed PUT to info.uploadUrl and returns true only on
        // HTTP 200.
        if (info.uploadUrl == null) {
            ELog.error("[attach][Upload] Failed for no URL.");
            return false;
        }

        int nRetry = 0;// 最后一次不需要重试
        int nReDirectTimes = 0;// 重定向次数限制
        // 标识重定向后本次不计入重试
        boolean isContinue = false;

        // Same retry and redirect counting as request(): with both limits at 0 a single attempt is
        // made.
        for (int nTry = 0, nRedirTry = 0; nTry <= nRetry && nRedirTry <= nReDirectTimes; ) {
            // 重定向，不需要i，否则可能导致不能重定向
            if (isContinue) {
                isContinue = false;
            } else {
                nTry++;
                if (nTry > 1) {
                    ELog.debug("[attach][Upload] try time: " + nTry);
                    // 休眠10s-20s后尝试继续
                    SystemClock.sleep(new Random(System.currentTimeMillis()).nextInt(RETRY_PERIOD) + RETRY_PERIOD);
                }
            }

            // 获取请求网络类型
            String netType = DeviceInfo.getNetWorkType(mContext);

            if (netType == null) {
                ELog.warn("[attach][Upload] Failed to request for network not avail");
                continue; // 因为没有可以的网络重试
            }

            // 统计发送总字节数, 含业务上的重试
            task.onSend(info.uploadUrl, size, netType);

            // 发送put请求并获取HttpURLConnection
            ELog.debug("[attach] request: %s, send: %d (pid=%d | tid=%d)", info.uploadUrl, size,
                    android.os.Process.myPid(), android.os.Process.myTid());

            // info.uploadUrl is read again on each pass, so a redirect below changes the target of
            // the next attempt.
            HttpURLConnection conn = executeAttachUploadPut(info.uploadUrl, file, offset, size, netType, info);

            if (conn != null) {
                try {
                    int responseCode = conn.getResponseCode();
                    // 腾讯附件消耗参数
                    processAttachResponse(conn, info.upTime, "[Upload]", true);
                    // processAttachResponse has already read the body and recorded code and
                    // message in info.upTime, whatever the status code.
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 请求成功
                        task.onReceived(0);
                        return true;
                    } else if (isRedirect(responseCode)) { // 重定向
                        String location = conn.getHeaderField("Location");

                        if (location == null) { // 重定向错误
                            ELog.error("[attach][Upload] Failed to redirect: %d" + responseCode);
                            return false;
                        }

                        // On redirect, info.uploadUrl is overwritten with Location, so every later
                        // call using the same info also goes to the new address.
                        nRedirTry++; // 重定向次数控制
                        nTry = 0; // 需要重置重试
                        isContinue = true;// 需要重定向，当次循环不循环

                        // 附件链式上传
                        info.uploadUrl = location; // 重定向的位置

                        ELog.debug("[attach][Upload] redirect code: %d ,to:%s", responseCode, info.uploadUrl);

                        // 统计接收页面大小, 重定向也算在流量内
                        long receivedLength = conn.getContentLength();
                        receivedLength = receivedLength >= 0 ? receivedLength : 0;
                        task.onReceived(receivedLength);
                    } else { // 异常错误
                        // Any code that is neither 200 nor a redirect fails at once, without a
                        // retry.
                        return false;
                    }
                } catch (IOException e) {
                    ELog.error(e);
                } finally {
                    try {
                        conn.disconnect();
                    } catch (Throwable e) {
                        ELog.error(e);
                    }
                }
            } else {
                ELog.debug("[attach][Upload] Failed to execute post.");
                task.onReceived(0);
            }
        }

        return false;
    }

    /**
     * 发送分步附件获取UploadId
     * @param task 上传任务 UploadAttachTask
     * @param info CrashAttachBean 腾讯附件上传结构体
     */
    public String requestAttachUploadId(UploadAttachTask task, CrashAttachBean info) {
        // Starts a multipart upload and returns the UploadId parsed from the response, or null on
        // any failure.
        if (info.uploadUrl == null) {
            ELog.error("[attach][uploadId] Failed for no URL.");
            return null;
        }

        int nRetry = 0;// 最后一次不需要重试
        int nReDirectTimes = 0;// 重定向次数限制
        // 标识重定向后本次不计入重试
        boolean isContinue = false;
        String destUrl;
        for (int nTry = 0, nRedirTry = 0; nTry <= nRetry && nRedirTry <= nReDirectTimes; ) {

            // 重定向，不需要i，否则可能导致不能重定向
            if (isContinue) {
                isContinue = false;
            } else {
                nTry++;
                if (nTry > 1) {
                    ELog.debug("[attach][uploadId] try time: " + nTry);
                    // 休眠10s-20s后尝试继续
                    SystemClock.sleep(new Random(System.currentTimeMillis()).nextInt(RETRY_PERIOD) + RETRY_PERIOD);
                }
            }

            // 获取请求网络类型
            String netType = DeviceInfo.getNetWorkType(mContext);

            if (netType == null) {
                ELog.warn("[attach][uploadId] Failed to request for network not avail");
                continue; // 因为没有可以的网络重试
            }

            // 统计发送总字节数, 含业务上的重试
            task.onSend(info.uploadUrl, 0, netType);

            // 发送post请求并获取HttpUrlConnection
            destUrl = info.uploadUrl + "?uploads";// 腾讯附件分部上传标识
            // The query is appended to info.uploadUrl on each pass, so after a redirect it follows
            // the new address.
            ELog.debug("[attach] request: %s, send: %d (pid=%d | tid=%d)", destUrl, 0L, android.os.Process.myPid(),
                    android.os.Process.myTid());

            HttpURLConnection conn = executeAttachUploadIdPost(destUrl, info, netType);

            if (conn != null) {
                try {
                    // The status is read first; processAttachResponse then stores the formatted
                    // response in retMsg because its flag is false.
                    int responseCode = conn.getResponseCode();

                    // 腾讯附件消耗参数
                    processAttachResponse(conn, info.upTime, "[uploadId]", false);

                    if (responseCode == HttpURLConnection.HTTP_OK) { // 请求成功
                        task.onReceived(0);// 正常解析，不统计流量

                        // retMsg is the formatted string from processAttachResponse, so the id is
                        // searched for inside "[attach][uploadId] resCode=[200] resMsg=[...]".
                        if (!Utils.isEmpty(info.upTime.retMsg)) {
                            String retMsg = info.upTime.retMsg;
                            // A body without the <UploadId> tags gives no upload id: null, as
                            // for an error code.
                            int nBegin = retMsg.indexOf("<UploadId>") + "<UploadId>".length();
                            int nEnd = retMsg.indexOf("</UploadId>");
                            // When "<UploadId>" is absent, indexOf gives -1 and nBegin becomes 9,
                            // below the tag length 10, so null is returned. A closing tag before
                            // the opening one also gives null.
                            if (nBegin < "<UploadId>".length() || nEnd < nBegin) {
                                ELog.error("[attach][uploadId] no UploadId in response");
                                return null;
                            }
                            // For resMsg "<UploadId>abc</UploadId>", nBegin points just past the
                            // opening tag and the substring is "abc".
                            String uploadId = retMsg.substring(nBegin, nEnd);

                            ELog.info("[attach][uploadId] uploadId:" + uploadId);
                            return uploadId;
                        }

                        // 统计接收页面大小
                        long receivedLength = conn.getContentLength();
                        // Only reached when retMsg is empty; the loop then ends and the method
                        // returns null.
                        receivedLength = receivedLength >= 0 ? receivedLength : 0;
                        task.onReceived(receivedLength);
                    } else if (isRedirect(responseCode)) { // 重定向
                        String location = conn.getHeaderField("Location");

                        if (location == null) { // 重定向错误
                            ELog.error("[attach][uploadId] Failed to redirect: %d" + responseCode);
                            return null;
                        }

                        // Same redirect handling as requestAttachUpload, including the rewrite of
                        // info.uploadUrl.
                        nRedirTry++; // 重定向次数控制
                        nTry = 0; // 需要重置重试
                        isContinue = true;// 需要重定向，当次循环不循环
                        // 附件链式上传
                        info.uploadUrl = location; // 重定向的位置

                        ELog.debug("[attach][uploadId] redirect code: %d ,to:%s", responseCode, info.uploadUrl);
                        // 统计接收页面大小, 重定向也算在流量内
                        long receivedLength = conn.getContentLength();
                        receivedLength = receivedLength >= 0 ? receivedLength : 0;
                        task.onReceived(receivedLength);
                    } else { // 异常错误，如404, 403
                        // Any other status ends the call with null.
                        return null;
                    }
                } catch (IOException e) {
                    ELog.error(e);
                } finally {
                    try {
                        conn.disconnect();
                    } catch (Throwable e) {
                        ELog.error(e);
                    }
                }
            } else {
                ELog.debug("[attach][uploadId] Failed to execute post.");
                task.onReceived(0);
            }
        }

        return null;
    }

    /**
     * 发送分步附件日志的数据上报
     *
     * @param uploadid 分步上传的标记
     * @param multidata 多文件封装的数据
     * @param task 上传的任务 UploadAttachTask
     * @param info CrashAttachBean 腾讯附件上传结构体
     */
    public boolean requestCompleteMultipartUpload(UploadAttachTask task, CrashAttachBean info, String uploadid,
                                                  byte[] multidata) {
        // Sends multidata to complete the multipart upload with the given uploadid; returns true
        // only on HTTP 200.
        if (info.uploadUrl == null) {
            ELog.error("[attach][cmpMultipart] Failed for no URL.");
            return false;
        }

        int nRetry = 0;// 最后一次不需要重试
        int nReDirectTimes = 0;// 重定向次数限制
        // 标识重定向后本次不计入重试
        boolean isContinue = false;
        String destUrl;
        for (int nTry = 0, nRedirTry = 0; nTry <= nRetry && nRedirTry <= nReDirectTimes; ) {

            // 重定向，不需要i，否则可能导致不能重定向
            if (isContinue) {
                isContinue = false;
            } else {
                nTry++;
                if (nTry > 1) {
                    ELog.debug("[attach][cmpMultipart] try time: " + nTry);
                    // 休眠10s-20s后尝试继续
                    SystemClock.sleep(new Random(System.currentTimeMillis()).nextInt(RETRY_PERIOD) + RETRY_PERIOD);
                }
            }

            // 获取请求网络类型
            String netType = DeviceInfo.getNetWorkType(mContext);

            if (netType == null) {
                ELog.warn("[attach][cmpMultipart] Failed to request for network not avail");
                continue; // 因为没有可以的网络重试
            }

            // 统计发送总字节数, 含业务上的重试
            task.onSend(info.uploadUrl, 0, netType);

            // 发送post请求并获取HttpUrlConnection
            destUrl = info.uploadUrl + "?uploadId=" + uploadid;
            // The logged send size is 0 even though multidata is written, matching the 0 passed to
            // onSend.
            ELog.debug("[attach] request: %s, send: %d (pid=%d | tid=%d)", destUrl, 0L, android.os.Process.myPid(),
                    android.os.Process.myTid());

            // A null or empty multidata reaches the hash in executeCompleteMultipartUploadPost
            // unchanged.
            HttpURLConnection conn = executeCompleteMultipartUploadPost(destUrl, uploadid, multidata, info, netType);

            if (conn != null) {
                try {
                    int responseCode = conn.getResponseCode();

                    // 腾讯附件消耗参数
                    processAttachResponse(conn, info.upTime, "[cmpMultipart]", true);

                    // processAttachResponse ran with the flag true, so the result went to
                    // saveCodeMsg and retMsg was not changed.
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 请求成功
                        task.onReceived(0);// 正常解析，不统计流量

                        // Success is decided from the status code alone; the response body is not
                        // parsed.
                        return true;
                    } else if (isRedirect(responseCode)) { // 重定向
                        String location = conn.getHeaderField("Location");

                        if (location == null) { // 重定向错误
                            ELog.error("[attach][cmpMultipart] Failed to redirect: %d" + responseCode);
                            return false;
                        }

                        nRedirTry++; // 重定向次数控制
                        nTry = 0; // 需要重置重试
                        isContinue = true;// 需要重定向，当次循环不循环
                        // 附件链式上传
                        info.uploadUrl = location; // 重定向的位置

                        ELog.debug("[attach][cmpMultipart] redirect code: %d ,to:%s", responseCode, info.uploadUrl);
                        // 统计接收页面大小, 重定向也算在流量内
                        long size = conn.getContentLength();
                        size = size >= 0 ? size : 0;
                        task.onReceived(size);
                    } else { // 异常错误, 如404, 403
                        return false;
                    }
                } catch (IOException e) {
                    ELog.error(e);
                } finally {
                    try {
                        conn.disconnect();
                    } catch (Throwable e) {
                        ELog.error(e);
                    }
                }
            } else {
                ELog.debug("[attach][cmpMultipart] Failed to execute post.");
                task.onReceived(0);
            }
        }

        return false;
    }

    /**
     * 上传小块文件
     *
     * @param uploadId 上传ID
     * @param partNumber 切割第几部分
     * @param file 上传文件
     * @param offset 偏移位置
     * @param size 文件大小
     * @param task UploadAttachTask
     * @param info CrashAttachBean 腾讯附件上传结构体
     */
    public String requestAttachMultipartUpload(UploadAttachTask task, CrashAttachBean info, String uploadId,
                                               String partNumber, File file, long offset, long size) {
        // Uploads one part and returns its ETag response header, or null on any failure.
        if (info.uploadUrl == null) {
            ELog.error("[attach][multiUpload] Failed for no URL.");
            return null;
        }

        int nRetry = 0;// 最后一次不需要重试
        int nReDirectTimes = 0;// 重定向次数限制
        // 标识重定向后本次不计入重试
        boolean isContinue = false;
        String destUrl;

        for (int nTry = 0, nRedirTry = 0; nTry <= nRetry && nRedirTry <= nReDirectTimes; ) {

            // 重定向，不需要i，否则可能导致不能重定向
            if (isContinue) {
                isContinue = false;
            } else {
                nTry++;
                if (nTry > 1) {
                    ELog.debug("[attach][multiUpload] try time: " + nTry);
                    // 休眠10s-20s后尝试继续
                    SystemClock.sleep(new Random(System.currentTimeMillis()).nextInt(RETRY_PERIOD) + RETRY_PERIOD);
                }
            }

            // 获取请求网络类型
            String netType = DeviceInfo.getNetWorkType(mContext);

            if (netType == null) {
                ELog.warn("[attach][multiUpload] Failed to request for network not avail");
                continue; // 因为没有可以的网络重试
            }

            // 统计发送总字节数, 含业务上的重试
            task.onSend(info.uploadUrl, size, netType);

            // 发送put请求并获取HttpUrlConnection
            destUrl = info.uploadUrl + "?partNumber=" + partNumber + "&uploadId=" + uploadId;// 腾讯附件分部上传标识
            // partNumber and uploadId go into the query string here and into the signature in
            // executeAttachMultipartUploadPut; both must agree.
            ELog.debug("[attach] request: %s, send: %d (pid=%d | tid=%d)", destUrl, size, android.os.Process.myPid(),
                    android.os.Process.myTid());

            // The connection is built from destUrl, which already carries the part number and
            // upload id.
            HttpURLConnection conn = executeAttachMultipartUploadPut(destUrl, uploadId, partNumber, file, offset, size,
                    info, netType);

            if (conn != null) {
                try {
                    int responseCode = conn.getResponseCode();

                    // 腾讯附件消耗参数
                    processAttachResponse(conn, info.upTime, "[multiUpload]", false);

                    // processAttachResponse ran with the flag false, so this part's formatted
                    // response replaced info.upTime.retMsg.
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 请求成功
                        task.onReceived(0);// 正常解析，不统计流量

                        // The header map is rebuilt from the connection; the ETag lookup is
                        // case-sensitive, so a server sending "etag" gives null.
                        Map<String, String> map = getResponseHeaders(conn);
                        if (map != null) {
                            ELog.info("[attach][multiUpload] ETag:" + map.get("ETag"));

                            // Returns whatever the ETag header holds, null included, once any
                            // header map exists.
                            return map.get("ETag");
                        }

                        // 统计接收页面大小
                        long receivedLength = conn.getContentLength();
                        // Only reached when the response had no header fields; the loop then ends
                        // with null.
                        receivedLength = receivedLength >= 0 ? receivedLength : 0;
                        task.onReceived(receivedLength);
                    } else if (isRedirect(responseCode)) { // 重定向
                        String location = conn.getHeaderField("Location");

                        if (location == null) { // 重定向错误
                            ELog.error("[attach][multiUpload] Failed to redirect: %d" + responseCode);
                            return null;
                        }

                        nRedirTry++; // 重定向次数控制
                        nTry = 0; // 需要重置重试
                        isContinue = true;// 需要重定向，当次循环不循环
                        // 附件链式上传
                        info.uploadUrl = location; // 重定向的位置

                        ELog.debug("[attach][multiUpload] redirect code: %d ,to:%s", responseCode, info.uploadUrl);
                        // 统计接收页面大小, 重定向也算在流量内
                        long receivedLength = conn.getContentLength();
                        receivedLength = receivedLength >= 0 ? receivedLength : 0;
                        task.onReceived(receivedLength);
                    } else { // 异常错误，如404, 403
                        // Any other status ends the call with null, without a retry.
                        return null;
                    }
                } catch (IOException e) {
                    ELog.error(e);
                } finally {
                    try {
                        conn.disconnect();
                    } catch (Throwable e) {
                        ELog.error(e);
                    }
                }
            } else {
                ELog.debug("[attach][multiUpload] Failed to execute post.");
                task.onReceived(0);
            }
        }

        // Reached when the attempt and redirect limits run out without an ETag.
        return null;
    }
}
