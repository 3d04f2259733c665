/*
 * Stand-in for de.markusfisch.android:zxing-cpp, which no registry here serves. Written from this
 * app's callers, with only the members they use; the decoding is handed on to com.google.zxing:core.
 */
package de.markusfisch.android.zxingcpp;

import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ZxingCpp {
  public enum BarcodeFormat {
    CODABAR,
    CODE_39,
    CODE_93,
    CODE_128,
    EAN_8,
    EAN_13,
    ITF,
    UPC_A,
    UPC_E,
  }

  public static final class Result {
    private final String text;
    private final BarcodeFormat format;

    Result(String text, BarcodeFormat format) {
      this.text = text;
      this.format = format;
    }

    public String getText() {
      return text;
    }

    public BarcodeFormat getFormat() {
      return format;
    }
  }

  private ZxingCpp() {}

  /**
   * Decodes the luminance plane of a YUV (NV21) camera frame within crop, in the given formats;
   * rotated by 90 degrees too when tryRotate, inverted too when tryInvert. Null when nothing is found.
   */
  public static Result readYuv(byte[] yuv, int width, int height, Rect crop, Set<BarcodeFormat> formats,
      boolean tryRotate, boolean tryInvert) {
    if (formats.isEmpty()) return null;
    List<com.google.zxing.BarcodeFormat> possible = new ArrayList<>();
    for (BarcodeFormat format : formats) possible.add(com.google.zxing.BarcodeFormat.valueOf(format.name()));
    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
    if (tryInvert) hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
    MultiFormatReader reader = new MultiFormatReader();
    reader.setHints(hints);
    LuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, crop.left, crop.top,
      crop.width(), crop.height(), false);
    Result result = read(reader, source);
    if (result == null && tryRotate) result = read(reader, rotate(source));
    return result;
  }

  private static Result read(MultiFormatReader reader, LuminanceSource source) {
    try {
      com.google.zxing.Result r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
      return new Result(r.getText(), BarcodeFormat.valueOf(r.getBarcodeFormat().name()));
    } catch (ReaderException e) {
      return null;
    } finally {
      reader.reset();
    }
  }

  /** Turns the image a quarter clockwise. */
  private static LuminanceSource rotate(LuminanceSource source) {
    int w = source.getWidth();
    int h = source.getHeight();
    byte[] in = source.getMatrix();
    byte[] out = new byte[in.length];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) out[x * h + (h - 1 - y)] = in[y * w + x];
    }
    return new PlanarYUVLuminanceSource(out, h, w, 0, 0, h, w, false);
  }
}
