/*
 * A full-screen camera screen that returns one barcode to its caller through setResult. onCreate
 * builds a black FrameLayout holding a ZoomBarcodeScannerView limited to nine linear formats, plus
 * a hint and a close button. onResume opens the camera asynchronously and onPause closes it. The
 * first decode with non-empty text after cleanup beeps, places the text and format name in the
 * result Intent and finishes. The close button and the back key report RESULT_CANCELED instead.
 */
package online.renvanor.stocktake;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.markusfisch.android.barcodescannerview.widget.BarcodeScannerView;
import de.markusfisch.android.zxingcpp.ZxingCpp;

public class ScanActivity extends AppCompatActivity {

  /**
   * StocktakeBarcodePlugin reads both extras through these constants. EXTRA_FORMAT holds the
   * ZxingCpp format enum name, such as EAN_13, and is left out when the result has no format.
   */
  public static final String EXTRA_BARCODE = "barcode";
  public static final String EXTRA_FORMAT = "format";

  private BarcodeScannerView scannerView;
  /**
   * Set once a barcode has been accepted and never cleared, so decode callbacks that arrive after
   * finish() cannot produce a second result.
   */
  private boolean finished;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FrameLayout root = new FrameLayout(this);
    root.setLayoutParams(
      new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
    );
    root.setBackgroundColor(Color.BLACK);

    // Zoom-capable subclass: applies a default camera zoom once the camera is ready.
    scannerView = new ZoomBarcodeScannerView(this);
    scannerView.setLayoutParams(
      new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
    );
    // The defaults are cleared so that only the formats listed below are decoded.
    scannerView.formats.clear();
    scannerView.formats.add(ZxingCpp.BarcodeFormat.EAN_13);
    scannerView.formats.add(ZxingCpp.BarcodeFormat.EAN_8);
    scannerView.formats.add(ZxingCpp.BarcodeFormat.UPC_A);
    scannerView.formats.add(ZxingCpp.BarcodeFormat.UPC_E);
    scannerView.formats.add(ZxingCpp.BarcodeFormat.CODE_128);
    scannerView.formats.add(ZxingCpp.BarcodeFormat.CODE_39);
    scannerView.formats.add(ZxingCpp.BarcodeFormat.CODE_93);
    scannerView.formats.add(ZxingCpp.BarcodeFormat.ITF);
    scannerView.formats.add(ZxingCpp.BarcodeFormat.CODABAR);
    // Restrict decoding to a crop region of the preview.
    scannerView.setCropRatio(0.72f);
    // Also try rotated and inverted images when decoding.
    scannerView.setTryRotate(true);
    scannerView.setTryInvert(true);
    // The listener's boolean return goes back to the scanner view; see onBarcode for which value
    // each case returns.
    scannerView.setOnBarcodeListener(this::onBarcode);
    root.addView(scannerView);

    TextView hint = new TextView(this);
    hint.setText("条码横放进框内");
    hint.setTextColor(Color.WHITE);
    hint.setTextSize(16);
    hint.setPadding(32, 48, 32, 32);
    FrameLayout.LayoutParams hintLp =
      new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
      );
    hintLp.topMargin = 48;
    root.addView(hint, hintLp);

    TextView close = new TextView(this);
    close.setText("关闭");
    close.setTextColor(Color.WHITE);
    close.setTextSize(16);
    close.setPadding(40, 40, 40, 40);
    // A semi-transparent black background (alpha 0x66) keeps the white label readable over the
    // preview.
    close.setBackgroundColor(0x66000000);
    close.setOnClickListener(v -> {
      setResult(RESULT_CANCELED);
      finish();
    });
    FrameLayout.LayoutParams closeLp =
      new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
      );
    // Pins the button to the top-right corner, inset by the margins.
    closeLp.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
    closeLp.topMargin = 40;
    closeLp.rightMargin = 24;
    root.addView(close, closeLp);

    setContentView(root);
  }

  private boolean onBarcode(ZxingCpp.Result result) {
    // Returns false once a result has been taken or when the result is null. It returns true when
    // the text is null or empty after cleanup, and false again after accepting a barcode.
    if (finished) return false;
    if (result == null) return false;
    String text = result.getText();
    if (text == null) return true;
    // Removes all whitespace, including inner spaces, so "690 1234 567892" becomes
    // "6901234567892". trim then also strips any leading or trailing control characters that \s
    // does not match.
    String clean = text.replaceAll("\\s+", "").trim();
    // A decode made up only of whitespace is skipped, and scanning goes on.
    if (clean.isEmpty()) return true;
    // The flag is set before the beep and finish(), so any later callback takes the early return
    // above.
    finished = true;
    BeepHelper.play(this, BeepHelper.Kind.SCAN);
    Intent data = new Intent();
    data.putExtra(EXTRA_BARCODE, clean);
    if (result.getFormat() != null) {
      data.putExtra(EXTRA_FORMAT, result.getFormat().name());
    }
    // The plugin trims the value again and rejects it if it is empty, so both sides must agree on
    // the extra keys.
    setResult(RESULT_OK, data);
    finish();
    return false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (scannerView != null) {
      // Runs on every resume because onPause closes the camera; the first run follows onCreate.
      scannerView.openAsync();
    }
  }

  @Override
  protected void onPause() {
    if (scannerView != null) {
      // The camera is released before the activity pauses, so it is not held while the screen is
      // in the background.
      scannerView.close();
    }
    super.onPause();
  }

  @Override
  public void onBackPressed() {
    // Reports a cancel explicitly; the plugin turns any non-OK result into a "cancelled"
    // rejection.
    setResult(RESULT_CANCELED);
    super.onBackPressed();
  }
}
