/*
 * Runs one pick per launch: onCreate chooses camera or album from AndroidGallery.pickType, and
 * onActivityResult routes the answer by request code, with an optional crop round trip that keeps
 * the activity open. Shared state lives in ImageCropper's static paths and AndroidGallery's flags,
 * which must be set before launch. Any exception while handling a result becomes the failure
 * callback for that request.
 */
package com.tencent.pandora.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands between Unity and the system's picker and cropper: asks for an image or a video, leaves
 * the image as a JPEG at ImageCropper.imagePath, and answers Unity through AndroidGallery's
 * callbacks, result 0 for success and -1 for failure. It finishes once the answer is sent.
 */
public class UnityProxyActivity extends Activity {
    private static final String TAG = "UnityProxyActivity";
    /**
     * Passed as the result of every failure callback.
     */
    private static final int FAILED = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AndroidGallery.pickType == ImageCropper.CAMERA_FRONT_REQUEST_CODE
                || AndroidGallery.pickType == ImageCropper.CAMERA_REAR_REQUEST_CODE) {
            ImageCropper.requestCamera(this);
            AndroidGallery.OpenGalleryFireCallback(FAILED, "", "");
            finish();
        } else {
            // Album path: the activity stays open until onActivityResult answers.
            ImageCropper.requestAlbum(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set only when a crop was requested, so the activity stays open for the crop's result
        // instead of finishing.
        boolean waitForCrop = false;
        try {
            // The cropper writes to ImageCropper.outputUri and may return no data.
            if (resultCode != RESULT_OK || (data == null && requestCode != ImageCropper.CROP_REQUEST_CODE)) {
                // A cancelled pick or a missing intent fires the failure callback matching the
                // request, video or image.
                fireFailure(requestCode);
            } else if (requestCode == ImageCropper.VIDEO_ALBUM_REQUEST_CODE) {
                fireVideo(data.getData());
            } else if (requestCode == ImageCropper.ALBUM_REQUEST_CODE) {
                Uri uri = data.getData();
                // Reset so a pick without needOriginalImage never reports an earlier pick's
                // original path.
                ImageCropper.orgImagePath = "";
                if (AndroidGallery.needOriginalImage) {
                    File image = new File(ImageCropper.imagePath);
                    // The original sits beside the output: imagePath /files/avatar.jpg gives
                    // /files/original_avatar.jpg.
                    File original = new File(image.getParentFile(), "original_" + image.getName());
                    copy(uri, original);
                    ImageCropper.orgImagePath = original.getPath();
                }
                // Crops only when cutting is on and compatible mode is off; otherwise the picked
                // image is re-encoded uncropped.
                waitForCrop = AndroidGallery.isOutputImageCutted && !ImageCropper.useCompatibleMode;
                if (waitForCrop) {
                    ImageCropper.requestCrop(this, uri, AndroidGallery.outputImageWidth, AndroidGallery.outputImageHeight);
                } else {
                    saveAsJpeg(uri);
                    AndroidGallery.OpenGalleryFireCallback(0, ImageCropper.imagePath, ImageCropper.orgImagePath);
                }
            } else if (requestCode == ImageCropper.CROP_REQUEST_CODE) {
                // Before API 30 the cropper already wrote to the file at imagePath.
                if (!"file".equals(ImageCropper.outputUri.getScheme())) {
                    // For a content URI the cropped bytes are copied into imagePath, so the path
                    // sent to Unity holds them.
                    copy(ImageCropper.outputUri, new File(ImageCropper.imagePath));
                }
                AndroidGallery.OpenGalleryFireCallback(0, ImageCropper.imagePath, ImageCropper.orgImagePath);
            }
        } catch (Exception e) {
            // Any failure here, including a video without width metadata failing parseInt, answers
            // with the failure callback; finish still runs below.
            Log.e(TAG, "pick result " + requestCode + " failed: " + e);
            fireFailure(requestCode);
        }
        // After a crop request the activity waits for CROP_REQUEST_CODE, which arrives in this
        // same method and finishes then.
        if (!waitForCrop) {
            finish();
        }
    }

    /**
     * Video requests get the video callback with zero size and dimensions; every other request
     * code gets the gallery callback.
     */
    private static void fireFailure(int requestCode) {
        if (requestCode == ImageCropper.VIDEO_ALBUM_REQUEST_CODE) {
            AndroidGallery.PickVideoFireCallback(FAILED, "", 0, 0, 0, "", "");
        } else {
            AndroidGallery.OpenGalleryFireCallback(FAILED, "", "");
        }
    }

    private void fireVideo(Uri uri) throws IOException {
        // uri.getPath() is the fallback when the resolver gives no DATA row, so path may not name
        // a real file, and File.length then reports 0.
        String path = uri.getPath();
        try (Cursor cursor = getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
            // extractMetadata returns null when a key is absent, which makes parseInt throw;
            // onActivityResult catches it.
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            AndroidGallery.PickVideoFireCallback(0, path, new File(path).length(), width, height, rotation, uri.toString());
        } finally {
            // Released even when metadata parsing throws.
            retriever.release();
        }
    }

    private void saveAsJpeg(Uri uri) throws IOException {
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // decodeStream returns null for undecodable data; that is turned into an IOException
            // so the caller fires the failure callback.
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + uri);
        }
        try (OutputStream out = new FileOutputStream(ImageCropper.imagePath)) {
            // Quality 100 keeps as much detail as JPEG allows; any source format, such as PNG, is
            // re-encoded, and transparency is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    private void copy(Uri from, File to) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read reports the end of the stream with -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
