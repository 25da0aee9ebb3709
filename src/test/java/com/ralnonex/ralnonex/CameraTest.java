/*
 * Checks the CameraCapture activity against Robolectric's shadow camera. open() builds it with an
 * explicit intent, as a caller starting it for a result would, and each test registers camera
 * infos before that because the camera is opened during setup. The first test follows preview, the
 * switch to the front sensor and a capture whose file write runs on a held-back executor; the
 * second shows that with no camera the buttons do nothing.
 */
package com.ralnonex.ralnonex;

import static com.dalrivia.goldkeygui.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** Camera capture, started for its result. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    static CameraCapture open() {
        return Robolectric.buildActivity(CameraCapture.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraCapture.class)).setup().get();
    }

    @Test
    public void rotateSwitchesTheCameraAndCaptureSavesThePhotoAndReturnsSuccess() throws Exception {
        // Cleared so only the two sensors added below exist.
        ShadowCamera.clearCameraInfo();
        // Both sensors are mounted at 90 degrees; the front one's preview is mirrored.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
        CameraCapture capture = open();
        // The back camera is opened first, with its preview drawn on the activity's surface.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(capture.camera).isPreviewing());
        assertEquals(90, shadowOf(capture.camera).getDisplayOrientation());
        assertEquals(((android.view.SurfaceView) capture.findViewById(R.id.camerapreview)).getHolder(),
                shadowOf(capture.camera).getPreviewDisplay());

        capture.findViewById(R.id.btnRotate).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(capture.camera).isPreviewing());
        // The mirrored front sensor gets 270, that is (360 − 90), where the back one used 90 as
        // is.
        assertEquals(270, shadowOf(capture.camera).getDisplayOrientation());

        // The photo is written in the background; the result waits for it.
        final List<Runnable> writes = new ArrayList<>();
        // Queues background tasks instead of running them, so the test can show the activity waits
        // for the write before finishing.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable r) {
                writes.add(r);
            }
        });
        capture.findViewById(R.id.btnCapture).performClick();
        assertFalse(capture.isFinishing());
        // Runs the queued write on the test thread; only then may the result be set and the
        // activity finish.
        for (Runnable r : writes) {
            r.run();
        }
        settle();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("success", shadowOf(capture).getResultIntent().getStringExtra("captured_data"));
        // The photo is saved under the external storage's "upload" folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "upload/capture.jpg").exists());
    }

    @Test
    public void withoutACameraCaptureAndFocusDoNothing() {
        // With no camera info registered, capture and a long press must neither throw nor finish
        // the activity.
        ShadowCamera.clearCameraInfo();
        CameraCapture capture = open();
        capture.findViewById(R.id.btnCapture).performClick();
        capture.findViewById(R.id.btnCapture).performLongClick();
        assertFalse(capture.isFinishing());
    }
}
