package com.me.dc.patch.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import java.io.StringWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The framework's formatting helpers, and the conversions the patch API needs between its request
 * values (lists, JSON) and what it stores (comma-separated text, IDs).
 */
public class Utils extends com.me.devicemanagement.framework.server.util.Utils {

    /** The values joined with commas, as the e-mail addresses of a task are stored. */
    public static String convertToString(List<String> values) {
        return values == null ? "" : String.join(",", values);
    }

    /** The comma-separated values as a list, each trimmed; empty text gives an empty list. */
    public static List<String> convertToList(String values) {
        List<String> list = new ArrayList<>();
        if (values != null) {
            for (String value : values.split(",")) {
                if (!value.trim().isEmpty()) {
                    list.add(value.trim());
                }
            }
        }
        return list;
    }

    /**
     * The JSON object as a Hashtable (the callers take it as one), nested objects as Hashtables and arrays as
     * lists; a JSON null leaves its key out.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject json) {
        Map<String, Object> map = new java.util.Hashtable<>();
        for (String key : json.keySet()) {
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                map.put(key, jsonObjectToMap((JSONObject) value));
            } else if (value instanceof org.json.JSONArray) {
                map.put(key, ((org.json.JSONArray) value).toList());
            } else if (value != JSONObject.NULL) {
                map.put(key, value);
            }
        }
        return map;
    }

    /** Each element, as text, parsed as an ID; a value that is not a number fails the whole conversion. */
    public static Long[] convertStringArrayToLongArray(Object[] numbers) {
        return Arrays.stream(numbers).map(number -> Long.parseLong(number.toString())).toArray(Long[]::new);
    }

    /** The element and its children as XML text, without an XML declaration; no element gives empty text. */
    public String XMLElementToXMLString(Element element) throws Exception {
        if (element == null) {
            return "";
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(writer));
        return writer.toString();
    }
}
