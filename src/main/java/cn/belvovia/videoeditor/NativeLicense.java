/*
 * Keeps the device's licence state, using the ANDROID_ID as the device name and a stored expiry in
 * milliseconds to decide whether the device is licensed. status compares that expiry with the
 * clock, and require turns an unlicensed status into an exception. trial and activate both go
 * through grant, which posts to the server and, only on a success code, stores the new expiry and
 * returns a fresh status. Every failure surfaces as a plain Exception carrying a user-facing
 * message.
 */
package cn.belvovia.videoeditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The device's licence. Trials and activation codes are granted by the licence server alone; a
 * grant's expiry is kept in the preferences. An exception's message becomes the rejection text.
 */
final class NativeLicense {
    private final SharedPreferences preferences;
    private final String device;

    NativeLicense(Context context) throws Exception {
        preferences = context.getSharedPreferences("belvovia-preferences", Context.MODE_PRIVATE);
        device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without an ID no licence call can work, so construction fails, whether the settings
        // value is null or empty.
        if (device == null || device.isEmpty()) throw new Exception("无法识别设备，请重试。");
    }

    JSONObject status() throws Exception {
        long expires = preferences.getLong("licenseExpires", 0L);
        // licensed is true only while the expiry is strictly after now; the default of 0 gives
        // false, as the tests read {"licensed":false,"expires":0}.
        return new JSONObject().put("device", device).put("licensed", expires > System.currentTimeMillis()).put("expires", expires);
    }

    JSONObject trial() throws Exception { return grant("trial", new JSONObject()); }

    JSONObject activate(String code) throws Exception {
        // An empty code is refused before any request.
        if (code == null || code.trim().isEmpty()) throw new Exception("请输入激活码。");
        return grant("activate", new JSONObject().put("code", code.trim()));
    }

    JSONObject require() throws Exception {
        JSONObject status = status();
        if (!status.getBoolean("licensed")) throw new Exception("导出需要试用或激活，请先领取试用或输入激活码。");
        return status;
    }

    /**
     * POSTs the device (and the code) to the server, whose address is the "licenseServer"
     * preference. A grant answers {"expires": ms}; a refusal answers {"message": text}.
     */
    private JSONObject grant(String action, JSONObject request) throws Exception {
        int code;
        String answer;
        try {
            // The action is appended with no separator, so the stored address must end in a slash:
            // ".../api/license/" plus "trial" gives ".../api/license/trial".
            HttpURLConnection connection = (HttpURLConnection) new URL(preferences.getString("licenseServer", "https://website.example/api/license/") + action).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request.put("device", device).toString().getBytes(StandardCharsets.UTF_8));
            }
            code = connection.getResponseCode();
            // Codes below 300 read the normal body and others the error stream, so a refusal's
            // JSON message still arrives.
            try (InputStream input = code < 300 ? connection.getInputStream() : connection.getErrorStream()) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // stream as one token.
                answer = new Scanner(input, "UTF-8").useDelimiter("\\A").next();
            }
        } catch (IOException error) {
            // Only I/O failures become the connection message; a body that is not JSON throws from
            // the parse below with org.json's own message.
            throw new Exception("无法连接授权服务器，请检查网络后重试。");
        }
        JSONObject result = new JSONObject(answer);
        if (code >= 300) throw new Exception(result.optString("message", "授权失败，请稍后重试。"));
        // A success without an expires field throws here, before anything is stored.
        preferences.edit().putLong("licenseExpires", result.getLong("expires")).apply();
        return status();
    }
}
