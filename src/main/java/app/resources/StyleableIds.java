/*
 * Holds two shared int arrays of fixed identifiers: two in pairIds, seven in fullIds.
 */
package app.resources;

public abstract class StyleableIds
{
    public static final int[] pairIds = { 2130969232, 2130969633 };
    public static final int[] fullIds = {
        16842931,
        2130969244, 2130969245, 2130969246,
        2130969295, 2130969305, 2130969306
    };
}
