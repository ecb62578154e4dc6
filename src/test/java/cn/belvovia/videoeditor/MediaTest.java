/*
 * Exercises staging, cleanup, export and save through the plug-in as the web app calls them. Files
 * are staged in the cache under belvovia-media, named by a 32-character lowercase hex id. Their
 * contents are sent as base64 chunks at an explicit offset. Export is refused without a licence.
 * One test holds a licence request open so that an export stays pending and can be cancelled.
 */
package cn.belvovia.videoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.PluginCall;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * UNREADABLE is the rejection text for any bad staging call: an offset past the end, no
     * offset, or an id the plug-in refuses.
     */
    private static final String ID = "0123456789abcdef0123456789abcdef", UNREADABLE = "reject 素材无法读取，请重新选择文件。";
    private static final String CLIPS = "{\"clips\":[{\"id\":\"" + ID + "\",\"start\":0,\"end\":1}]}";
    @Rule public final Host host = new Host();

    private String stage(String id, String data, String offset) throws Exception {
        // offset is a ready-made JSON fragment with its leading comma, so passing an empty string
        // leaves the field out.
        return host.call("stageFile", "{\"id\":\"" + id + "\",\"data\":\"" + data + "\"" + offset + "}");
    }

    private File staged(String id) { return new File(host.context.getCacheDir(), "belvovia-media/" + id); }

    @Test
    public void stageFileAppendsChunksInOrder() throws Exception {
        host.start();
        assertEquals("resolve {}", stage(ID, "AAEC", ",\"offset\":0"));
        // The first chunk leaves the file three bytes long, so offset 3 appends, giving bytes 0 to
        // 4.
        assertEquals("resolve {}", stage(ID, "AwQ=", ",\"offset\":3"));
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, Files.readAllBytes(staged(ID).toPath()));
        // Offset 0 starts the file over, so the five bytes are replaced by the single byte 9.
        assertEquals("resolve {}", stage(ID, "CQ==", ",\"offset\":0"));
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(staged(ID).toPath()));

        // Offset 2 lies past the one-byte file, a missing offset is refused, and so is an
        // uppercase id; the file still holds only 9 afterwards.
        assertEquals(UNREADABLE, stage(ID, "CQ==", ",\"offset\":2"));
        assertEquals(UNREADABLE, stage(ID, "CQ==", ""));
        assertEquals(UNREADABLE, stage("0123456789ABCDEF0123456789ABCDEF", "CQ==", ",\"offset\":0"));
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(staged(ID).toPath()));
    }

    @Test
    public void cleanupDeletesStagedFilesSkippingInvalidIds() throws Exception {
        host.start();
        String other = "fedcba9876543210fedcba9876543210";
        stage(ID, "AAEC", ",\"offset\":0");
        stage(other, "AAEC", ",\"offset\":0");
        // The "../x" id is skipped rather than failing the call, and both valid ids are still
        // deleted.
        assertEquals("resolve {}", host.call("cleanup", "{\"ids\":[\"../x\",\"" + ID + "\",\"" + other + "\"]}"));
        assertFalse(staged(ID).exists() || staged(other).exists());
    }

    @Test
    public void exportIsRefusedWhileUnlicensed() throws Exception {
        host.start();
        stage(ID, "AAEC", ",\"offset\":0");
        assertEquals("reject 导出需要试用或激活，请先领取试用或输入激活码。", host.call("exportMovie", CLIPS));
    }

    @Test
    public void oneExportAtATimeAndCancelRejectsThePendingOne() throws Exception {
        host.start();
        assertEquals("resolve {}", host.call("cancelExport", "{}"));
        stage(ID, "AAEC", ",\"offset\":0");
        // Nothing ever accepts from this socket, so the licence connection can be queued but no
        // reply comes and the read waits for its timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A licence request that gets no answer holds the worker, so the export stays pending.
            host.context.getSharedPreferences("belvovia-preferences", 0).edit().putString("licenseServer", "http://127.0.0.1:" + silent.getLocalPort() + "/").commit();
            PluginCall trial = host.send("claimTrial", "{}"), export = host.send("exportMovie", CLIPS);
            // A second export while one is pending is rejected at once with the encoding-failure
            // message.
            assertEquals("reject 视频编码失败，请尝试降低导出分辨率。", host.call("exportMovie", CLIPS));
            assertEquals("resolve {}", host.call("cancelExport", "{}"));
            // Cancel rejects the held export, while the trial is still waiting on the silent
            // server.
            assertEquals(Collections.singletonList("reject 已取消导出"), export.getOutcomes());
            assertTrue(trial.getOutcomes().isEmpty());
            // Closing the socket ends the held trial; waiting for it and for a later getStatus
            // shows the cancelled export gets no second outcome.
            silent.close();
            Host.outcome(trial);
            Host.outcome(host.send("getStatus", "{}"));
            assertEquals(Collections.singletonList("reject 已取消导出"), export.getOutcomes());
        }
    }

    @Test
    public void saveIsRefusedWhileUnlicensed() throws Exception {
        host.start();
        // Without a licence, save fails with the storage message, not the licence message.
        assertEquals("reject 无法保存文件，请检查剩余存储空间后重试。", host.call("saveVideo", "{\"id\":\"" + ID + "\",\"name\":\"a/b\"}"));
    }
}
