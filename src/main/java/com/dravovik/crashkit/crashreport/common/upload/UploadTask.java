/*
 * Runs one protocol upload as a Runnable. run resets the byte counters and stops early when no
 * network type is found. Otherwise it tells the listener the upload started and calls send, which
 * encodes the request package and sends it over TCP when the stored switch asks for it. When TCP
 * is not chosen or fails, send uses HTTP with a compressed body, then decodes the unzipped reply
 * into a ResponsePkg. The task passes itself to the requester so byte counts can arrive through
 * onSend and onReceived, and every path of run ends in onUploadEnd.
 */
package com.dravovik.crashkit.crashreport.common.upload;

import android.content.Context;
import android.os.Process;

import com.dravovik.crashkit.crashreport.common.db.DbManager;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.DeviceInfo;
import com.dravovik.crashkit.crashreport.common.info.SightPkg;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.compress.CompressFactory;
import com.dravovik.crashkit.crashreport.common.utils.compress.CompressInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * 一次协议上报：组包 -> gzip -> 发送（TCP 或 HTTP）-> 解压 -> 解析 ResponsePkg -> 回调 listener
 */
public class UploadTask implements Runnable {
    /**
     * 云控 USE_TCP=1 时在此模块写入 "disable"（见 CcStrategy.applyCurrentStrategy），此时走 TCP
     */
    private static final int TCP_PREF_MODULE = 1004;
    /**
     * Prefix of the per-app key; isUseTcp appends the app id, so app id 42 looks up
     * NOT_USE_TCP_42.
     */
    private static final String TCP_PREF_KEY = "NOT_USE_TCP_";

    private final Context mContext;
    private final int cmd;
    private final byte[] sBuffer;
    private final String url;
    private final UploadListener listener;

    /** 发出的字节数（含重试） */
    private long sendedSize = 0L;
    /** 收到的字节数 */
    private long receivedSize = 0L;

    public UploadTask(Context context, int cmd, byte[] sBuffer, String url, UploadListener listener) {
        this.mContext = context;
        this.cmd = cmd;
        this.sBuffer = sBuffer;
        this.url = url;
        this.listener = listener;
    }

    /**
     * Adds to the running total that onUploadEnd reports; host and netType are not used here.
     */
    public void onSend(String host, long sendSize, String netType) {
        sendedSize += sendSize;
    }

    public void onReceived(long size) {
        receivedSize += size;
    }

    @Override
    public void run() {
        // Cleared at the start so a rerun of the same task reports only its own traffic.
        sendedSize = 0L;
        receivedSize = 0L;
        // This exit reaches onUploadEnd without onUploadStart, so a listener can get an end with
        // no start.
        if (DeviceInfo.getNetWorkType(mContext) == null) {
            onUploadEnd(null, false, "network not available");
            return;
        }
        if (listener != null) {
            listener.onUploadStart(cmd);
        }
        ELog.debug("[Upload] Upload to %s with cmd %d (pid=%d | tid=%d).", url, cmd, Process.myPid(),
                Process.myTid());
        SightPkg.ResponsePkg responsePkg = null;
        String msg;
        try {
            responsePkg = send();
            if (responsePkg == null) {
                msg = "failed to request or to decode the response";
            } else if (responsePkg.getResult() != 0) {
                msg = "response result is " + responsePkg.getResult();
            } else {
                msg = "successfully uploaded";
            }
        } catch (Throwable t) {
            ELog.error(t);
            msg = t.toString();
        }
        // Success needs a decoded reply whose result is 0; any other result is a failure even
        // though a reply came back.
        onUploadEnd(responsePkg, responsePkg != null && responsePkg.getResult() == 0, msg);
    }

    /**
     * 发送请求并返回解析后的响应，失败时为 null
     */
    private SightPkg.ResponsePkg send() throws Exception {
        SightPkg.RequestPkg requestPkg = ProtocolHelper.encode2RequestPkg(mContext, cmd, sBuffer);
        if (requestPkg == null) {
            ELog.error("[Upload] failed to encode request package");
            return null;
        }
        ComInfoManager comInfo = ComInfoManager.getInstance();
        Map<String, String> headers = new HashMap<>();
        headers.put("prodId", comInfo.getAppId() + "");
        headers.put("bundleId", comInfo.mPackageName + "");

        CompressInterface compress = CompressFactory.getCompress(2);
        RequestImp requester = RequestImp.getInstance(mContext);
        byte[] response = null;
        // TCP carries the encoded package itself; only the HTTP branch below builds and compresses
        // send datas.
        if (isUseTcp(comInfo.getAppId())) {
            response = requester.tcpRequest(url, requestPkg, this, headers);
            if (response == null) {
                ELog.warn("[Upload] TCP request failed, try HTTP.");
            }
        }
        // Reached when TCP was not chosen or returned null, so HTTP is the fallback in both cases.
        if (response == null) {
            byte[] sendDatas = ProtocolHelper.encode2SendDatas(requestPkg);
            if (sendDatas == null) {
                ELog.error("[Upload] failed to encode send datas");
                return null;
            }
            response = requester.request(url, compress.zip(sendDatas), this, headers);
        }
        if (response == null) {
            return null;
        }
        // The reply is unzipped with the same compressor whichever transport returned it.
        return ProtocolHelper.decode2ResponsePkg(compress.unZip(response),
                StrategyManager.getInstance().getStrategy(), false);
    }

    private boolean isUseTcp(String appId) {
        DbManager dbm = DbManager.getInstance();
        if (dbm == null) {
            return false;
        }
        Map<String, byte[]> prefs = dbm.loadPrefs(TCP_PREF_MODULE, null, true);
        if (prefs == null) {
            return false;
        }
        byte[] value = prefs.get(TCP_PREF_KEY + appId);
        // Only the exact text disable turns TCP on; a missing database, prefs map or key keeps
        // HTTP.
        return value != null && "disable".equals(new String(value));
    }

    private void onUploadEnd(SightPkg.ResponsePkg response, boolean isSucceed, String msg) {
        if (isSucceed) {
            ELog.info("[Upload] Success: cmd %d, send %d, received %d", cmd, sendedSize, receivedSize);
        } else {
            ELog.warn("[Upload] Failed to upload cmd %d: %s", cmd, msg);
        }
        if (listener != null) {
            listener.onUploadEnd(cmd, response, sendedSize, receivedSize, isSucceed, msg);
        }
    }
}
