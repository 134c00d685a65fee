/*
 * Reads up to five of this app's recent process exit records from ActivityManager, tags each with
 * exactly one category flag, and turns each into a JSON string kept in a shared static list.
 * InitActivityProcessExitInfo must run first: it creates a new list, fills it through
 * GetActivityProcessExitInfo and getExitInfoJson, and returns it. The count, index and clear
 * methods then work on that same list object. Below API level R the list is created but stays
 * empty.
 */
package com.tencent.tbuutil;

import android.annotation.TargetApi;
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
    private static final String TAG = "AppExitInfoUtil";
    /**
     * Holds the records from the most recent fetch; each init call replaces it.
     */
    private static List<ApplicationExitInfo> exitInfoList;
    private static int exitInfoListSize;
    /**
     * Keeps only the last JSON string built, since each record overwrites it.
     */
    private static String exitInfoJson = "";
    /**
     * Stays null until InitActivityProcessExitInfo runs; the clear, count and get methods all
     * dereference it, so calling them first throws NullPointerException.
     */
    private static List<String> exitJsonList;
    public static List<String> InitActivityProcessExitInfo(Context context) {
        // Each call creates a new list, so a list returned by an earlier call is not refilled.
        exitJsonList = new ArrayList<>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A pid of 0 matches every process of the package, and the last argument caps the
            // result at five records.
            exitInfoList = am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 5);
            exitInfoListSize = exitInfoList.size();
            Log.d(TAG, "exitInfoList size = " + exitInfoList.size());
            GetActivityProcessExitInfo(exitInfoList, exitInfoListSize);
        }
        return exitJsonList;
    }

    /**
     * Empties the same list object that init returned, so a caller still holding that reference
     * sees it empty.
     */
    public static void ClearAppExitInfoJson() {
        exitInfoJson = "";
        exitJsonList.clear();
    }

    /**
     * The index must be from 0 to GetAppExitInfoCnt() - 1, or the list throws
     * IndexOutOfBoundsException.
     */
    public static String GetAppExitInfoJson(int index) {
        return exitJsonList.get(index);
    }

    public static int GetAppExitInfoCnt() {
        return exitJsonList.size();
    }

    @TargetApi(Build.VERSION_CODES.R)
    private static void GetActivityProcessExitInfo(List<ApplicationExitInfo> exitInfoList, int exitInfoListSize) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            //OOM is reported only when ApplicationExitInfo.REASON_LOW_MEMORY occurs.
            boolean bLowMemoryReportSupported = ActivityManager.isLowMemoryKillReportSupported();

            if(exitInfoListSize > 0){

                for (ApplicationExitInfo info : exitInfoList) {

                    // All flags start at 0 for each record and exactly one branch below sets one
                    // to 1, so every JSON object has a single flag set.
                    int exit = 0;
                    int signal = 0;
                    int memory = 0;
                    int permissionchange = 0;
                    int resourceusage = 0;
                    int crash = 0;
                    int anr = 0;
                    int other = 0;

                    Log.d(TAG," exitInfoList: "+ info.toString()+"code = "+info.getReason());
                    int reason = info.getReason();

                    // Example: a signaled exit with status SIGKILL, on a device where low-memory
                    // kill reporting is unsupported, sets memory; a signaled exit with SIGSEGV
                    // sets signal.
                    if(reason == ApplicationExitInfo.REASON_SIGNALED)
                    {
                        if(!bLowMemoryReportSupported && info.getStatus() == OsConstants.SIGKILL)
                        { //without low-memory kill reporting, a SIGKILL is counted as a memory kill
                            memory = 1;

                        }else {
                            signal = 1;
                        }
                    }
                    else if(reason == ApplicationExitInfo.REASON_EXIT_SELF
                            || reason == ApplicationExitInfo.REASON_USER_REQUESTED
                            || reason == ApplicationExitInfo.REASON_USER_STOPPED)
                    {
                        exit = 1;
                    }
                    else if(reason == ApplicationExitInfo.REASON_LOW_MEMORY)
                    {
                        memory = 1;
                    }
                    else if(reason == ApplicationExitInfo.REASON_CRASH
                            || reason == ApplicationExitInfo.REASON_CRASH_NATIVE)
                    {
                        crash = 1;
                    }
                    else if(reason == ApplicationExitInfo.REASON_ANR)
                    {
                        anr = 1;
                    }
                    else if(reason == ApplicationExitInfo.REASON_PERMISSION_CHANGE)
                    {
                        permissionchange = 1;
                    }
                    else if(reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE)
                    {
                        resourceusage = 1;
                    }
                    else
                    {
                        // Any reason not tested above, such as REASON_UNKNOWN or
                        // REASON_DEPENDENCY_DIED, falls into other.
                        other = 1;
                    }

                    // If building the JSON fails, an empty string is still added, so the list
                    // length always equals the number of records.
                    exitInfoJson = getExitInfoJson(info, exit, signal, memory, permissionchange,
                            resourceusage, crash, anr, other);
                    Log.d(TAG,"exitInfoJson = " + exitInfoJson);
                    exitJsonList.add(exitInfoJson);
                }
            }
        }
    }

    /**
     * Puts the eight flags first and then copies the raw reason code, status, process name, PSS,
     * RSS, description and a formatted timestamp from the record. Any JSONException is printed and
     * the method returns an empty string.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private static String getExitInfoJson(ApplicationExitInfo info, int exit, int signal, int memory,
                                   int permissionchange, int resourceusage, int crash, int anr, int other) {
        String content;
        JSONObject object = new JSONObject();
        try {
            object.put("exit", exit);
            object.put("signal", signal);
            object.put("memory", memory);
            object.put("permissionchange", permissionchange);
            object.put("resourceusage", resourceusage);
            object.put("crash", crash);
            object.put("anr", anr);
            object.put("other", other);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                object.put("pss", info.getPss());
                object.put("rss", info.getRss());
                object.put("process", info.getProcessName());
                object.put("reason", info.getReason());
                object.put("status", info.getStatus());
                // The no-argument ICU formatter uses the default pattern for the device's default
                // locale, so the timestamp text changes with device settings.
                SimpleDateFormat ft =new SimpleDateFormat ();
                String date = ft.format(new Date(info.getTimestamp()));
                object.put("timestamp",date );
                object.put("description", info.getDescription());
            }
            content = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            content = "";
        }
        return content;
    }
}
