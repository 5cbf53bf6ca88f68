/*
 * Abstract source of random ints with two shared instances: a thread-local implementation and a
 * serializable instance that forwards to it.
 */
package random;

public abstract class RandomBase {
    public static final RandomBase implementation;
    public static final SerializableRandomSource serializedInstance;

    public abstract int nextBoundedInt();

    public abstract int nextInt();

    static {
        serializedInstance = new SerializableRandomSource();
        implementation = new ThreadLocalRandomSource();
    }
}
