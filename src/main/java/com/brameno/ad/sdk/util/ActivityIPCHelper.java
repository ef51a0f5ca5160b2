/*
 * Passes object arrays between components by string key. putParams stores an array under a fresh
 * key. getParams hands it back once and removes it, so a second read of the same key, or an
 * unknown key, returns null.
 */
package com.brameno.ad.sdk.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class ActivityIPCHelper {

    private final static AtomicInteger keygen = new AtomicInteger(1);

    private final static Map<String, Object[]> registry = Collections.synchronizedMap(new HashMap<>());

    public static String putParams(Object... params) {
        // Keys are decimal counter values starting at "1"; the counter wraps to negative after
        // Integer.MAX_VALUE, so keys repeat only after about four billion calls.
        String key = String.valueOf(keygen.getAndIncrement());
        registry.put(key, params);
        return key;
    }

    public static Object[] getParams(String key) {
        final Object[] params = registry.get(key);
        registry.remove(key);
        return params;
    }
}
