package text;

/**
 * Appends two strings to a builder and returns the joined text.
 */
public final class TextBuilder {

    public static String join(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }
}
