/*
 * Checks the licence calls against LicenseServer, which refuses every request, so no test here
 * reaches a licensed state.
 */
package cn.belvovia.videoeditor;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import licenseserver.LicenseServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    @Rule public final Host host = new Host();

    @Test
    public void statusIsUnlicensedAndExportIsRefused() throws Exception {
        host.start();
        // A new device has no stored expiry, so expires is 0 and licensed false; device is the ID
        // Host writes.
        assertEquals("resolve {\"device\":\"8f14e45fceea167a\",\"licensed\":false,\"expires\":0}", host.call("getStatus", "{}"));
        assertEquals("reject 导出需要试用或激活，请先领取试用或输入激活码。", host.call("authorizeExport", "{}"));
    }

    @Test
    public void trialAndActivationAreRefusedByTheLicenceServer() throws Exception {
        host.start();
        assertEquals("reject " + LicenseServer.REFUSAL, host.call("claimTrial", "{}"));
        assertEquals("reject " + LicenseServer.REFUSAL, host.call("activate", "{\"code\":\"BELV-1234\"}"));
    }

    @Test
    public void emptyCodeIsRefusedWithoutARequest() throws Exception {
        host.start();
        // With the server closed, a non-blank code fails on the connection, while a blank or
        // missing code gets the empty-code message, which shows no request was tried.
        host.server.close();
        assertEquals("reject 无法连接授权服务器，请检查网络后重试。", host.call("activate", "{\"code\":\"X\"}"));
        assertEquals("reject 请输入激活码。", host.call("activate", "{\"code\":\" \"}"));
        assertEquals("reject 请输入激活码。", host.call("activate", "{}"));
    }

    @Test
    public void deviceWithoutAnIdRejectsLicenceCalls() throws Exception {
        // Clearing the ID before start makes even getStatus reject with the device message.
        Settings.Secure.putString(host.context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        host.start();
        assertEquals("reject 无法识别设备，请重试。", host.call("getStatus", "{}"));
    }
}
