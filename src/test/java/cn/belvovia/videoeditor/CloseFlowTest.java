/*
 * Drives the plug-in's language and close flow as the web app would, comparing each call's first
 * outcome as text and pressing back through Host. The close tests depend on the state sent by
 * updateState. While work is pending, back records a closeRequest event and shows a dialog.
 * Confirming it adds closeConfirmed and finishes the activity. Each test calls host.start first.
 */
package cn.belvovia.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CloseFlowTest {
    /**
     * All three flags are sent, since an update missing one of them changes nothing, as
     * backWithNothingPendingClosesAtOnce shows.
     */
    private static final String PENDING = "{\"hasWork\":true,\"exporting\":false,\"playing\":false}";
    @Rule public final Host host = new Host();

    @Test
    public void languageIsSavedAndReadBack() throws Exception {
        host.start();
        assertEquals("resolve {\"value\":\"auto\"}", host.call("getLanguage", "{}"));
        assertEquals("resolve {\"value\":\"ko\"}", host.call("setLanguage", "{\"language\":\"ko\"}"));
        assertEquals("resolve {\"value\":\"ko\"}", host.call("getLanguage", "{}"));
        // An unsupported code is rejected and leaves the saved language as it was, as the next
        // read shows.
        assertEquals("reject Unsupported language", host.call("setLanguage", "{\"language\":\"pt\"}"));
        assertEquals("resolve {\"value\":\"ko\"}", host.call("getLanguage", "{}"));
        // The system language is reported separately from the saved one: Robolectric's default
        // locale gives en-US even with ko saved.
        assertEquals("resolve {\"value\":\"en-US\"}", host.call("getSystemLanguage", "{}"));
    }

    @Test
    public void backWithWorkAsksInTheChosenLanguage() throws Exception {
        host.start();
        host.call("setLanguage", "{\"language\":\"ja\"}");
        host.call("updateState", PENDING);
        host.back();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Belvovia を終了しますか？", shadowOf(dialog).getTitle());
        assertEquals("編集を続ける", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Choosing to keep editing leaves the activity open, but the back press had already
        // emitted a closeRequest.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(host.activity.isFinishing());
        assertEquals(Arrays.asList("closeRequest {}"), host.activity.events);

        host.back();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("アプリを終了", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The second back emits another closeRequest; only the positive button adds closeConfirmed
        // and finishes.
        assertEquals(Arrays.asList("closeRequest {}", "closeRequest {}", "closeConfirmed {}"), host.activity.events);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void autoFollowsTheSystemLocale() throws Exception {
        host.start();
        assertEquals("resolve {\"value\":\"zh-TW\"}", host.call("getSystemLanguage", "{}"));
        host.call("updateState", PENDING);
        host.back();
        assertEquals("關閉前請先匯出，以保留你的作品。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void backWithNothingPendingClosesAtOnce() throws Exception {
        host.start();
        host.call("updateState", PENDING);
        // A partial update changes nothing, so work is still pending.
        host.call("updateState", "{\"hasWork\":false,\"exporting\":false}");
        host.back();
        // The first back only emits closeRequest; after a full update clears all three flags, back
        // emits closeRequest then closeConfirmed and finishes.
        assertFalse(host.activity.isFinishing());
        host.call("updateState", "{\"hasWork\":false,\"exporting\":false,\"playing\":false}");
        host.back();
        assertEquals(Arrays.asList("closeRequest {}", "closeRequest {}", "closeConfirmed {}"), host.activity.events);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void openWebsiteStartsAViewIntent() throws Exception {
        host.start();
        assertEquals("resolve {}", host.call("openWebsite", "{}"));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // This address differs from the licenseServer preference that Host points at the local
        // server.
        assertEquals("https://website.example/", intent.getDataString());
    }
}
