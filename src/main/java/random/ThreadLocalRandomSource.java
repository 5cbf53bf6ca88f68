/*
 * Gives each thread its own lazily created Random, so threads never share a generator.
 */
package random;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomSource {
    public final ThreadLocal<Random> threadLocal = ThreadLocal.withInitial(Random::new);

    @Override
    public final Random random() {
        return this.threadLocal.get();
    }
}
