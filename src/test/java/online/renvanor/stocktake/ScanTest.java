/*
 * Drives the scan flow end to end. The page calls "scan", and the plugin either asks for camera
 * permission or starts ScanActivity for a result. The test builds that activity from the started
 * intent and waits until its scanner view has a camera. It then feeds the camera frames through
 * Robolectric's camera shadow and hands the activity's result back to MainActivity. The fields
 * carry this state from openScanner through the test to returnToPage. Two tests also check which
 * zoom step the scanner chooses from the ratios the camera reports.
 */
package online.renvanor.stocktake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
  private App app;
  /**
   * The intent MainActivity started for a result, used again to deliver that result back.
   */
  private ShadowActivity.IntentForResult started;
  private ActivityController<ScanActivity> scanner;
  /** ScanActivity's root: the scanner view, the hint and the close button. */
  private ViewGroup root;
  private Camera camera;

  @Before
  public void setUp() {
    // The device's part: one back camera.
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    // Registered before any camera is opened, so index 0 is the only camera and it faces back.
    ShadowCamera.addCameraInfo(0, back);
    app = new App();
  }

  @Test
  public void scanAnswersThePageWithTheBarcodeInTheFrame() throws Exception {
    openScanner();
    Camera.Size size = camera.getParameters().getPreviewSize();
    // An EAN-13 symbol at least 300 by 120 pixels; the code below reads its real size from the
    // matrix.
    BitMatrix code = new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 300, 120);
    // An NV21 frame holds width × height luma bytes and then half as many chroma bytes. A 640×480
    // preview, for example, gives 307200 + 153600 = 460800 bytes.
    byte[] frame = new byte[size.width * size.height * 3 / 2];
    // 128 is neutral chroma, and the loop below writes only the luma plane.
    Arrays.fill(frame, (byte) 128);
    // Centres the symbol. With a width of 640 and a symbol 300 wide, for example, left is 170.
    int left = (size.width - code.getWidth()) / 2;
    int top = (size.height - code.getHeight()) / 2;
    for (int y = 0; y < size.height; y++) {
      for (int x = 0; x < size.width; x++) {
        boolean bar = x >= left && x < left + code.getWidth() && y >= top && y < top + code.getHeight()
          && code.get(x - left, y - top);
        // Bars are dark (20) and everything else is light (235), so the symbol has a light margin
        // all round.
        frame[y * size.width + x] = (byte) (bar ? 20 : 235);
      }
    }
    // Hands the frame to the preview callback that the scanner view set on this camera.
    shadowOf(camera).invokePreviewCallback(frame);
    // The decode happens on another thread and is posted back, so this polls for up to 500 × 10 ms
    // = 5 s, running the main looper each time, until the activity finishes.
    for (int i = 0; i < 500 && !scanner.get().isFinishing(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    String answer = returnToPage();
    assertTrue(answer, answer.contains("\"barcode\":\"4006381333931\"") && answer.contains("\"format\":\"EAN_13\""));
    // Finishing the scanner must also release the camera.
    assertTrue(shadowOf(camera).isReleased());
  }

  @Test
  public void closeButtonRejectsCancelled() throws Exception {
    openScanner();
    // Child 2 of the root is the close button.
    root.getChildAt(2).performClick();
    String answer = returnToPage();
    assertTrue(answer, answer.contains("\"success\":false") && answer.contains("cancelled"));
  }

  @Test
  public void refusedPermissionRejects() throws Exception {
    // No permission is granted here, so scan asks for it instead of starting the scanner.
    app.call("scan", "{}");
    ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
    // Delivers a refusal, as Android does once the permission dialog is answered.
    app.activity.onRequestPermissionsResult(
      asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
    // Nothing new is posted; the reply comes from the permission callback.
    String answer = app.answer();
    assertTrue(answer, answer.contains("\"success\":false") && answer.contains("需要摄像头权限才能扫码"));
  }

  @Test
  public void defaultZoomTakesTheHighestRatioUpToThreeTimes() throws Exception {
    // With ratios 100, 150, 200, 290 and 350, the highest that is not above 300 is 290, at index
    // 3.
    assertEquals(3, zoomWithRatios());
  }

  @Test
  public void huaweiStaysAtOneTimes() throws Exception {
    ShadowBuild.setManufacturer("HUAWEI");
    // Index 0 is ratio 100, which is 1×.
    assertEquals(0, zoomWithRatios());
  }

  private int zoomWithRatios() throws Exception {
    // Sets zoom parameters on camera 0 before the scanner opens it. The test relies on the
    // scanner's camera reading back these same parameters.
    Camera device = Camera.open(0);
    Camera.Parameters p = device.getParameters();
    p.set("zoom-supported", "true");
    p.set("max-zoom", "4");
    p.set("zoom-ratios", "100,150,200,290,350");
    // Starts at index 4 (350), so the asserted index shows what the scanner chose.
    p.setZoom(4);
    device.release();
    openScanner();
    return camera.getParameters().getZoom();
  }

  /** The page asks to scan; Android starts the activity the plugin asked for, and its camera opens. */
  private void openScanner() throws Exception {
    // Granted first, so scan starts the scanner activity at once.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    app.call("scan", "{}");
    started = shadowOf(app.activity).getNextStartedActivityForResult();
    scanner = Robolectric.buildActivity(ScanActivity.class, started.intent).setup();
    root = (ViewGroup) ((ViewGroup) scanner.get().findViewById(android.R.id.content)).getChildAt(0);
    // The camera opens on a background thread and is only set later on the main thread. So this
    // polls for up to 5 s, reading the private "camera" field of the scanner view, which is child
    // 0 of the root.
    for (int i = 0; i < 500 && camera == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
      camera = ReflectionHelpers.getField(root.getChildAt(0), "camera");
    }
  }

  /** Android ends the finished scanner and hands its result back to MainActivity. */
  private String returnToPage() throws Exception {
    assertTrue(scanner.get().isFinishing());
    ShadowActivity finished = shadowOf(scanner.get());
    // Takes the activity through the rest of its lifecycle, as Android does before delivering the
    // result.
    scanner.pause().stop().destroy();
    // The result code and data that the finished activity recorded are delivered against the same
    // intent.
    shadowOf(app.activity).receiveResult(started.intent, finished.getResultCode(), finished.getResultIntent());
    return app.answer();
  }
}
