package util;

/** Maps a stored setting code (1, 2, ...) to its 0-based index. */
public class PaperWidthMapper {

    public static int toIndex(int code) {
        return code - 1;
    }
}
