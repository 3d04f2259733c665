/*
 * A Capacitor plugin named StocktakeBarcode that gives JavaScript the methods scan, isAvailable
 * and feedback. scan obtains camera permission if needed and then starts ScanActivity for a
 * result. onScanResult turns that activity's extras into an object with barcode and an optional
 * format, or rejects the call. feedback maps a kind string to a BeepHelper sound and a success or
 * failure vibration pattern.
 */
package online.renvanor.stocktake;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
  name = "StocktakeBarcode",
  permissions = {
    @Permission(alias = "camera", strings = { android.Manifest.permission.CAMERA }),
  }
)
public class StocktakeBarcodePlugin extends Plugin {

  @PluginMethod
  public void scan(PluginCall call) {
    // Any state other than GRANTED triggers a request; the bridge keeps the call and later passes
    // it to cameraPermsCallback.
    if (getPermissionState("camera") != PermissionState.GRANTED) {
      // The callback is looked up by this name, so it must match the @PermissionCallback method
      // exactly.
      requestPermissionForAlias("camera", call, "cameraPermsCallback");
      return;
    }
    launchScanner(call);
  }

  @PermissionCallback
  private void cameraPermsCallback(PluginCall call) {
    // The state is checked again after the prompt; a denial rejects with a message the user can
    // read.
    if (getPermissionState("camera") == PermissionState.GRANTED) {
      launchScanner(call);
    } else {
      call.reject("需要摄像头权限才能扫码");
    }
  }

  private void launchScanner(PluginCall call) {
    Intent intent = new Intent(getContext(), ScanActivity.class);
    // "onScanResult" must match the name of the @ActivityCallback method that receives the
    // activity result.
    startActivityForResult(call, intent, "onScanResult");
  }

  @ActivityCallback
  private void onScanResult(PluginCall call, ActivityResult result) {
    // With no saved call, there is nothing left to resolve or reject.
    if (call == null) return;
    // The close button, the back key and a result without data all end up as the same "cancelled"
    // rejection.
    if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null) {
      call.reject("cancelled");
      return;
    }
    String barcode = result.getData().getStringExtra(ScanActivity.EXTRA_BARCODE);
    // ScanActivity already strips whitespace, so this check also guards against empty or blank
    // extras.
    if (barcode == null || barcode.trim().isEmpty()) {
      call.reject("未识别到条码");
      return;
    }
    // Haptic confirmation of a successful scan.
    vibrateDevice(true);
    JSObject out = new JSObject();
    out.put("barcode", barcode.trim());
    // format is optional, so JavaScript must allow for it to be missing.
    String format = result.getData().getStringExtra(ScanActivity.EXTRA_FORMAT);
    if (format != null) out.put("format", format);
    call.resolve(out);
  }

  @PluginMethod
  public void isAvailable(PluginCall call) {
    JSObject out = new JSObject();
    // Always reports true without checking the device for a camera.
    out.put("available", true);
    call.resolve(out);
  }

  @PluginMethod
  public void feedback(PluginCall call) {
    // kind defaults to "ok" and is matched without regard to case; unknown values also get the OK
    // sound. scan, already and ok use the success vibration, while blocked, review and fail use
    // the failure vibration.
    String kind = call.getString("kind", "ok");
    Context c = getContext();
    if ("scan".equalsIgnoreCase(kind)) {
      BeepHelper.play(c, BeepHelper.Kind.SCAN);
      vibrateDevice(true);
    } else if ("already".equalsIgnoreCase(kind)) {
      BeepHelper.play(c, BeepHelper.Kind.ALREADY);
      vibrateDevice(true);
    } else if ("blocked".equalsIgnoreCase(kind)) {
      BeepHelper.play(c, BeepHelper.Kind.BLOCKED);
      vibrateDevice(false);
    } else if ("review".equalsIgnoreCase(kind)) {
      BeepHelper.play(c, BeepHelper.Kind.REVIEW);
      vibrateDevice(false);
    } else if ("fail".equalsIgnoreCase(kind)) {
      BeepHelper.play(c, BeepHelper.Kind.FAIL);
      vibrateDevice(false);
    } else {
      BeepHelper.play(c, BeepHelper.Kind.OK);
      vibrateDevice(true);
    }
    // Resolves right away, while the sounds and vibration go on asynchronously.
    call.resolve();
  }

  // Any exception, such as a SecurityException when vibration is not permitted, is swallowed so
  // that feedback and scan still resolve.
  private void vibrateDevice(boolean success) {
    try {
      Context c = getContext();
      android.os.Vibrator v = null;
      // API 31 and later get the vibrator through VibratorManager; older versions use
      // VIBRATOR_SERVICE.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        android.os.VibratorManager vm =
          (android.os.VibratorManager) c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        if (vm != null) v = vm.getDefaultVibrator();
      } else {
        v = (android.os.Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
      }
      // Devices without a vibrator skip haptics silently.
      if (v == null || !v.hasVibrator()) return;
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        // Waveform timings alternate off and on, starting with an off time of 0 ms. Success is 55
        // ms on, 45 ms off, then 90 ms on (190 ms in all); failure is a single 160 ms pulse. A
        // repeat index of -1 plays it once.
        long[] pattern = success ? new long[]{0, 55, 45, 90} : new long[]{0, 160};
        v.vibrate(android.os.VibrationEffect.createWaveform(pattern, -1));
      } else {
        // Before API 26 a single pulse is used: 100 ms for success and 160 ms for failure.
        v.vibrate(success ? 100L : 160L);
      }
    } catch (Exception ignored) {
    }
  }
}
