/*
 * Stand-in for the BarcodeScannerView of de.markusfisch.android:barcodescannerview, which no
 * registry here serves. Written from this app's callers, with only the members they use: it decodes
 * the camera's preview frames off the main thread and hands each result to the listener on the main
 * thread, until the listener returns false.
 */
package de.markusfisch.android.barcodescannerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import de.markusfisch.android.cameraview.widget.CameraView;
import de.markusfisch.android.zxingcpp.ZxingCpp;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class BarcodeScannerView extends CameraView {
  public interface OnBarcodeListener {
    /** Returns true to go on decoding, false to stop. */
    boolean onBarcodeRead(ZxingCpp.Result result);
  }

  public final Set<ZxingCpp.BarcodeFormat> formats = EnumSet.allOf(ZxingCpp.BarcodeFormat.class);

  private final Handler main = new Handler(Looper.getMainLooper());
  private float cropRatio = 1f;
  private boolean tryRotate;
  private boolean tryInvert;
  private OnBarcodeListener barcodeListener;
  /** The camera whose frames are decoded; null once it stops or the listener said stop. */
  private Camera decoding;
  private boolean busy;

  public BarcodeScannerView(Context context) {
    super(context);
    // Through the overridable setter, so that a subclass can wrap these callbacks.
    setOnCameraListener(new OnCameraListener() {
      @Override
      public void onConfigureParameters(Camera.Parameters parameters) {}

      @Override
      public void onCameraError() {}

      @Override
      public void onCameraReady(Camera camera) {
        decode(camera);
      }

      @Override
      public void onPreviewStarted(Camera camera) {}

      @Override
      public void onCameraStopping(Camera camera) {
        decoding = null;
        camera.setPreviewCallback(null);
      }
    });
  }

  /** The share of the frame's width and height, centred, that is decoded. */
  public void setCropRatio(float ratio) {
    cropRatio = ratio;
  }

  public void setTryRotate(boolean tryRotate) {
    this.tryRotate = tryRotate;
  }

  public void setTryInvert(boolean tryInvert) {
    this.tryInvert = tryInvert;
  }

  public void setOnBarcodeListener(OnBarcodeListener listener) {
    barcodeListener = listener;
  }

  private void decode(Camera camera) {
    Camera.Size size = camera.getParameters().getPreviewSize();
    int w = size.width;
    int h = size.height;
    int cw = Math.round(w * cropRatio);
    int ch = Math.round(h * cropRatio);
    Rect crop = new Rect((w - cw) / 2, (h - ch) / 2, (w - cw) / 2 + cw, (h - ch) / 2 + ch);
    Set<ZxingCpp.BarcodeFormat> wanted = new HashSet<>(formats);
    boolean rotate = tryRotate;
    boolean invert = tryInvert;
    decoding = camera;
    busy = false;
    camera.setPreviewCallback((frame, cam) -> {
      if (busy || decoding != cam || frame == null) return;
      busy = true;
      new Thread(() -> {
        ZxingCpp.Result result = ZxingCpp.readYuv(frame, w, h, crop, wanted, rotate, invert);
        main.post(() -> {
          busy = false;
          if (result == null || decoding != cam || barcodeListener == null) return;
          if (!barcodeListener.onBarcodeRead(result)) decoding = null;
        });
      }).start();
    });
  }
}
