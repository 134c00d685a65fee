/*
 * Static helpers that start the system picker and crop screens. requestAlbum deletes the previous
 * output file and starts a pick for either an MP4 video or an image, chosen by
 * AndroidGallery.pickType, using the request code the activity result will carry. requestCrop
 * picks where the cropped JPEG goes: a new MediaStore image entry on API 30 and newer, or a file
 * uri for imagePath below that. It keeps that target in outputUri and starts the crop intent with
 * CROP_REQUEST_CODE. imagePath is shared with AndroidGallery.OpenGallery, which sets it for each
 * request.
 */
package com.tencent.pandora.imagepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class ImageCropper {
    /**
     * When this is null or empty, clearImageCache replaces it with a default path.
     */
    public static String imagePath;
    public static boolean useCompatibleMode;
    public static final String IMAGE_UNSPECIFIED = "image/*";
    public static final String VIDEO_MP4 = "video/mp4";
    private static final String TEMP_PHOTO_FILE = "/pandora_temp_0001.jpg";
    /**
     * These codes double as AndroidGallery.pickType values and as startActivityForResult request
     * codes.
     */
    public static final int PHOTO_LIB_REQUEST_CODE = 0;
    public static final int CAMERA_FRONT_REQUEST_CODE = 1;
    public static final int ALBUM_REQUEST_CODE = 2;
    public static final int VIDEO_ALBUM_REQUEST_CODE = 3;
    public static final int CAMERA_REAR_REQUEST_CODE = 4;
    public static final int CROP_REQUEST_CODE = 99;
    public static String orgImagePath = "";
    /**
     * Each requestCrop overwrites it, so it always refers to the target of the most recent crop
     * request.
     */
    public static Uri outputUri;


    /**
     * Besides deleting the file, this fills in imagePath as a side effect, which requestCrop
     * relies on below API 30.
     */
    public static void clearImageCache() {
        if (imagePath == null || imagePath.equals("")) {
            // When no path is set, the default is TEMP_PHOTO_FILE in external storage. A failed
            // delete is only logged.
            imagePath = Environment.getExternalStorageDirectory().getPath() + TEMP_PHOTO_FILE;
        }
        try {
            File file = new File(imagePath);
            if (file.exists()) {
                // The boolean result of delete is ignored, so a file that cannot be removed stays
                // without any log.
                file.delete();
            }
        } catch (Exception e) {
            Log.d("Unity", e.toString());
        }
    }

    public static void requestAlbum(Activity activity) {
        // Runs first so that a file left from an earlier pick is removed before a new one is
        // chosen.
        clearImageCache();
        try {
            Intent intent = new Intent("android.intent.action.PICK", null);
            if (AndroidGallery.pickType == VIDEO_ALBUM_REQUEST_CODE) {
                intent.setType(VIDEO_MP4);
                // Grants read access to whatever uri the picker returns.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivityForResult(intent, VIDEO_ALBUM_REQUEST_CODE);
            } else {
                // Limits the picker to images in the shared external media collection.
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
                activity.startActivityForResult(intent, ALBUM_REQUEST_CODE);
            }
        } catch (Exception e) {
            Log.d("requestAlbum failed:", e.toString());
        }
    }

    public static void requestCamera(Activity activity) {
        // Only logs a message; no camera is started, so no result follows.
        Log.d("Unity", "相机功能已废弃");
    }

    public static void requestCrop(Activity activity, Uri uri, int nOutputImageWidth, int nOutputImageHeight) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Milliseconds are divided down to seconds, so two crops within the same second
                // get the same display name.
                String nowtime = (System.currentTimeMillis() / 1000) + "";
                String fname = "crop_picture_" + nowtime;
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fname);
                values.put(MediaStore.MediaColumns.TITLE, fname);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver resolver = activity.getContentResolver();
                outputUri = resolver.insert(external, values);
            } else {
                // Below API 30 the crop output goes straight to the file at imagePath.
                outputUri = Uri.parse("file:///" + imagePath);
            }
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
            intent.putExtra("crop", "true");
            // Equal sizes send an aspect of 999:1000 instead of the sizes themselves. Unequal
            // sizes are passed as the ratio, for example 400 by 300 sends aspectX 400 and aspectY
            // 300.
            if (nOutputImageWidth == nOutputImageHeight) {
                intent.putExtra("aspectX", 999);
                intent.putExtra("aspectY", 1000);
            } else {
                intent.putExtra("aspectX", nOutputImageWidth);
                intent.putExtra("aspectY", nOutputImageHeight);
            }
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);
            // Fixes the final pixel size, and the scale extras allow a smaller selection to be
            // enlarged to it.
            intent.putExtra("outputX", nOutputImageWidth);
            intent.putExtra("outputY", nOutputImageHeight);
            // The cropped image is written to the output uri instead of being returned inside the
            // result intent.
            intent.putExtra("return-data", false);
            intent.putExtra("output", outputUri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The crop app writes into the app's own media entry, so it is granted that uri.
                intent.setClipData(ClipData.newRawUri("output", outputUri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // Sends the format name "JPEG" to match the image/jpeg entry created above.
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            activity.startActivityForResult(intent, CROP_REQUEST_CODE);
        } catch (Exception e) {
            // Every failure is only logged, including the case where no activity handles the crop
            // action, so the caller receives no result.
            Log.d("requestAlbum failed:", e.toString());
        }
    }
}
