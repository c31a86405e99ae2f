// Stand-in for the maker's security-alert subscription client (the maker's service is not reachable here): product data sent with a subscription.
package com.zoho.me.security.alert.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class ProductSpecificFormData {

    private final Map<String, Properties> records = new LinkedHashMap<>();

    public void addRecord(String name, Properties values) {
        records.put(name, values);
    }

    public Map<String, Properties> getRecords() {
        return records;
    }
}
