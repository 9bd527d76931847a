/*
 * Runs under Robolectric at xxhdpi so that device naming, MD5 hashing, map-to-array conversion,
 * the clock and pixel conversion can be checked on a simulated Android build. The ShadowBuild
 * values set first feed getDeviceName.
 */
package miveren.hlibs.java;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class UltsTest {
    @Test
    public void ultsNamesDeviceHashesAndConverts() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("galaxy s9");
        assertEquals("Samsung galaxy s9", Ults.getDeviceName());
        // When the model already starts with the manufacturer, the expected name holds it once,
        // with each word capitalised.
        ShadowBuild.setModel("samsung galaxy");
        assertEquals("Samsung Galaxy", Ults.getDeviceName());
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Ults.md5("a"));
        assertArrayEquals(new String[]{"k", "v"}, Ults.getArrayFromHash(Collections.singletonMap("k", "v"))[0]);
        // Allows one second of drift, since the two clock reads can fall on either side of a
        // second boundary.
        assertTrue(Math.abs(Ults.getIntTimeSpan() - System.currentTimeMillis() / 1000) <= 1);
        assertEquals(30, Ults.toPixels(10, RuntimeEnvironment.getApplication())); // density 3
    }
}
