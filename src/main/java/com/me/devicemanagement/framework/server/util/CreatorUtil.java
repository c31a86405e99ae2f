package com.me.devicemanagement.framework.server.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for the records posted to online forms.
 */
public class CreatorUtil {

    /**
     * A record pairing each field with the value at the same position, in field order; a field without a
     * value gets none.
     */
    public static Map<String, Object> zipListsToMap(List<String> fields, List<Object> values) {
        Map<String, Object> record = new LinkedHashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            record.put(fields.get(i), i < values.size() ? values.get(i) : null);
        }
        return record;
    }
}
