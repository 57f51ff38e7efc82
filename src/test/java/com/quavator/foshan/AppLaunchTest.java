/*
 * Launches the app the way Android does and checks what start-up leaves in place: the H5 host
 * screen with its web view, the image loader, the request queue, the file folder and an empty
 * chart table.
 */
package com.quavator.foshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.vue.MyPandoraEntryActivity;

import java.io.File;

import org.junit.Test;

public class AppLaunchTest extends AppTestBase {
    @Test
    public void launcherOpensEntryScreenWithApplicationSetUp() {
        MyPandoraEntryActivity screen = launch();
        // The screen opened must be the same object as the one held in the static context field.
        assertSame(screen, MyPandoraEntryActivity.context);
        assertNotNull(screen.web);
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(MyApplication.getQueue());
        assertTrue(new File(MyApplication.filePath).isDirectory());
        // A fresh run starts with no stored chart rows.
        assertEquals(0, count("select * from chart"));
    }
}
