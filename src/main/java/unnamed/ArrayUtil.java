package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ArrayUtil {

    private ArrayUtil() {}

    /** The array's elements as a list, in order. */
    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
