package io.meldatix.dieselmobile.utils;

import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Live preview of the back camera for the gallery's camera tile. On a device without a camera,
 * or when the camera is busy, the preview is skipped and the tile stays empty.
 */
@SuppressWarnings("deprecation")
public class CameraUtils {

    public static CameraUtils instance = new CameraUtils();

    /**
     * Size of the surface the preview is shown on; the camera preview size nearest to it is used.
     */
    public Point previewSize;

    private Camera camera;
    private int cameraId = -1;

    public void startPreview(SurfaceHolder holder) {
        if (camera == null && !openCamera()) {
            return;
        }
        try {
            // A running preview is stopped first, since surfaceChanged may come more than once.
            camera.stopPreview();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            // The app runs in portrait, so the sensor orientation alone turns the image upright.
            camera.setDisplayOrientation(info.orientation);
            if (previewSize != null) {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = nearestSize(parameters.getSupportedPreviewSizes(), info.orientation);
                if (size != null) {
                    parameters.setPreviewSize(size.width, size.height);
                    camera.setParameters(parameters);
                }
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.w("CameraUtils", "Camera preview failed", e);
            stopPreview();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                Log.w("CameraUtils", "Camera stop failed", e);
            }
            camera.release();
            camera = null;
        }
    }

    private boolean openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        // The back camera is preferred; the first camera is used when there is none.
        cameraId = count > 0 ? 0 : -1;
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            return false;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.w("CameraUtils", "Camera is not available", e);
            camera = null;
        }
        return camera != null;
    }

    /**
     * Camera sizes are in sensor orientation, so a rotated preview compares them with the surface
     * size swapped.
     */
    private Camera.Size nearestSize(List<Camera.Size> sizes, int orientation) {
        if (sizes == null) {
            return null;
        }
        boolean rotated = orientation == 90 || orientation == 270;
        int width = rotated ? previewSize.y : previewSize.x;
        int height = rotated ? previewSize.x : previewSize.y;
        Camera.Size nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int distance = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (distance < nearestDistance) {
                nearest = size;
                nearestDistance = distance;
            }
        }
        return nearest;
    }
}
