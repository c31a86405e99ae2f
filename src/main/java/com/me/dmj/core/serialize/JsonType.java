package com.me.dmj.core.serialize;

import org.json.JSONObject;

/**
 * A model that writes itself as a JSON object.
 */
public interface JsonType {
    JSONObject toJson();
}
