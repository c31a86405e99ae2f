package com.me.tools.zcutil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The usage data of one upload, by form: each tracker's values go into the form it reports to, and trackers
 * that share a form add to it (a later value replaces an earlier one of the same name).
 */
public class ApplicationData {

    private final Map<String, Properties> forms = new LinkedHashMap<>();

    public void addFormData(String formName, Properties values) {
        forms.computeIfAbsent(formName, name -> new Properties()).putAll(values);
    }

    /** Form name to its values. */
    public Map<String, Properties> getForms() {
        return forms;
    }

    /** The forms as JSON: form name to an object of its values. */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Properties> form : forms.entrySet()) {
            json.put(form.getKey(), new JSONObject(form.getValue()));
        }
        return json;
    }
}
