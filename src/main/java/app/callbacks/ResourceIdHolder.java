/*
 * Holds a one-element int array constant; the class is abstract, so it cannot be instantiated.
 */
package app.callbacks;

public abstract class ResourceIdHolder {

    // ------------------------------ CONSTANTS FIELDS ------------------------------

    public static final int[] ATTR_IDS = {
            2130969870
    };

}
