package unnamed;

/** A key with its value, one entry for MapUtil.mapOf. */
public final class KeyValue {

    public final String key;
    public final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
