package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtil {

    private MapUtil() {}

    /** A read-only map of the pairs, in their order; a later pair replaces an earlier one's key. */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> mapOf(KeyValue... pairs) {
        Map<String, V> map = new LinkedHashMap<>();
        for (KeyValue pair : pairs) map.put(pair.key, (V) pair.value);
        return Collections.unmodifiableMap(map);
    }
}
