/*
 * Tests AndroidGallery, which starts UnityProxyActivity to run the system picker and, if asked, a
 * crop step, then reports to the game object by a CallDelegateFromNative message with a hand-built
 * JSON-like string. Covered are picking an image with and without a crop, compatible mode, picking
 * a video with its metadata, cancel, a missing game object, the disabled camera codes and the
 * media scan broadcast. The compatible mode and the callback are static, so they are reset after
 * each test.
 */
package com.tencent.pandora.imagepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.media.MediaMetadataRetriever;

import com.TORVOZO.AppHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public class GalleryTest extends AppHost {
    /**
     * Every report starts with this prefix; tests add the rest to get the exact string expected.
     */
    private static final String OK_PREFIX = "Avatar.CallDelegateFromNative({ \"path\":\"";

    @After
    public void endPick() {
        AndroidGallery.SetUseCompatibleMode(false);
        AndroidGallery.OpenGallery_Callback = null;
    }

    private String imagePath() {
        return new File(activity.getFilesDir(), "avatar.jpg").getPath();
    }

    /**
     * Writes a 16x16 bitmap in the given format to the cache and returns its file Uri, which
     * serves as the picked file.
     */
    private Uri picture(Bitmap.CompressFormat format, String name) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(format, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The proxy activity that the gallery call started. */
    private Activity proxy() {
        // Builds the proxy from the intent the game activity started and consumes it, so each
        // gallery call needs one proxy call.
        return Robolectric.buildActivity(UnityProxyActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Answers what the activity asked for last, as the system picker or cropper would. */
    private static Intent answer(Activity asker, int resultCode, Intent data) {
        // Takes and removes the intent the asker started last, replies to it, and returns it so
        // its action and extras can be checked.
        Intent asked = shadowOf(asker).getNextStartedActivity();
        shadowOf(asker).receiveResult(asked, resultCode, data);
        return asked;
    }

    private static void assertJpeg(String path) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // Every JPEG file starts with the bytes 0xFF 0xD8.
        assertEquals(0xFF, bytes[0] & 0xFF);
        assertEquals(0xD8, bytes[1] & 0xFF);
    }

    @Test
    public void pickedImageIsCroppedToTheAskedSize() throws IOException {
        // Asks for 200 by 300 from the gallery with the crop on; the picked PNG goes to crop
        // first, so nothing is reported yet.
        AndroidGallery.OpenGallery("Avatar", 200, 300, 0, imagePath(), true, false);
        Activity proxy = proxy();
        Intent pick = answer(proxy, Activity.RESULT_OK, new Intent().setData(picture(Bitmap.CompressFormat.PNG, "p.png")));
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertTrue(unityMessages().isEmpty());

        // Stands in for the cropper's result: a 200x300 JPEG registered as the stream behind
        // ImageCropper.outputUri, which is read once the crop returns.
        ByteArrayOutputStream cropped = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, cropped);
        Intent crop = shadowOf(proxy).peekNextStartedActivity();
        shadowOf(activity.getContentResolver()).registerInputStream(ImageCropper.outputUri,
                new ByteArrayInputStream(cropped.toByteArray()));
        answer(proxy, Activity.RESULT_OK, null);
        // The crop request carries the asked size, puts the output Uri in the clip data and grants
        // write access to it.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(200, crop.getIntExtra("outputX", 0));
        assertEquals(300, crop.getIntExtra("outputY", 0));
        assertEquals(ImageCropper.outputUri, crop.getClipData().getItemAt(0).getUri());
        assertTrue((crop.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        assertEquals(Collections.singletonList(OK_PREFIX + imagePath() + "\", \"result\":\"0\", \"originalPath\":\"\" })"),
                unityMessages());
        // The saved file holds exactly the cropper's bytes, so its output is copied without being
        // encoded again.
        assertArrayEquals(cropped.toByteArray(), Files.readAllBytes(new File(imagePath()).toPath()));
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void withoutCropOrInCompatibleModeThePickIsSavedAsJpeg() throws IOException {
        Uri png = picture(Bitmap.CompressFormat.PNG, "p.png");
        // With the crop off, the pick is saved as JPEG even though the source is PNG; the last
        // flag true also copies the untouched pick to original_avatar.jpg and reports it as
        // originalPath.
        AndroidGallery.OpenGallery("Avatar", 200, 200, 0, imagePath(), false, true);
        Activity proxy = proxy();
        answer(proxy, Activity.RESULT_OK, new Intent().setData(png));
        String original = new File(activity.getFilesDir(), "original_avatar.jpg").getPath();
        assertEquals(OK_PREFIX + imagePath() + "\", \"result\":\"0\", \"originalPath\":\"" + original + "\" })",
                unityMessages().get(0));
        assertJpeg(imagePath());
        assertArrayEquals(Files.readAllBytes(new File(png.getPath()).toPath()), Files.readAllBytes(new File(original).toPath()));
        assertTrue(proxy.isFinishing());

        // The old file is deleted so the next JPEG check proves a new write.
        new File(imagePath()).delete();
        AndroidGallery.SetUseCompatibleMode(true);
        AndroidGallery.OpenGallery("Avatar", 200, 200, 0, imagePath(), true, false);
        proxy = proxy();
        answer(proxy, Activity.RESULT_OK, new Intent().setData(png));
        assertEquals(OK_PREFIX + imagePath() + "\", \"result\":\"0\", \"originalPath\":\"\" })", unityMessages().get(1));
        assertJpeg(imagePath());
        // In compatible mode no crop is started even though one was asked for, and the JPEG is
        // written directly.
        assertNull(shadowOf(proxy).getNextStartedActivity());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void pickedVideoIsReportedWithItsMetadata() throws IOException {
        File video = new File(activity.getCacheDir(), "clip.mp4");
        // 1234 zero bytes give the reported size of "1234"; the metadata below is keyed to the
        // same data source so the retriever finds it.
        Files.write(video.toPath(), new byte[1234]);
        Uri uri = Uri.fromFile(video);
        DataSource source = DataSource.toDataSource(activity, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");

        AndroidGallery.PickVideo("Avatar", 0, 0);
        Activity proxy = proxy();
        Intent pick = answer(proxy, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("video/mp4", pick.getType());
        // The video report adds type, size, rotation, width, height and the Uri to the path, in
        // this exact spacing.
        assertEquals(Collections.singletonList(OK_PREFIX + video.getPath() + "\", \"result\":\"0\" , \"type\":\"video\", "
                + "\"size\":\"1234\", \"rotation\":\"90\", \"width\":\"1280\", \"height\":\"720\", \"uriPath\":\"" + uri + "\"  })"),
                unityMessages());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void cancelGivesOneFailureAndClearsTheTarget() {
        AndroidGallery.OpenGallery("Avatar", 200, 200, 0, imagePath(), true, false);
        Activity proxy = proxy();
        answer(proxy, Activity.RESULT_CANCELED, null);
        // A call after cancel sends nothing, because the cancel has already sent -1 and cleared
        // the target.
        AndroidGallery.OpenGalleryFireCallback(0, "late", "");
        assertEquals(Collections.singletonList(OK_PREFIX + "\", \"result\":\"-1\", \"originalPath\":\"\" })"), unityMessages());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void noGameObjectStartsNothing() {
        // An empty or null game object starts no picker and sends no message.
        AndroidGallery.OpenGallery("", 200, 200, 0, imagePath(), true, false);
        AndroidGallery.PickVideo(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void cameraIsDisabledSoItFails() {
        // Both camera codes start nothing from the proxy, which finishes at once and reports one
        // failure per attempt.
        for (int camera : new int[] {ImageCropper.CAMERA_FRONT_REQUEST_CODE, ImageCropper.CAMERA_REAR_REQUEST_CODE}) {
            AndroidGallery.OpenGallery("Avatar", 200, 200, camera, imagePath(), true, false);
            Activity proxy = proxy();
            assertNull(shadowOf(proxy).getNextStartedActivity());
            assertTrue(proxy.isFinishing());
        }
        String failed = OK_PREFIX + "\", \"result\":\"-1\", \"originalPath\":\"\" })";
        assertEquals(Arrays.asList(failed, failed), unityMessages());
    }

    @Test
    public void refreshAlbumScansThatFile() {
        // A media scanner broadcast is sent for that path as a file Uri.
        AndroidGallery.RefreshAlbum("/sdcard/DCIM/shot.jpg");
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/DCIM/shot.jpg")), scan.getData());
    }
}
