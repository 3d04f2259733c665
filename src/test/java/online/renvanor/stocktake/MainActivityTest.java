package online.renvanor.stocktake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startLoadsThePackagedPageWithThePluginRegistered() throws IOException {
    App app = new App();
    assertEquals("https://localhost", shadowOf(app.webView).getLastLoadedUrl());
    assertNotNull(app.bridge.getPlugin("StocktakeBarcode"));
    // The WebView asks the bridge's local server for the page, as it does on a device.
    WebResourceResponse page = app.bridge.getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
      public Uri getUrl() {
        return Uri.parse("https://localhost/");
      }

      public boolean isForMainFrame() {
        return true;
      }

      public boolean isRedirect() {
        return false;
      }

      public boolean hasGesture() {
        return true;
      }

      public String getMethod() {
        return "GET";
      }

      public Map<String, String> getRequestHeaders() {
        return Map.of();
      }
    });
    // Decoded as UTF-8 so that the Chinese text in the page can be matched.
    String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
    // The page itself is the failure message, so a failing run prints what was served.
    assertTrue(html, html.contains("扫码") && html.contains("\"StocktakeBarcode\""));
  }

  @Test
  public void isAvailableAnswersTrue() throws InterruptedException {
    String answer = new App().call("isAvailable", "{}");
    // Both the success flag and the available field must appear in the one reply script.
    assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"available\":true"));
  }
}
