/*
 * Maps an animation fraction to a value by linear interpolation between evenly spaced table
 * entries, returning 0 and 1 outside the open range; the table needs at least two entries.
 */
package interpolation;

import android.view.animation.Interpolator;

public abstract class TableInterpolator implements Interpolator {

    public final float[] values;
    public final float step;

    public TableInterpolator(final float[] tableValues) {

        this.values = tableValues;
        step = 1.0f / (float) (tableValues.length - 1);

    }

    @Override
    public final float getInterpolation(float fraction) {
        if (fraction >= 1.0f) {

            return 1.0f;

        } else if (fraction <= 0.0f) {

            return 0.0f;

        } else {

            // With values 0, 0.5, 1 (step 0.5) and fraction 0.75, i is 1 and the remainder 0.25
            // gives 0.5 + 0.5 × 0.5 = 0.75; min keeps i + 1 inside the table.
            final int i = Math.min((int) (fraction * (values.length - 1)), (values.length - 2));
            final float range = step;
            fraction -= i * range;

            return values[i] + (fraction / range) * (values[i + 1] - values[i]);

        }
    }
}
