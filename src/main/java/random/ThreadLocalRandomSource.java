package random;

import local.ThreadLocalHolder;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomSource {
    public final ThreadLocalHolder threadLocal = new ThreadLocalHolder(1);

    @Override
    public final Random random() {
        // The cast assumes the holder yields a Random; any other value throws ClassCastException.
        Object object = this.threadLocal.get();
        return (Random) object;
    }
}
