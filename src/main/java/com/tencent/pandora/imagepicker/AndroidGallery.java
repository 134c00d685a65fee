/*
 * Entry points called from Unity to pick an image or a video, plus the callbacks that send the
 * picked result back to Unity. OpenGallery and PickVideo store the request settings in static
 * fields, record the Unity game object to notify in OpenGallery_Callback and start
 * UnityProxyActivity. ImageCropper reads pickType from here and receives imagePath and the
 * compatible-mode flag from these methods. Each fire callback builds a JSON string, clears
 * OpenGallery_Callback and sends the JSON to that object's CallDelegateFromNative, so a request
 * gets at most one callback. RefreshAlbum asks the media scanner to index a single file.
 */
package com.tencent.pandora.imagepicker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class AndroidGallery {
    public static boolean needOriginalImage;
    public static boolean isOutputImageCutted = true;
    /**
     * Holds the name of the Unity object to notify; null means no request is pending, and both
     * fire callbacks then do nothing.
     */
    public static String OpenGallery_Callback;
    /**
     * The output size defaults to 300 by 300 until a request sets it.
     */
    public static int outputImageWidth = 300;
    public static int outputImageHeight = 300;
    /**
     * Holds a request code from ImageCropper; VIDEO_ALBUM_REQUEST_CODE (3) makes requestAlbum pick
     * a video.
     */
    public static int pickType = 0;
    public static final String LIB_INFO = "version: 2.3.1";

    /**
     * Values are concatenated as they are and every field is quoted as a string. For example,
     * result 1, path /a.jpg and a null originalPath give { "path":"/a.jpg", "result":"1",
     * "originalPath":"null" }.
     */
    public static void OpenGalleryFireCallback(int result, String filePath, String originalPath) {
        if (OpenGallery_Callback == null) {
            Log.d("Unity", "NativeGallery: ignored invoking Native callback");
            return;
        }
        String json = "" + ("{ \"path\":\"" + filePath + "\"") + (", \"result\":\"" + result + "\"") + (", \"originalPath\":\"" + originalPath + "\" }");
        String obj = OpenGallery_Callback;
        // Cleared before sending, so a second fire for the same request is ignored.
        OpenGallery_Callback = null;
        Log.d("Unity", "NativeGallery: Invoking callback on object : " + obj + " with json = " + json);
        UnityPlayer.UnitySendMessage(obj, "CallDelegateFromNative", json);
    }

    /**
     * Same flow as OpenGalleryFireCallback, adding type "video", size, rotation, width, height and
     * uriPath. Numbers are also quoted as strings, e.g. "size":"2048".
     */
    public static void PickVideoFireCallback(int result, String filePath, long fileSize, int videoWidth, int videoHeight, String rotation, String uriPath) {

        if (OpenGallery_Callback == null) {
            Log.d("Unity", "NativeGallery: ignored invoking Native callback");
            return;
        }
        String json = "" + ("{ \"path\":\"" + filePath + "\"") + (", \"result\":\"" + result + "\"") + (" , \"type\":\"video" + "\"")
                + (", \"size\":\"" + fileSize + "\"") + (", \"rotation\":\"" + rotation + "\"") + (", \"width\":\"" + videoWidth + "\"")
                + (", \"height\":\"" + videoHeight + "\"") + (", \"uriPath\":\"" + uriPath + "\"") + "  }";
        String obj = OpenGallery_Callback;
        OpenGallery_Callback = null;
        Log.d("Unity", "PickVideoFireCallback: " + obj + " with json = " + json);
        UnityPlayer.UnitySendMessage(obj, "CallDelegateFromNative", json);
    }

    /**
     * Needs UnityPlayer.currentActivity to be non-null. On API 19 and newer it scans the single
     * file; older versions send MEDIA_MOUNTED with the file uri instead.
     */
    public static void RefreshAlbum(String path)
    {
        Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent refresh = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            refresh.setData(Uri.fromFile(file));
            applicationContext.sendBroadcast(refresh);
        } else {
            applicationContext.sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse("file://" + file.getAbsolutePath())));
        }
    }

    public static void PickVideo(String gameObjectID, int imageWidth, int imageHeight)
    {
        // Set before the argument checks, so pickType stays on video even when the method returns
        // early. ImageCropper.requestAlbum switches to video on this value.
        pickType = ImageCropper.VIDEO_ALBUM_REQUEST_CODE;
        Log.d("Unity", "OpenGallery with type["+pickType+"]");
        if (gameObjectID == null || gameObjectID.isEmpty()) {
            Log.d("Unity", "NativeGallery: No callback object id given");
            return;
        }
        if (UnityPlayer.currentActivity == null) {
            Log.d("Unity", "UnityPlayer.currentActivity is NULL!");
            return;
        }
        // Video requests reuse the image size fields, and isOutputImageCutted and
        // needOriginalImage keep whatever the last OpenGallery set.
        outputImageWidth = imageWidth;
        outputImageHeight = imageHeight;
        OpenGallery_Callback = gameObjectID;
        Log.d("Unity", "PickVideo [" + gameObjectID + "] " + outputImageWidth + "," + outputImageHeight);
        Intent intent = new Intent(UnityPlayer.currentActivity, UnityProxyActivity.class);
        try {
            UnityPlayer.currentActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("Unity", e.toString());
        }
    }

    public static void SetUseCompatibleMode(boolean useCompatibleMode)
    {
        Log.d("Unity", "SetUseCompatibleMode: " + useCompatibleMode);
        ImageCropper.useCompatibleMode = useCompatibleMode;
    }

    public static void OpenGallery(String gameObjectID, int imageWidth, int imageHeight, int type, String newImagePath, boolean bIsOutputImageCutted, boolean bNeedOriginalImage) {
        Log.d("Unity", "OpenGallery with type["+type+"]");
        Log.d("Unity", "newImagePath = " + newImagePath);
        // imagePath and pickType change before the argument checks, so they are updated even when
        // the method returns early without starting anything.
        ImageCropper.imagePath = newImagePath;
        pickType = type;
        if (gameObjectID == null || gameObjectID.isEmpty()) {
            Log.d("Unity", "NativeGallery: No callback object id given");
            return;
        }
        if (UnityPlayer.currentActivity == null) {
            Log.d("Unity", "UnityPlayer.currentActivity is NULL!");
            return;
        }
        outputImageWidth = imageWidth;
        outputImageHeight = imageHeight;
        // The callback target is set only after both checks pass, so a rejected request leaves any
        // earlier pending target in place.
        OpenGallery_Callback = gameObjectID;
        isOutputImageCutted = bIsOutputImageCutted;
        needOriginalImage = bNeedOriginalImage;
        Log.d("Unity", "OpenGallery [" + gameObjectID + "] " + outputImageWidth + "," + outputImageHeight + "," + isOutputImageCutted + "," + needOriginalImage);
        Intent intent = new Intent(UnityPlayer.currentActivity, UnityProxyActivity.class);
        try {
            UnityPlayer.currentActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("Unity", e.toString());
        }
    }


}
