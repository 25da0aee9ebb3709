/*
 * Runs a full-screen camera screen on the legacy android.hardware.Camera API: it shows a live
 * preview, switches between front and back cameras, focuses on a long press and captures one JPEG.
 * The chosen facing is stored in shared preferences under "CAMERA_FACING", and both stepOnResume
 * and getCorrectCameraOrientation read it from there. The camera is opened in stepOnResume (from
 * onResume) and released in stepOnPause (from onPause), and the rotate button runs pause, reload
 * and resume in that order. A capture hands its JPEG bytes to SaveImageTask, which writes the
 * file, asks the media scanner to index it, returns RESULT_OK and finishes.
 */
package com.ralnonex.ralnonex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraCapture extends AppCompatActivity {
    private static final String TAG = "CameraCapture";
    
    /**
     * Rebuilt on every loadActivity call, so after a rotate this field points to a new Preview and
     * the old one is left with the discarded layout.
     */
    Preview preview;
    Button buttonClick;
    ImageButton buttonRotate;
    ImageButton buttonCancel;
    /**
     * Null whenever no camera is open: before the first resume, after stepOnPause, or when
     * Camera.open threw; the capture and focus handlers check it for that reason.
     */
    Camera camera;
    /**
     * Both fields hold this activity; ctx is what the failure Toast in stepOnResume uses.
     */
    Context ctx;
    AppCompatActivity act;
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");

        this.ctx = this;
        this.act = this;

        //set up the full screen mode
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Runs after the window flags so that setContentView inside loadActivity comes after
        // requestWindowFeature, which Android requires for window features.
        loadActivity();
    }

    /**
     * Inflates the layout, adds a fresh full-size Preview to the frame and wires the three
     * buttons; it does not open a camera, so stepOnResume must follow before capture works.
     */
    void loadActivity(){
        Log.i(TAG, "setContentView");
        setContentView(R.layout.camera_capture);

        preview = new Preview(this, findViewById(R.id.camerapreview));
        preview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout layout = findViewById(R.id.layout);

        layout.addView(preview);
        preview.setKeepScreenOn(true);

        Log.i(TAG, "buttonRotate");
        buttonRotate = findViewById(R.id.btnRotate);
        buttonRotate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences(getString(R.string.PREFERENCEKEY), Context.MODE_PRIVATE);
                int cameraFacing = prefs.getInt("CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_BACK);
                // Toggles the stored facing; for example a stored FRONT becomes BACK, and BACK
                // becomes FRONT.
                if(cameraFacing != Camera.CameraInfo.CAMERA_FACING_BACK)
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                else
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

                //save the preferred camera
                prefs.edit().putInt("CAMERA_FACING", cameraFacing).apply();

                // The order matters: stepOnPause must detach and release the camera while the
                // preview field still holds the old Preview, and only then may loadActivity
                // replace it and stepOnResume open the newly preferred camera.
                stepOnPause();
                loadActivity();
                stepOnResume();
            }
        });

        buttonCancel = findViewById(R.id.btnCancel);
        buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buttonClick = findViewById(R.id.btnCapture);
        buttonClick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is null after a pause or a failed open, so a tap in that state does
                // nothing.
                if (camera != null)
                    camera.takePicture(shutterCallback, rawCallback, jpegCallback);
            }
        });

        buttonClick.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so Android does not also fire the click
                // listener and take a picture.
                if (camera == null)
                    return true;
                // Starts a focus pass and ignores its outcome; the picture is only taken by a
                // separate tap.
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {

                    }
                });

                return true;
            }
        });
    }

    ShutterCallback shutterCallback = new ShutterCallback() {
        public void onShutter() {
            // intentionally empty
        }
    };

    PictureCallback rawCallback = new PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    /**
     * Runs on the thread that opened the camera, so file writing is moved to an AsyncTask.
     */
    PictureCallback jpegCallback = new PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            // The result is returned once the photo is written, in SaveImageTask.onPostExecute.
            new SaveImageTask().execute(data);
            Log.d("CameraCapture", "onPictureTaken - jpeg");
        }
    };

    /**
     * The display rotation in degrees is combined with the sensor mounting angle; the camera
     * argument is not read, and the facing comes from preferences. Back example: sensor 90,
     * display ROTATION_0 gives (90 - 0 + 360) % 360 = 90. Front example: sensor 270, display
     * ROTATION_90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
     */
    public int getCorrectCameraOrientation(Camera camera) {

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int orientation = 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getSharedPreferences(getString(R.string.PREFERENCEKEY), Context.MODE_PRIVATE)
                .getInt("CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_BACK), info);

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            orientation = (info.orientation + degrees) % 360;
            // The front camera image is mirrored, so the angle is taken in the opposite direction.
            orientation = (360 - orientation) % 360;
        } else {
            orientation = (info.orientation - degrees + 360) % 360;
        }

        return orientation;
    }

    /**
     * With no cameras on the device nothing is opened and camera stays null.
     */
    void stepOnResume(){
        if (Camera.getNumberOfCameras() > 0) {
            try {
                Log.i(TAG, "stepOnResume");
                final SharedPreferences prefs =
                        getSharedPreferences(getString(R.string.PREFERENCEKEY), Context.MODE_PRIVATE);
                int preferredCamera = prefs.getInt("CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_BACK);
                Log.i(TAG, "CAMERA_FACING:" + preferredCamera);
                // The stored facing value is passed straight to Camera.open as the camera id.
                camera = Camera.open(preferredCamera);
                camera.startPreview();

                Log.i(TAG, "setDisplayOrientation");
                // The same angle goes to the preview (setDisplayOrientation) and to the captured
                // JPEG (Parameters.setRotation), so the saved picture matches what the preview
                // showed.
                camera.setDisplayOrientation(getCorrectCameraOrientation(camera));
                Camera.Parameters parameters = camera.getParameters();
                parameters.setRotation(getCorrectCameraOrientation(camera));
                camera.setParameters(parameters);

                preview.setCamera(camera);
            } catch (RuntimeException ex) {
                Log.i(TAG, "RuntimeException");
                ex.printStackTrace();
                // Camera.open throws a RuntimeException when the camera is missing or in use; the
                // user only sees a Toast and the screen stays open.
                Toast.makeText(ctx, getString(R.string.camera_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        stepOnResume();
    }
    /**
     * If the camera is already null, calling this again does nothing.
     */
    public void stepOnPause(){
        Log.i(TAG, "stepOnPause");
        if (camera != null) {
            Log.i(TAG, "stopPreview");
            camera.stopPreview();
            preview.setCamera(null);
            // Release frees the camera for other apps; camera is set to null afterwards so that
            // the buttons and a later pause see no camera.
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        // The camera is released before super.onPause so it is free when the next activity starts.
        stepOnPause();
        super.onPause();
    }

    private void resetCam() {
        camera.startPreview();
        camera.setDisplayOrientation(getCorrectCameraOrientation(camera));
        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation(getCorrectCameraOrientation(camera));
        camera.setParameters(parameters);

        preview.setCamera(camera);
    }

    /**
     * Every capture writes to the same file name, so each new picture overwrites the last one.
     */
    private class SaveImageTask extends AsyncTask<byte[], Void, Void> {

        @Override
        protected Void doInBackground(byte[]... data) {
            FileOutputStream outStream = null;


            // Write to SD Card
            try {
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File (sdCard.getAbsolutePath() + "/upload");

                // mkdirs returns false when the folder already exists, and its result is not
                // checked.
                dir.mkdirs();

                String fileName = "capture.jpg";
                File outFile = new File(dir, fileName);

                outStream = new FileOutputStream(outFile);
                outStream.write(data[0]);
                outStream.flush();
                outStream.close();

                Log.d("CameraCapture", "onPictureTaken - wrote bytes: " + data[0].length + " to " + outFile.getAbsolutePath());

                refreshGallery(outFile);
            } catch (FileNotFoundException e) {
                // Write errors are only logged; onPostExecute runs either way.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread once doInBackground returns, sends the result back to the
            // calling activity and closes the camera screen.
            Intent resultintent = new Intent();

            resultintent.putExtra("captured_data", "success");

            setResult(RESULT_OK, resultintent);

            finish();
        }
    }

    private void refreshGallery(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }
}
