/*
 * Reads descriptor properties lazily and caches each one, storing "" when it is absent, so a key
 * is looked up in the MIDlet only once. getInt prefixes "0": an absent value gives 0 and "12"
 * gives 12, while a sign or non-digit makes parseInt throw. getBoolean is true only for exactly
 * "1". Jimm.midlet must be set before the first read.
 */
package unnamed;

import java.util.Hashtable;

import jimm.Jimm;

/** The MIDlet properties "s", "i" and "b" + index: texts, numbers and flags (1 is on). */
final class Options {
    static final Hashtable values = new Hashtable();
    static boolean largeScreen = true;

    static String getString(int index) {
        return get("s" + index);
    }

    static int getInt(int index) {
        return Integer.parseInt("0" + get("i" + index));
    }

    static boolean getBoolean(int index) {
        return get("b" + index).equals("1");
    }

    static void setLargeScreen(boolean large) {
        largeScreen = large;
    }

    private static String get(String key) {
        if (!values.containsKey(key)) {
            String value = Jimm.midlet.getAppProperty(key);
            values.put(key, null == value ? "" : value);
        }
        return (String) values.get(key);
    }
}
