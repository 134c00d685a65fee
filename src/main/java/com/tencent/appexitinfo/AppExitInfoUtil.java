/*
 * Reads up to five recent exit records of this app's processes on Android 11 (API 30) and newer,
 * and turns each one into a JSON string. InitActivityProcessExitInfo creates a fresh result list,
 * fetches the records and hands them to GetActivityProcessExitInfo. That method sorts each
 * record's reason into one of eight 0/1 flags and has getExitInfoJson serialize the flags together
 * with the record's memory, process, status, time and description. The results live in static
 * fields shared by every caller, so each init replaces the earlier list and ClearAppExitInfoJson
 * empties the current one. Below API 30 the returned list is empty.
 */
package com.tencent.appexitinfo;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.os.Build;
import android.system.OsConstants;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppExitInfoUtil {

    /**
     * Holds the JSON of the most recently processed record and is reset to an empty string by
     * ClearAppExitInfoJson.
     */
    private static String exitInfoJson = "";
    /**
     * The fetched records and their count stay from the last init and are only assigned on API 30
     * and newer.
     */
    private static List<ApplicationExitInfo> exitInfoList;
    private static List<String> exitJsonList;
    private static int exitInfoListSize;
    private static final String TAG = "AppExitInfoUtil";

    /**
     * Returns the same list object that ClearAppExitInfoJson later empties, so a caller that keeps
     * the reference sees it cleared.
     */
    public static List<String> InitActivityProcessExitInfo(Context currentContext) {

        exitJsonList = new ArrayList<>();

        ActivityManager am = (ActivityManager) currentContext.getSystemService(Context.ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A pid of 0 asks for records from every process of this package, and 5 caps how many
            // records come back.
            exitInfoList = am.getHistoricalProcessExitReasons(currentContext.getPackageName(), 0, 5);
            exitInfoListSize = exitInfoList.size();
            Log.d(TAG, "exitInfoList size = " + exitInfoList.size());
            GetActivityProcessExitInfo(exitInfoList, exitInfoListSize);

        }
        return exitJsonList;
    }

    /**
     * Must run after InitActivityProcessExitInfo, because exitJsonList is first created there.
     */
    public static void ClearAppExitInfoJson() {
        exitInfoJson = "";
        exitJsonList.clear();
    }

    /**
     * The size argument only decides whether the loop runs at all; the whole list is always
     * iterated.
     */
    private static void GetActivityProcessExitInfo(List<ApplicationExitInfo> exitInfoList, int size) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // This is queried once before the loop and decides how SIGKILL records are classified
            // below.
            boolean lowMemoryKillReportSupported = ActivityManager.isLowMemoryKillReportSupported();

            if (size > 0) {
                for (ApplicationExitInfo item : exitInfoList) {
                    Log.d(TAG, " exitInfoList: " + item.toString() + "code = " + item.getReason());
                    // All eight flags start at 0 and every branch of the switch sets exactly one
                    // of them, so each JSON has a single flag equal to 1.
                    int exit = 0;
                    int signal = 0;
                    int memory = 0;
                    int permissionchange = 0;
                    int resourceusage = 0;
                    int crash = 0;
                    int anr = 0;
                    int other = 0;
                    switch (item.getReason()) {
                        case ApplicationExitInfo.REASON_EXIT_SELF:
                        case ApplicationExitInfo.REASON_USER_REQUESTED:
                        case ApplicationExitInfo.REASON_USER_STOPPED:
                            exit = 1;
                            break;
                        case ApplicationExitInfo.REASON_SIGNALED:
                            // Without low-memory kill reports, a SIGKILL is counted as a memory kill
                            if (lowMemoryKillReportSupported || item.getStatus() != OsConstants.SIGKILL) {
                                // Reached for any signal other than SIGKILL. It is also reached
                                // for SIGKILL when the device supports low-memory kill reports,
                                // since such kills then come with REASON_LOW_MEMORY instead.
                                signal = 1;
                            }
                            else {
                                memory = 1;
                            }
                            break;
                        case ApplicationExitInfo.REASON_LOW_MEMORY:
                            memory = 1;
                            break;
                        // CRASH 表示发生 Uncaught exception in binder threadpool 和 Uncaught exception in main thread
                        case ApplicationExitInfo.REASON_CRASH:
                        case ApplicationExitInfo.REASON_CRASH_NATIVE:
                            crash = 1;
                            break;
                        case ApplicationExitInfo.REASON_ANR:
                            anr = 1;
                            break;
                        case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                            permissionchange = 1;
                            break;
                        case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                            resourceusage = 1;
                            break;
                        // Any reason not listed above lands here, for example
                        // REASON_DEPENDENCY_DIED or REASON_UNKNOWN.
                        default:
                            other = 1;
                    }

                    // The shared field is overwritten on each pass, so after the loop it holds the
                    // last record's JSON. A record whose serialization failed is added to the list
                    // as an empty string.
                    exitInfoJson = getExitInfoJson(item, exit, signal, memory, permissionchange, resourceusage, crash, anr, other);
                    Log.d(TAG, "exitInfoJson = " + exitInfoJson);
                    exitJsonList.add(exitInfoJson);
                }
            }
        }
    }

    /**
     * Writes the flags first, then adds the record's own fields only on API 30 and newer, and
     * returns an empty string if any put throws JSONException.
     */
    private static String getExitInfoJson(ApplicationExitInfo item, int exit, int signal, int memory,
                                          int permissionchange, int resourceusage, int crash, int anr, int other)
    {
        String exitInfoJson = "";
        JSONObject exitInfo = new JSONObject();
        try {
            exitInfo.put("exit", exit);
            exitInfo.put("signal", signal);
            exitInfo.put("memory", memory);
            exitInfo.put("permissionchange", permissionchange);
            exitInfo.put("resourceusage", resourceusage);
            exitInfo.put("crash", crash);
            exitInfo.put("anr", anr);
            exitInfo.put("other", other);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // PSS and RSS are reported by ApplicationExitInfo in kilobytes.
                exitInfo.put("pss", item.getPss());
                exitInfo.put("rss", item.getRss());
                exitInfo.put("process", item.getProcessName());
                exitInfo.put("reason", item.getReason());
                exitInfo.put("status", item.getStatus());
                // getTimestamp is in milliseconds since the epoch. SimpleDateFormat without a
                // pattern uses the default pattern of the default locale, so the text differs
                // between device locales.
                exitInfo.put("timestamp", new SimpleDateFormat().format(new Date(item.getTimestamp())));
                exitInfo.put("description", item.getDescription());
            }
            exitInfoJson = exitInfo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            exitInfoJson = "";
        }
        return exitInfoJson;
    }

}
