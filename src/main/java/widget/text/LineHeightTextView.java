/*
 * Text view that also applies a line height from a text appearance when that appearance is set,
 * unless a boolean theme attribute turns this off. resolveDimension tries the given style indices
 * in order, follows theme attribute references, and returns the first non-negative pixel size, or
 * -1 if none is found.
 */
package widget.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import styles.Styleables;

import theme.ThemeAttributes;

import widgetbase.BaseTextView;

public final class LineHeightTextView extends BaseTextView {
  public static int resolveDimension(Context context, TypedArray typedArray, int... indices) {
    int dimension = -1;
    for (int i = 0; i < indices.length && dimension < 0; i++) {
      int index = indices[i];
      TypedValue tv = new TypedValue();
      // An attribute reference is resolved through the current theme, and a plain dimension is
      // read directly. A result of -1 means not found and lets the loop try the next index.
      if (typedArray.getValue(index, tv) && tv.type == TypedValue.TYPE_ATTRIBUTE) {
        int fontSizeAttr = tv.data;
        TypedArray fontSizeTypedArray =
            context.getTheme().obtainStyledAttributes(new int[] {fontSizeAttr});
        dimension = fontSizeTypedArray.getDimensionPixelSize(0, -1);
        fontSizeTypedArray.recycle();
      } else {
        dimension = typedArray.getDimensionPixelSize(index, -1);
      }
    }
    return dimension;
  }

  @Override
  public void setTextAppearance(Context context, int resId) {
    super.setTextAppearance(context, resId);

    // The theme flag defaults to true when absent; false skips the line-height handling entirely.
    if (!ThemeAttributes.resolveBoolean(context, 2130969714, true)) return;

    TypedArray textAppearanceTypedArray =
        context.getTheme().obtainStyledAttributes(resId, Styleables.textAppearanceLineHeight);
    // Indices 1 and 2 of the styleable are tried in that order, and the first non-negative size
    // wins.
    int lineHeight =
        resolveDimension(
            getContext(),
            textAppearanceTypedArray,
            1,
            2);

    // The TypedArray is recycled right away, since only the int result is needed afterwards.
    textAppearanceTypedArray.recycle();

    // A result of -1 means neither index held a dimension, so the current line height is left
    // unchanged.
    if (lineHeight >= 0) {
      setLineHeight(lineHeight);
    }
  }

  public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
