/*
 * Checks the exit-history reader in both AppExitInfoUtil classes. The shadow ActivityManager is
 * fed exit records, and each reader must return the newest five as JSON strings, newest first.
 * Each record must set exactly one of eight flags to 1. The count and per-index getters must agree
 * with the list from the most recent call.
 */
package com.tencent.tbuutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.system.OsConstants;

import com.TORVOZO.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class AppExitInfoTest extends AppHost {
    private static final String[] FLAGS = {"exit", "signal", "memory", "crash", "anr", "permissionchange", "resourceusage", "other"};

    private void exited(int reason, int status) {
        // Adds a record under the app's package with pid 0 and the given reason and status.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .addApplicationExitInfo("com.TORVOZO", 0, reason, status);
    }

    /** The one flag set in each record. */
    private static List<String> flags(List<String> records) throws JSONException {
        List<String> set = new ArrayList<>();
        for (String record : records) {
            JSONObject json = new JSONObject(record);
            int before = set.size();
            for (String flag : FLAGS) {
                if (json.getInt(flag) == 1) {
                    set.add(flag);
                }
            }
            // Fails with the record's text when it sets no flag or more than one.
            assertEquals(record, before + 1, set.size());
        }
        return set;
    }

    private void assertBoth(List<String> expected) throws JSONException {
        assertEquals(expected, flags(com.tencent.appexitinfo.AppExitInfoUtil.InitActivityProcessExitInfo(activity)));
        List<String> records = AppExitInfoUtil.InitActivityProcessExitInfo(activity);
        assertEquals(expected, flags(records));
        assertEquals(records.size(), AppExitInfoUtil.GetAppExitInfoCnt());
        assertEquals(records.get(1), AppExitInfoUtil.GetAppExitInfoJson(1));
    }

    @Test
    public void newestFiveExitReasonsWithOneFlagEach() throws JSONException {
        exited(ApplicationExitInfo.REASON_EXIT_SELF, 0);
        exited(ApplicationExitInfo.REASON_SIGNALED, OsConstants.SIGKILL);
        exited(ApplicationExitInfo.REASON_SIGNALED, OsConstants.SIGTERM);
        exited(ApplicationExitInfo.REASON_LOW_MEMORY, 0);
        exited(ApplicationExitInfo.REASON_CRASH_NATIVE, 0);
        // With five records, all are kept, newest first. A SIGKILL signal counts as "memory",
        // SIGTERM as "signal", low memory as "memory" and a native crash as "crash".
        assertBoth(Arrays.asList("crash", "memory", "signal", "memory", "exit"));

        exited(ApplicationExitInfo.REASON_ANR, 0);
        exited(ApplicationExitInfo.REASON_PERMISSION_CHANGE, 0);
        exited(ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE, 0);
        exited(ApplicationExitInfo.REASON_OTHER, 0);
        // Nine records now exist and only the newest five come back, so the self-exit and both
        // signal records drop off.
        assertBoth(Arrays.asList("other", "resourceusage", "permissionchange", "anr", "crash"));
    }
}
