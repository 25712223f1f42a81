/*
 * getFileName must take the base name from the last path segment only: "/a.d/b.txt" gives "b",
 * while "/a.d/b", whose only dot is in the directory, gives null.
 */
package com.huawei.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HwMCommonUtilsTest {
    @Test
    public void fileNameIgnoresADotInTheDirectory() {
        HwMCommonUtils utils = new HwMCommonUtils();
        assertEquals("b", utils.getFileName("/a.d/b.txt"));
        assertNull(utils.getFileName("/a.d/b"));
    }
}
