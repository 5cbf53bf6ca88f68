/*
 * Stateless RandomBase that forwards each call to the shared RandomBase.implementation, whichever
 * instance was deserialized.
 */
package random;

import java.io.Serializable;

public final class SerializableRandomSource extends RandomBase implements Serializable {
    @Override
    public final int nextInt() {
        return RandomBase.implementation.nextInt();
    }

    @Override
    public final int nextBoundedInt() {
        return RandomBase.implementation.nextBoundedInt();
    }
}
