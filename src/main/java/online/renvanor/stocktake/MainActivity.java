package online.renvanor.stocktake;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  /** Register custom plugins before super.onCreate() so the bridge loads them. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Without this registration, JavaScript calls to StocktakeBarcode find no native plugin.
    registerPlugin(StocktakeBarcodePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
