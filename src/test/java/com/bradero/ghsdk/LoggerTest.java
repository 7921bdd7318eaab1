/*
 * Checks Logger's level gate and its hex dump through the lines and level that ShadowBradeRoSdkLib
 * records. setUp clears them for each test.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Before
    public void setUp() {
        ShadowBradeRoSdkLib.reset();
    }

    @Test
    public void levelIsKeptAndGatesLines() {
        Logger.setLogLevel(Types.LogLevel.kLogLevelInfo);
        assertEquals(Types.LogLevel.kLogLevelInfo, Logger.getLogLevel());
        // Info reaches the native side as 4, the same number that prefixes info lines.
        assertEquals(4, ShadowBradeRoSdkLib.logLevel);

        Logger.info("net", "50% done");
        Logger.debug("net", "hidden");
        assertEquals(Arrays.asList("[4] net: 50% done"), ShadowBradeRoSdkLib.logs);

        Logger.setLogLevel(Types.LogLevel.kLogLevelNone);
        // With kLogLevelNone even fatal lines are dropped, so the count stays at 1.
        Logger.fatal("net", "silenced");
        assertEquals(1, ShadowBradeRoSdkLib.logs.size());
    }

    @Test
    public void binaryToStringDumpsAtMostFourRows() {
        byte[] data = new byte[100];
        data[0] = -1;
        String dump = Logger.binaryToString(data);

        assertTrue(dump.startsWith("ff 00 "));
        // 100 bytes give four rows plus a line for the rest. 36 left means 64 were shown, 16 per
        // row.
        assertEquals(5, dump.split("\n").length);
        assertTrue(dump.endsWith("\n... and 36 bytes more"));
        // Short input is one row, two hex digits and a space per byte, with no remainder line.
        assertEquals("01 02 ", Logger.binaryToString(new byte[] {1, 2}));
    }
}
