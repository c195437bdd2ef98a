package unnamed;

public final class StringUtil {

    private StringUtil() {}

    /** True for an empty string or one of whitespace only. */
    public static boolean isBlank(String s) {
        return s.chars().allMatch(Character::isWhitespace);
    }
}
