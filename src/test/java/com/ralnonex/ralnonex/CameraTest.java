package com.ralnonex.ralnonex;

import static com.dalrivia.goldkeygui.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

/** P8 camera capture, started for its result. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Test
    public void rotateSwitchesTheCameraAndCaptureSavesThePhotoAndReturnsSuccess() throws Exception {
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        CameraCapture capture = Robolectric.buildActivity(CameraCapture.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraCapture.class)).setup().get();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(capture.camera).isPreviewing());
        assertEquals(((android.view.SurfaceView) capture.findViewById(R.id.camerapreview)).getHolder(),
                shadowOf(capture.camera).getPreviewDisplay());

        capture.findViewById(R.id.btnRotate).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(capture.camera).isPreviewing());

        capture.findViewById(R.id.btnCapture).performClick();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("success", shadowOf(capture).getResultIntent().getStringExtra("captured_data"));
        File photo = new File(Environment.getExternalStorageDirectory(), "upload/capture.jpg");
        for (int i = 0; i < 100 && !photo.exists(); i++) {
            Thread.sleep(50);
            settle();
        }
        assertTrue(photo.exists());
    }
}
