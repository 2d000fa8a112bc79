package unnamed;

/** No text is held for the keys, so a key stands for itself. */
final class Lang {
    static String get(String key) {
        return key;
    }
}
