/*
 * Checks that starting the activity loads the Belvovia plug-in and prunes cached media and exports
 * by age.
 */
package cn.belvovia.videoeditor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public final Host host = new Host();

    @Test
    public void startLoadsThePluginAndDropsCachedFilesOlderThanADay() throws Exception {
        File media = new File(host.context.getCacheDir(), "belvovia-media"), exports = new File(host.context.getCacheDir(), "belvovia-exports");
        File oldMedia = new File(media, "0123456789abcdef0123456789abcdef"), oldExport = new File(exports, "0123456789abcdef0123456789abcdef.mp4");
        File freshMedia = new File(media, "fedcba9876543210fedcba9876543210");
        assertTrue(media.mkdirs() && exports.mkdirs());
        for (File file : new File[] {oldMedia, oldExport, freshMedia}) assertTrue(file.createNewFile());
        oldMedia.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        // Older than a day by one minute, so a one-day cutoff removes it; freshMedia keeps its
        // creation time and survives.
        oldExport.setLastModified(System.currentTimeMillis() - 86400000L - 60000L);

        host.start();

        assertTrue(host.activity.getPlugin("Belvovia") instanceof BelvoviaPlugin);
        assertFalse(oldMedia.exists() || oldExport.exists());
        assertTrue(freshMedia.exists());
    }
}
