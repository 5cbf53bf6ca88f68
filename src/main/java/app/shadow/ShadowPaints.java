/*
 * Groups a reusable Path, four Paints and three black colors with alpha 68, 20 and 0. It also
 * holds static color and stop arrays for three-stop and four-stop gradients.
 */
package app.shadow;

import androidx.core.graphics.ColorUtils;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public final class ShadowPaints {
  public final Path path = new Path();
  public final Paint blurPaint;
  public final Paint copyPaint;
  public final Paint clearPaint = new Paint();
  public final Paint ambientPaint = new Paint();
  public int ambientColor = ColorUtils.setAlphaComponent(Color.BLACK, 68);
  public int penumbraColor = ColorUtils.setAlphaComponent(Color.BLACK, 20);
  public int umbraColor = ColorUtils.setAlphaComponent(Color.BLACK, 0);
  /**
   * The color arrays start zeroed and are static, so every instance shares them. The three stops
   * are 0, 0.5 and 1, and the four-stop form repeats 0 so its first two colors meet at the start.
   */
  public static final int[] threeColors = new int[3];
  public static final float[] threeStops = {0.0F, 0.5F, 1.0F};
  public static final int[] fourColors = new int[4];
  public static final float[] fourStops = {0.0F, 0.0F, 0.5F, 1.0F};

  public ShadowPaints() {
    this.ambientPaint.setColor(this.ambientColor);
    this.clearPaint.setColor(Color.TRANSPARENT);
    this.blurPaint = new Paint(Paint.DITHER_FLAG);
    this.blurPaint.setStyle(Paint.Style.FILL);
    // copyPaint is created from blurPaint after its style is set, so it starts with the dither
    // flag and the FILL style.
    this.copyPaint = new Paint(this.blurPaint);
  }
}
