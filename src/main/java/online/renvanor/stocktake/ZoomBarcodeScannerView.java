package online.renvanor.stocktake;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import de.markusfisch.android.barcodescannerview.widget.BarcodeScannerView;
import de.markusfisch.android.cameraview.widget.CameraView;

import java.util.List;

/**
 * BarcodeScannerView that hooks OnCameraListener.onCameraReady() to apply a
 * default zoom via Camera.Parameters.setZoom() before the original listener
 * is notified.
 */
public class ZoomBarcodeScannerView extends BarcodeScannerView {
  private static final String TAG = "ScanCamera";

  public ZoomBarcodeScannerView(Context context) {
    super(context);
  }

  /**
   * Every callback is forwarded unchanged except onCameraReady; passing null clears the listener
   * without wrapping.
   */
  @Override
  public void setOnCameraListener(CameraView.OnCameraListener listener) {
    if (listener == null) {
      super.setOnCameraListener(null);
      return;
    }
    super.setOnCameraListener(new CameraView.OnCameraListener() {
      @Override
      public void onConfigureParameters(Camera.Parameters parameters) {
        listener.onConfigureParameters(parameters);
      }

      @Override
      public void onCameraError() {
        listener.onCameraError();
      }

      @Override
      public void onCameraReady(Camera camera) {
        // Apply the zoom before handing the camera on to the original listener.
        applyDefaultZoom(camera);
        listener.onCameraReady(camera);
      }

      @Override
      public void onPreviewStarted(Camera camera) {
        listener.onPreviewStarted(camera);
      }

      @Override
      public void onCameraStopping(Camera camera) {
        listener.onCameraStopping(camera);
      }
    });
  }

  /**
   * Picks the highest zoom index whose ratio does not exceed the target.
   * Camera1 setZoom only takes an int index into getZoomRatios(), and the
   * list is OEM-specific.
   *
   * Target values are Camera1 zoom ratios × 100.
   */
  private static void applyDefaultZoom(Camera camera) {
    try {
      Camera.Parameters p = camera.getParameters();
      if (!p.isZoomSupported()) {
        return;
      }
      List<Integer> ratios = p.getZoomRatios();
      if (ratios == null || ratios.isEmpty()) return;
      // The index is clamped so it is valid for both getMaxZoom() and the ratio list size.
      int maxIndex = Math.min(p.getMaxZoom(), ratios.size() - 1);
      if (maxIndex < 0) return;
      // Either the manufacturer or the brand matching, ignoring case, selects the lower target.
      boolean isHuawei = "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)
        || "HUAWEI".equalsIgnoreCase(Build.BRAND);
      // Huawei devices stay at 1x; other devices aim for up to ~3x.
      int targetRatio = isHuawei ? 100 : 300;
      // Index 0 is kept when every ratio exceeds the target. Ratios ascend, so the loop ends on
      // the highest ratio within the target; for example, [100,150,200,290,350] with 300 picks
      // index 3, which is 2.9x.
      int bestIdx = 0;
      for (int i = 0; i <= maxIndex; i++) {
        if (ratios.get(i) <= targetRatio) bestIdx = i;
      }
      p.setZoom(bestIdx);
      // A rejected setParameters throws RuntimeException, which is caught; the camera keeps its
      // defaults and the original listener is still notified.
      camera.setParameters(p);
    } catch (RuntimeException e) {
      Log.w(TAG, "Default zoom unavailable; retaining camera defaults", e);
    }
  }
}
