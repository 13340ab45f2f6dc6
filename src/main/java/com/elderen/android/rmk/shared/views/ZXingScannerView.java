/*
 * Embeds its own SurfaceView as the camera preview target and scans preview frames for barcodes.
 * startCamera opens a camera, computes the display orientation and applies the flash and focus
 * settings. The preview starts once both the camera is open and the surface exists, in whichever
 * order these happen. Frames are requested one at a time: a frame without a code requests the next
 * one, a frame with a code goes to the handler and no more are requested. Leaving the surface
 * stops the preview and stopCamera releases the camera.
 */
package com.elderen.android.rmk.shared.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

/**
 * Предпросмотр камеры со сканированием штрихкодов. Each preview frame is decoded with zxing;
 * the first code found goes to the result handler, and scanning waits until
 * {@link #resumeCameraPreview} asks for the next frame.
 */
@SuppressWarnings("deprecation")
public class ZXingScannerView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Gets one decoded code; no further frame is scanned until resumeCameraPreview is called.
     */
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private static final String TAG = "ZXingScannerView";

    private final SurfaceView surfaceView;
    /**
     * Shared by all frames and reset after each decode attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private ResultHandler resultHandler;
    private Camera camera;
    /**
     * Degrees the preview is turned on screen; onPreviewFrame turns frames when this is 90 or 270.
     */
    private int displayOrientation;
    /**
     * surfaceReady and previewing guard startPreview: it needs a created surface and must not
     * start a second time.
     */
    private boolean surfaceReady;
    private boolean previewing;
    /**
     * Remembered so applyParameters can apply them when a camera is opened later; setting them
     * before startCamera has effect.
     */
    private boolean flash;
    private boolean autoFocus;

    public ZXingScannerView(Context context) {
        this(context, null);
    }

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /**
     * Opens the camera with the id, or with -1 the first camera that faces back. Without a
     * camera, or when it is busy, the view stays empty.
     */
    public void startCamera(int cameraId) {
        // Releases any camera opened earlier, so a second call does not keep two open.
        stopCamera();
        try {
            // Any negative id, not only -1, selects the back camera.
            int id = cameraId >= 0 ? cameraId : backCameraId();
            camera = Camera.open(id);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            // The display rotation constant is 0 to 3, so multiplying by 90 gives degrees.
            int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
            // For example, a back camera with orientation 90 in natural portrait gives (90 - 0 +
            // 360) % 360 = 90, and turned to landscape (rotation 90) gives 0; a front camera with
            // orientation 270 at rotation 0 gives (360 - 270) % 360 = 90.
            displayOrientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + rotation) % 360) % 360
                    : (info.orientation - rotation + 360) % 360;
            camera.setDisplayOrientation(displayOrientation);
            applyParameters();
            // Does nothing until the surface exists; surfaceCreated starts the preview then.
            startPreview();
        } catch (RuntimeException e) {
            // Camera.open throws a RuntimeException when the camera is absent or busy; stopCamera
            // then releases a camera that was opened before a later step failed.
            Log.e(TAG, "The camera cannot be opened", e);
            stopCamera();
        }
    }

    public void stopCamera() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame is delivered to a released
            // camera.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Cleared even without a camera, so a later startPreview is not blocked.
        previewing = false;
    }

    /**
     * Turns the torch on or off, where the camera has one.
     */
    public void setFlash(boolean flash) {
        this.flash = flash;
        // Does nothing to hardware until a camera is open; the value is kept for startCamera.
        applyParameters();
    }

    /**
     * On: the camera keeps focusing by itself, where it can.
     */
    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        applyParameters();
    }

    /**
     * Scans the next frames after a result.
     */
    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        // Without a running preview the handler is only stored; startPreview requests the first
        // frame when the preview starts.
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * Takes the lowest index facing back and falls back to 0 when none does, e.g. on a device with
     * a front camera only.
     */
    private static int backCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    private void applyParameters() {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            // The flash mode is set only where the torch is supported; elsewhere it is left as the
            // camera has it.
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            String focusMode = autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO;
            // A mode the camera does not support leaves its current focus mode.
            if (focusModes != null && focusModes.contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            }
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // A refused setting is logged and not thrown on, so the camera stays open.
            Log.e(TAG, "The camera refused its parameters", e);
        }
    }

    private void startPreview() {
        if (camera == null || !surfaceReady || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            previewing = true;
            // A one-shot callback delivers a single frame; each later frame is asked for
            // explicitly.
            camera.setOneShotPreviewCallback(this);
        } catch (IOException | RuntimeException e) {
            // If attaching or starting fails, previewing stays false, so a later surfaceCreated
            // tries again.
            Log.e(TAG, "The camera preview cannot start", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is kept open; a new surface restarts the preview through surfaceCreated.
        surfaceReady = false;
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
        }
        previewing = false;
    }

    /**
     * A frame in the camera's default NV21 format: its first width × height bytes are the
     * brightness, which is all that decoding reads. With the preview turned on the screen the
     * frame is turned too, so that a 1D code held along the screen lies along the rows.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Returning without asking for another frame stops scanning until resumeCameraPreview sets
        // a handler and asks again.
        if (resultHandler == null || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        // Only quarter turns need rotation; 0 and 180 keep rows along the frame's width.
        if (displayOrientation % 180 != 0) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixel (x, y) moves to row x, column height - 1 - y, a clockwise quarter
                    // turn; with width 4 and height 3, pixel (0, 0) goes to index 0 * 3 + 3 - 0 -
                    // 1 = 2, the end of the first row.
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            data = rotated;
            // The turned image is as wide as the frame was tall, and as tall as it was wide.
            width = size.height;
            height = size.width;
        }

        Result result = null;
        try {
            // The whole frame is the decoding area, not mirrored.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            // No code in this frame.
        } finally {
            // Resetting in finally clears the reader's state whether or not a code was found.
            reader.reset();
        }
        if (result != null) {
            // No new frame is requested here; the handler resumes scanning through
            // resumeCameraPreview.
            resultHandler.handleResult(result);
        } else {
            // Asks for the next frame, which keeps the scan loop going.
            camera.setOneShotPreviewCallback(this);
        }
    }
}
