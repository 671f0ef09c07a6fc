/*
 * Round-trips a small byte payload through KaFileManager's internal-storage methods with the
 * Robolectric application context: write, read back, delete, then a null read and a false second
 * delete once the file is gone.
 */
package com.alvolor.sharedlibs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class KaFileManagerTest {

    @Test
    public void savesLoadsAndDeletesAnInternalFile() {
        Context context = RuntimeEnvironment.getApplication();
        KaFileManager fileManager = new KaFileManager();
        byte[] bytes = "level=3".getBytes(StandardCharsets.UTF_8);

        assertTrue(fileManager.writeOnInternal(context, bytes, "saves", "slot1.dat"));
        assertArrayEquals(bytes, fileManager.readFromInternal(context, "saves", "slot1.dat"));

        assertTrue(fileManager.deleteFromInternal(context, "saves", "slot1.dat"));
        assertNull(fileManager.readFromInternal(context, "saves", "slot1.dat"));
        // The second delete returns false because the file no longer exists.
        assertFalse(fileManager.deleteFromInternal(context, "saves", "slot1.dat"));
    }
}
