/*
 * fmtTime turns seconds into mm:ss and adds an hh field only from 3600 up. For example, 3725 is 1
 * h 2 min 5 s, and negatives show as 00:00.
 */
package cn.wg.app.mobile.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UiUtilsTest {
    @Test
    public void fmtTimeShowsHoursOnlyWhenPresent() {
        assertEquals("00:00", UiUtils.fmtTime(-5));
        assertEquals("02:05", UiUtils.fmtTime(125));
        assertEquals("59:59", UiUtils.fmtTime(3599));
        assertEquals("01:02:05", UiUtils.fmtTime(3725));
    }
}
