/*
 * Stand-in for the CameraView of de.markusfisch.android:cameraview, which no registry here serves.
 * Written from this app's callers, with only the members they use: it opens the back camera
 * through android.hardware.Camera off the main thread and shows its preview in a TextureView.
 */
package de.markusfisch.android.cameraview.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

public class CameraView extends FrameLayout {
  public interface OnCameraListener {
    void onConfigureParameters(Camera.Parameters parameters);

    void onCameraError();

    void onCameraReady(Camera camera);

    void onPreviewStarted(Camera camera);

    void onCameraStopping(Camera camera);
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private final TextureView preview;
  private OnCameraListener listener;
  private Camera camera;
  /** Counts opens and closes, so that an open that a close overtook releases its camera. */
  private int generation;

  public CameraView(Context context) {
    super(context);
    preview = new TextureView(context);
    preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override
      public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        startPreview();
      }

      @Override
      public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

      @Override
      public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
      }

      @Override
      public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
    });
    addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public void setOnCameraListener(OnCameraListener listener) {
    this.listener = listener;
  }

  public void openAsync() {
    int id = ++generation;
    new Thread(() -> {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera opened = null;
      try {
        for (int i = 0; i < Camera.getNumberOfCameras() && opened == null; i++) {
          Camera.getCameraInfo(i, info);
          if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) opened = Camera.open(i);
        }
      } catch (RuntimeException e) {
        opened = null;
      }
      Camera c = opened;
      main.post(() -> {
        if (id != generation) {
          if (c != null) c.release();
        } else if (c == null) {
          if (listener != null) listener.onCameraError();
        } else {
          ready(c, info.orientation);
        }
      });
    }).start();
  }

  private void ready(Camera c, int sensorOrientation) {
    camera = c;
    try {
      Camera.Parameters parameters = c.getParameters();
      List<String> focus = parameters.getSupportedFocusModes();
      if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
      if (listener != null) listener.onConfigureParameters(parameters);
      c.setParameters(parameters);
      int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay().getRotation();
      int degrees = rotation == Surface.ROTATION_90 ? 90
        : rotation == Surface.ROTATION_180 ? 180
        : rotation == Surface.ROTATION_270 ? 270 : 0;
      c.setDisplayOrientation((sensorOrientation - degrees + 360) % 360);
    } catch (RuntimeException e) {
      close();
      if (listener != null) listener.onCameraError();
      return;
    }
    if (listener != null) listener.onCameraReady(c);
    startPreview();
  }

  /** Runs once both the camera and the preview surface are there, whichever comes last. */
  private void startPreview() {
    if (camera == null || !preview.isAvailable()) return;
    try {
      camera.setPreviewTexture(preview.getSurfaceTexture());
      camera.startPreview();
    } catch (IOException | RuntimeException e) {
      if (listener != null) listener.onCameraError();
      return;
    }
    if (listener != null) listener.onPreviewStarted(camera);
  }

  public void close() {
    ++generation;
    if (camera == null) return;
    if (listener != null) listener.onCameraStopping(camera);
    camera.stopPreview();
    camera.release();
    camera = null;
  }
}
