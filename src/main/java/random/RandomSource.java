/*
 * Implements both RandomBase methods on a Random supplied by subclasses; bounded results lie in
 * [0, 2147418112).
 */
package random;

import java.util.Random;

public abstract class RandomSource extends RandomBase {
    @Override
    public final int nextInt() {
        return this.random().nextInt();
    }

    @Override
    public final int nextBoundedInt() {
        return this.random().nextInt(2147418112);
    }

    public abstract Random random();
}
