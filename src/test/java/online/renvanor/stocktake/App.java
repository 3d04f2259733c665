/*
 * Builds MainActivity under Robolectric and lets tests reach the plugin as the page does. It posts
 * the page's JSON message to the WebView's "androidBridge" interface and reads back the JavaScript
 * the bridge evaluates in reply. call posts a message and then waits through answer. answer can
 * also be called alone when the reply is set off later, for example by a permission or activity
 * result.
 */
package online.renvanor.stocktake;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as Android does, and calls the plugin the way the page calls it. */
final class App {
  final MainActivity activity;
  final Bridge bridge;
  final WebView webView;
  /**
   * Incremented before each post, so the first call sends "1" and every message in one App gets
   * its own id.
   */
  private int callbackId;

  App() {
    // The device's part: a device always has a WebView package.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.230";
    // Installed before the activity is built, so it is in place when setup() creates the bridge
    // and its WebView.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // setup() takes the activity through create, start and resume, so the bridge already exists
    // when getBridge is called.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = activity.getBridge();
    webView = bridge.getWebView();
  }

  /** Posts the call to the "androidBridge" interface; returns the script the bridge answers with. */
  String call(String method, String options) throws InterruptedException {
    MessageHandler page = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    // For example, call("feedback", "{}") sends
    // {"callbackId":"1","pluginId":"StocktakeBarcode","methodName":"feedback","options":{}}.
    // options is inserted as it is, so it must already be valid JSON.
    page.postMessage(
      "{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"StocktakeBarcode\",\"methodName\":\"" + method
        + "\",\"options\":" + options + "}"
    );
    return answer();
  }

  /** Waits for the plugin thread, runs the main looper and returns the last script sent to the page. */
  String answer() throws InterruptedException {
    // The countdown is queued on the bridge's plugin thread behind the call, so it fires once the
    // call has run there. After 5 seconds the method goes on regardless.
    CountDownLatch done = new CountDownLatch(1);
    bridge.execute(done::countDown);
    done.await(5, SECONDS);
    // The reply script is run through the main looper, so that looper must run before the script
    // is read.
    shadowOf(Looper.getMainLooper()).idle();
    // Only the latest script is kept, so each call must be read before the next one is made.
    return shadowOf(webView).getLastEvaluatedJavascript();
  }
}
