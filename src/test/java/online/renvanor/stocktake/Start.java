/*
 * Runs no checks: it launches the app and prints the URL the WebView loaded. It also prints the
 * plugin names held in the bridge's private "plugins" map, which is read by reflection.
 */
package online.renvanor.stocktake;

import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The README's start: launches the app under Robolectric and prints what the bridge loaded. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    App app = new App();
    Map<String, ?> plugins = ReflectionHelpers.getField(app.bridge, "plugins");
    System.out.println("Loaded URL: " + shadowOf(app.webView).getLastLoadedUrl());
    System.out.println("Registered plugins: " + plugins.keySet());
  }
}
