/*
 * Process-wide key/object store backed by one static HashMap: put replaces any earlier value, and
 * missing keys read as null.
 */
package ru.e2.util;

import java.util.HashMap;

public class ObjectHolder {
    private static final HashMap<String, Object> map = new HashMap<String, Object>();

    public static void putObject(String key, Object object) {
        map.put(key, object);
    }

    public static Object getObject(String key) {
        return map.get(key);
    }
}
