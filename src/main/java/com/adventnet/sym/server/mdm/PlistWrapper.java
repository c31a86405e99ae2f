package com.adventnet.sym.server.mdm;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.me.devicemanagement.framework.server.util.DMSecurityUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reading the property lists that Apple devices send (check-in and command responses) and building
 * plist values from Java lists.
 */
public class PlistWrapper {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /** The root object of the plist text (XML, binary or ASCII). */
    public static NSObject parsePropertyList(String strData) throws Exception {
        return DMSecurityUtil.parsePropertyList(strData.getBytes(StandardCharsets.UTF_8));
    }

    /** The dictionary under the key of the plist's root dictionary; null when absent or unreadable. */
    public static NSDictionary getDictForKey(String key, String strData) {
        NSObject value = getObjectForKey(key, strData);
        return value instanceof NSDictionary ? (NSDictionary) value : null;
    }

    /** The array under the key of the plist's root dictionary; null when absent or unreadable. */
    public static NSArray getArrayForKey(String key, String strData) {
        NSObject value = getObjectForKey(key, strData);
        return value instanceof NSArray ? (NSArray) value : null;
    }

    private static NSObject getObjectForKey(String key, String strData) {
        try {
            NSObject root = parsePropertyList(strData);
            if (root instanceof NSDictionary) {
                return ((NSDictionary) root).objectForKey(key);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the plist for key " + key, e);
        }
        return null;
    }

    /** The root dictionary of the plist text as a map (see getHashFromDict); empty when unreadable. */
    public static HashMap getHashFromPlist(String strData) {
        try {
            NSObject root = parsePropertyList(strData);
            if (root instanceof NSDictionary) {
                return getHashFromDict((NSDictionary) root);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the plist", e);
        }
        return new HashMap();
    }

    /**
     * The dictionary as a map: nested dictionaries become maps, arrays become lists and every other
     * value its text (numbers, booleans and dates as strings, data as Base64).
     */
    public static HashMap getHashFromDict(NSDictionary dict) {
        HashMap map = new HashMap();
        if (dict == null) {
            return map;
        }
        for (Map.Entry<String, NSObject> entry : dict.entrySet()) {
            map.put(entry.getKey(), toJava(entry.getValue()));
        }
        return map;
    }

    private static Object toJava(NSObject value) {
        if (value == null) {
            return null;
        }
        if (value instanceof NSDictionary) {
            return getHashFromDict((NSDictionary) value);
        }
        if (value instanceof NSArray) {
            List list = new ArrayList();
            for (NSObject item : ((NSArray) value).getArray()) {
                list.add(toJava(item));
            }
            return list;
        }
        if (value instanceof com.dd.plist.NSData) {
            return ((com.dd.plist.NSData) value).getBase64EncodedData();
        }
        return value.toString();
    }

    /** The list's values (plist objects or Java values) as a plist array, in order. */
    public static NSArray convertListToNSArray(List list) {
        NSArray array = new NSArray(list.size());
        for (int i = 0; i < list.size(); i++) {
            array.setValue(i, list.get(i));
        }
        return array;
    }
}
