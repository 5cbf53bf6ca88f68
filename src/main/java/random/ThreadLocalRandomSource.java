package random;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomSource {
    public final ThreadLocal<Random> threadLocal = ThreadLocal.withInitial(Random::new);

    @Override
    public final Random random() {
        // The cast assumes the holder yields a Random; any other value throws ClassCastException.
        Object object = this.threadLocal.get();
        return (Random) object;
    }
}
