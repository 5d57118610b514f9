/*
 * Tests the attachment upload end to end with a local crash server and object storage. Each test
 * starts the SDK with a token map from storage.token(vendor): vendor 0 gives COS-signed requests
 * and vendor 1 S3-signed ones, as the assertions show. It makes a thread crash uncaught and takes
 * the expUid from the uploaded report. It then waits until the zip sits at objectPath and its
 * upload record has left DbManager's prefs. Other tests cover resuming a multipart upload at the
 * next launch, retrying a start without an UploadId, refusals by token, network type or size,
 * record pruning, and single-crash uploads.
 */
package com.dravovik.crashkit.crashreport.common.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dravovik.crashkit.SdkTestSupport;
import com.dravovik.crashkit.crashreport.common.db.DbManager;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachUpRecord;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashkit.crashreport.common.info.SightPkg;
import com.dravovik.crashkit.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashkit.crashreport.common.utils.Utils;
import com.dravovik.crashkit.stubs.CrashServerStub;
import com.dravovik.crashkit.stubs.ObjectStorageStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The files named by setAttachmentPath (or by the single-crash strategy) are zipped and uploaded
 * to the object storage after a crash, whole or in parts, resumed at the next launch.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentUploadTest {
    /**
     * Small enough that its zip stays under the 1 MB block and goes as one PUT.
     */
    private static final byte[] A_LOG = "line 1\nline 2\n".getBytes(StandardCharsets.UTF_8);

    private CrashServerStub server;
    private ObjectStorageStub storage;

    /**
     * Both servers are fresh for each test, so request logs and stored objects start empty.
     */
    @Before
    public void setUp() throws Exception {
        server = CrashServerStub.start();
        storage = ObjectStorageStub.start();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.newProcess();
        storage.close();
        server.close();
    }

    @Test
    public void cosUploadOfCrashAttachment() throws Exception {
        // With vendor 0 and a small file the upload is a single PUT, and every request is
        // COS-signed with a Content-MD5 header.
        byte[] b = "b".getBytes(StandardCharsets.UTF_8);
        String path = uploadAfterCrash(0, b);
        for (ObjectStorageStub.Request r : storage.requests()) {
            assertEquals(ObjectStorageStub.AUTH_COS, r.auth);
            assertNotNull(r.headers.get("Content-MD5"));
        }
        assertEquals(List.of("PUT " + path), storage.requestLog());
    }

    /** The S3 way, with a zip over the 1 MB block: one multipart upload whose only part is 5 MB at most. */
    @Test
    public void s3UploadOfCrashAttachment() throws Exception {
        // 2.5 MB of random bytes barely compress, so the zip exceeds the 1 MB block. The log must
        // show initiate, part 1 and complete, in that order.
        String path = uploadAfterCrash(1, random(2_500_000));
        List<String> log = storage.requestLog();
        assertEquals(3, log.size());
        assertEquals("POST " + path + "?uploads", log.get(0));
        assertTrue(log.get(1), log.get(1).startsWith("PUT " + path + "?partNumber=1&uploadId="));
        assertTrue(log.get(2), log.get(2).startsWith("POST " + path + "?uploadId="));
        for (ObjectStorageStub.Request r : storage.requests()) {
            assertEquals(ObjectStorageStub.AUTH_S3, r.auth);
            assertNotNull(r.headers.get("x-amz-content-sha256"));
        }
    }

    /** setAttachmentPath("a.log|b.txt"), an uncaught crash: the zip of both reaches the storage, the record goes. */
    private String uploadAfterCrash(int vendor, byte[] b) throws Exception {
        // Waits for the object and for the record's removal together, since the removal marks the
        // end of the upload.
        SdkTestSupport.start(server, strategy(vendor));
        // The two paths joined by "|" end up as two zip entries named after the files.
        String expUid = crashWith(file("a.log", A_LOG) + "|" + file("b.txt", b));
        String path = objectPath(expUid);
        awaitTrue(() -> storage.objects().containsKey(path) && record(expUid) == null);
        Map<String, byte[]> entries = unzip(storage.objects().get(path));
        assertEquals(2, entries.size());
        assertArrayEquals(A_LOG, entries.get("a.log"));
        assertArrayEquals(b, entries.get("b.txt"));
        return path;
    }

    /**
     * A 2.5 MB zip goes in 1 MB parts; part 2 fails, the run stops with the record at part 2, and the
     * next launch sends parts 2 and 3 only and completes the object, which equals the zip.
     */
    @Test
    public void multipartUploadResumesAtNextLaunch() throws Exception {
        Map<String, String> strategy = strategy(0);
        SdkTestSupport.start(server, strategy);
        // Part 2 is made to fail here; failPart(2, 0) below lets it through again.
        storage.failPart(2, 100);
        byte[] big = random(2_500_000);
        String expUid = crashWith(file("big.bin", big));
        String path = objectPath(expUid);
        awaitTrue(() -> storage.requests().stream().anyMatch(r -> r.status == 500));
        CrashAttachUpRecord saved = record(expUid);
        // The saved record points at part 2 with nextOperation 4. Its offset is 1 << 20 =
        // 1,048,576, one full 1 MB part from the start.
        assertEquals(4, saved.nextOperation);
        assertEquals(2, saved.partNumber);
        assertEquals(1 << 20, saved.pos);
        // The zip file named in the record is read now, to compare with the object that the next
        // launch completes.
        byte[] zip = Files.readAllBytes(new File(saved.csZipFilePath).toPath());

        // The process dies while waiting to retry part 2.
        ExecutorService old = (ExecutorService) SdkTestSupport.field(AsyncTaskHandler.getInstance(), "executor");
        // The task executor is taken before newProcess. Its termination within 20 s shows the
        // pending retry ended with the old process and moved the record no further.
        SdkTestSupport.newProcess();
        assertTrue(old.awaitTermination(20, TimeUnit.SECONDS));
        assertEquals(2, record(expUid).partNumber);
        assertTrue(storage.objects().isEmpty());

        storage.failPart(2, 0);
        SdkTestSupport.start(server, strategy);
        // The second launch resumes from the record. One initiate and one part 1 across both
        // launches show nothing restarted, and part 2's three PUTs include its failed tries before
        // the restart.
        awaitTrue(() -> storage.objects().containsKey(path) && record(expUid) == null);
        assertArrayEquals(zip, storage.objects().get(path));
        assertArrayEquals(big, unzip(zip).get("big.bin"));
        List<String> log = storage.requestLog();
        assertEquals(1, count(log, "POST " + path + "?uploads"));
        assertEquals(1, count(log, "PUT " + path + "?partNumber=1&"));
        assertEquals(3, count(log, "PUT " + path + "?partNumber=2&"));
        assertEquals(1, count(log, "PUT " + path + "?partNumber=3&"));
        assertEquals(1, count(log, "POST " + path + "?uploadId="));
    }

    /** A multipart start answered 200 without an UploadId is a failed try: the next try sends the zip. */
    @Test
    public void startWithoutUploadIdIsTriedAgain() throws Exception {
        SdkTestSupport.start(server, strategy(0));
        // The storage answers the initiate with 200 but no UploadId. Once that one request is in,
        // it answers normally again.
        storage.omitUploadId(true);
        String expUid = crashWith(file("big.bin", random(1_500_000)));
        String path = objectPath(expUid);
        awaitTrue(() -> storage.requests().size() == 1);
        storage.omitUploadId(false);
        // the try after it comes 10 s later
        awaitTrue(() -> storage.objects().containsKey(path) && record(expUid) == null, 30000);
        // Two initiates are expected: the failed one, and the retry that sends the zip.
        assertEquals(2, count(storage.requestLog(), "POST " + path + "?uploads"));
    }

    /** A token missing a field is not taken: nothing is sent, the record waits for the next launch's token. */
    @Test
    public void invalidTokenKeepsRecordUntilTokenArrives() throws Exception {
        String expUid = pendingUploadWithoutToken();
        assertTrue(storage.requestLog().isEmpty());
        // The record stays at nextOperation 1, as in the refused cases below.
        assertEquals(1, record(expUid).nextOperation);

        SdkTestSupport.start(server, strategy(0));
        String path = objectPath(expUid);
        awaitTrue(() -> storage.objects().containsKey(path) && record(expUid) == null);
        assertArrayEquals(A_LOG, unzip(storage.objects().get(path)).get("a.log"));
    }

    /** WiFi only while on mobile: nothing sent, record kept, up-time code 10, reported once. */
    @Test
    public void forbiddenNetworkType() throws Exception {
        Map<String, String> strategy = strategy(0);
        strategy.put("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_NETWORK_TYPE", "1");
        assertRefused(strategy, file("a.log", A_LOG), 10);
    }

    /** A zip past the size limit (1 MB): nothing sent, record kept, up-time code 18 (zip too large). */
    @Test
    public void zipPastSizeLimit() throws Exception {
        Map<String, String> strategy = strategy(0);
        strategy.put("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_SIZE", "1");
        assertRefused(strategy, file("big.bin", random(1_500_000)), 18);
    }

    /**
     * Asserts a refusal: no storage request, the record kept at nextOperation 1, and one up-time
     * entry with the given code and expUid.
     */
    private void assertRefused(Map<String, String> strategy, String attachment, int retCode) throws Exception {
        SdkTestSupport.start(server, strategy);
        String expUid = crashWith(attachment);
        SdkTestSupport.drain();
        assertTrue(storage.requestLog().isEmpty());
        assertEquals(1, record(expUid).nextOperation);
        List<SightPkg.AttachUpTime> upTimes = CrashAttachmentManager.getInstance().loadAttachUpTimes();
        assertEquals(1, upTimes.size());
        assertEquals(retCode, upTimes.get(0).getRetCode());
        assertEquals(expUid, upTimes.get(0).getExpUid());
        // A second load is empty, so loading the up-times consumes them and a refusal is reported
        // once.
        assertTrue(CrashAttachmentManager.getInstance().loadAttachUpTimes().isEmpty());
    }

    /** Past 20 prefs in the module only single-upload records are pruned: pending uploads stay. */
    @Test
    public void singleRecordPruningKeepsPendingUploads() throws Exception {
        // The pending record's bytes are copied under 20 more keys, so the module holds 21 upload
        // records before the single-upload record is saved.
        String expUid = pendingUploadWithoutToken();
        DbManager db = DbManager.getInstance();
        byte[] pending = db.loadPrefs(CrashAttachmentManager.MODULE_ID, null, true).get("attach_up_record_" + expUid);
        for (int i = 0; i < 20; i++) {
            db.savePref(CrashAttachmentManager.MODULE_ID, "attach_up_record_" + expUid + i, pending, null, true);
        }
        CrashAttachmentManager.getInstance().saveSingleCrashLogUploadRecord("feedface");

        // The single record is present right after saving. Pruning happens later, so the module is
        // checked again only after drain.
        assertTrue(CrashAttachmentManager.getInstance().loadSingleAttachUpRecords().contains("feedface"));
        SdkTestSupport.drain();
        Map<String, byte[]> left = db.loadPrefs(CrashAttachmentManager.MODULE_ID, null, true);
        assertNotNull(record(expUid));
        for (int i = 0; i < 20; i++) {
            assertTrue(left.containsKey("attach_up_record_" + expUid + i));
        }
        // Pruning removed the single-upload record, while the pending upload and all 20 copies
        // remain.
        assertFalse(left.containsKey(CrashAttachmentManager.KEY_PREFIX + "feedface"));
    }

    /** The strategy names one crash's attachment: uploaded once per expUid, again only with _FORCE. */
    @Test
    public void singleCrashAttachmentOncePerExpUid() throws Exception {
        // The expUid is 32 lowercase hex digits, the same form crashWith derives from a report
        // uuid.
        String expUid = "0123456789abcdef0123456789abcdef";
        Map<String, String> strategy = strategy(0);
        strategy.put("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_EXP_UID", expUid);
        strategy.put("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_PATH", file("a.log", A_LOG));
        // No crash is needed here: the strategy alone starts the upload of a.log for that expUid.
        SdkTestSupport.start(server, strategy);
        String path = objectPath(expUid);
        awaitTrue(() -> storage.objects().containsKey(path) && record(expUid) == null);
        assertArrayEquals(A_LOG, unzip(storage.objects().get(path)).get("a.log"));

        // A second start with the same strategy sends no second PUT. Adding the force key then
        // sends exactly one more.
        SdkTestSupport.start(server, strategy);
        SdkTestSupport.drain();
        assertEquals(1, count(storage.requestLog(), "PUT " + path));

        strategy.put("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_FORCE", "1");
        SdkTestSupport.start(server, strategy);
        awaitTrue(() -> count(storage.requestLog(), "PUT " + path) == 2 && record(expUid) == null);
    }

    /**
     * Returns a copy, so tests can add or remove keys without touching the storage's token map.
     */
    private Map<String, String> strategy(int vendor) {
        return new HashMap<>(storage.token(vendor));
    }

    /** Starts with a token missing a field and crashes with a.log: its upload record stays pending. */
    private String pendingUploadWithoutToken() throws Exception {
        Map<String, String> noToken = strategy(0);
        // Without sessionToken the token is refused and the upload never starts.
        noToken.remove("sessionToken");
        SdkTestSupport.start(server, noToken);
        String expUid = crashWith(file("a.log", A_LOG));
        SdkTestSupport.drain();
        return expUid;
    }

    /** Sets the attachment path, crashes a thread uncaught, returns the expUid of the report the server got. */
    private String crashWith(String attachmentPath) throws Exception {
        // The path is set before the crash so that the crash's upload record names these files.
        CrashAttachmentManager.getInstance().setAttachmentPath(attachmentPath);
        Thread t = new Thread(() -> {
            throw new IllegalStateException("attachment crash");
        });
        t.start();
        t.join(10000);
        List<SightPkg.RequestPkg> got = server.awaitRequests(UploadManager.CMD_CRASH, 1, 10000);
        assertEquals(1, got.size());
        // Removing the hyphens from the report uuid and lowercasing it gives the expUid; a uuid of
        // 8-4-4-4-12 hex groups becomes 32 hex digits.
        return CrashServerStub.crashes(got.get(0)).getList(0).getUuid().replace("-", "").toLowerCase();
    }

    /** /<first 16 of expUid>/<appId>/<first 8 of md5(version)>.zip */
    private static String objectPath(String expUid) throws Exception {
        // Only the first 4 bytes of the MD5 of appVersion are hex-formatted, giving 8 characters.
        // For expUid 0123456789abcdef0123456789abcdef the path begins /0123456789abcdef/ followed
        // by APP_ID.
        byte[] md5 = MessageDigest.getInstance("MD5")
                .digest(ComInfoManager.getInstance().appVersion.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            hex.append(String.format("%02x", md5[i]));
        }
        return "/" + expUid.substring(0, 16) + "/" + SdkTestSupport.APP_ID + "/" + hex + ".zip";
    }

    private static CrashAttachUpRecord record(String expUid) {
        byte[] data = DbManager.init(SdkTestSupport.app()).loadPrefs(CrashAttachmentManager.MODULE_ID, null, true)
                .get("attach_up_record_" + expUid);
        // A missing key yields null, which the await conditions read as the upload being done.
        // Otherwise the bytes are unmarshalled with CrashAttachUpRecord.CREATOR.
        return data == null ? null : Utils.unmarshall(data, CrashAttachUpRecord.CREATOR);
    }

    private static String file(String name, byte[] content) throws Exception {
        // Writes the file to the app's files directory and returns its absolute path, ready for
        // setAttachmentPath.
        File f = new File(SdkTestSupport.app().getFilesDir(), name);
        Files.write(f.toPath(), content);
        return f.getAbsolutePath();
    }

    private static byte[] random(int size) {
        byte[] b = new byte[size];
        // Seeding with the size makes the same size give the same bytes on every run.
        new Random(size).nextBytes(b);
        return b;
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each entry is read fully and stored under its name; a repeated name keeps the last
            // one.
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    private static long count(List<String> log, String prefix) {
        return log.stream().filter(s -> s.startsWith(prefix)).count();
    }

    private void awaitTrue(Callable<Boolean> condition) throws Exception {
        awaitTrue(condition, 10000);
    }

    /**
     * Polls every 20 ms. On timeout the AssertionError carries the storage request log, to show
     * how far the upload got.
     */
    private void awaitTrue(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("not done in " + timeoutMs + " ms; storage got " + storage.requestLog());
            }
            Thread.sleep(20);
        }
    }
}
