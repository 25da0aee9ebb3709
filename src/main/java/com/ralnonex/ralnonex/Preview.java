/*
 * Keeps a camera's preview drawn on a SurfaceView: setCamera and the surface callbacks start the
 * preview whenever a camera is set, a surface change restarts it, and destruction of the surface
 * stops it.
 */
package com.ralnonex.ralnonex;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera's preview on the given SurfaceView, following its surface as it is created,
 * changed and destroyed.
 */
class Preview extends ViewGroup implements SurfaceHolder.Callback {
    private static final String TAG = "Preview";
    SurfaceView mSurfaceView;
    SurfaceHolder mHolder;
    Camera mCamera;

    Preview(Context context, SurfaceView surfaceView) {
        super(context);
        mSurfaceView = surfaceView;
        mHolder = surfaceView.getHolder();
        // Registered here so the surface's lifecycle drives the preview from the start.
        mHolder.addCallback(this);
    }

    /**
     * Null only clears the reference, after which the surface callbacks leave the camera alone.
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
        if (mCamera != null) {
            showPreview();
        }
    }

    private void showPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            // On failure the error is logged and the preview is not started.
            Log.e(TAG, "setPreviewDisplay failed", e);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The preview is drawn on the SurfaceView, which lays itself out.
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera != null) {
            // Stopped before it is restarted so the preview picks up the surface's new format and
            // size.
            mCamera.stopPreview();
            showPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
