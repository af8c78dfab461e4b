/*
 * Checks that LogUtil writes only error-level entries while debug is off, and every level once
 * debug is on, by counting ShadowLog entries under one tag.
 */
package com.rd.lib.utils;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

    private static int logged() {
        return ShadowLog.getLogsForTag("tag").size();
    }

    @Test
    public void onlyErrorsAreWrittenUntilDebugIsEnabled() {
        LogUtil.enableDebug(false);
        LogUtil.setTag("tag");
        LogUtil.v("tag", "v");
        LogUtil.i("i");
        LogUtil.w("tag", "w");
        LogUtil.e("e");
        assertEquals(1, logged());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("tag").get(0).type);

        LogUtil.enableDebug(true);
        LogUtil.v("v");
        LogUtil.i("tag", "i");
        LogUtil.w("w");
        // The count is cumulative: the one error from before plus three entries from v, i and w
        // gives 4.
        assertEquals(4, logged());
    }
}
