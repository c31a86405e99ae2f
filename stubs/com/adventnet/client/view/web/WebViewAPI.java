// Stand-in for the maker's view framework: looks up view definitions by name.
package com.adventnet.client.view.web;

import com.adventnet.persistence.DataObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;

import javax.servlet.http.HttpServletRequest;
import java.util.concurrent.ConcurrentHashMap;

public class WebViewAPI {

    private static final Map<String, ViewConfigModel> MODELS = new ConcurrentHashMap<>();

    /**
     * The definition of the view; null when undefined. With refresh, it is read again from its file
     * and the caller gets a copy of its own (state set on it stays with the caller's context). A saved
     * report's view is read anew each time, as its report stands.
     */
    public static ViewConfigModel getConfigModel(String viewName, boolean refresh) throws Exception {
        ViewConfigModel model = refresh ? null : MODELS.get(viewName);
        if (model == null) {
            model = ViewConfigModel.load(viewName);
            if (model == null || model.isSavedReport()) {
                return model;
            }
            MODELS.put(viewName, refresh ? ViewConfigModel.load(viewName) : model);
        }
        return model;
    }

    public static DataObject getViewConfiguration(String viewName) throws Exception {
        ViewConfigModel model = getConfigModel(viewName, false);
        return model == null ? null : model.getViewConfiguration();
    }

    /** The number that rows of other tables store for the view: the definition's "id", else a checksum of its name. */
    public static Long getViewNameNo(String viewName) {
        try {
            ViewConfigModel model = getConfigModel(viewName, false);
            if (model != null && model.getProperty("id") != null) {
                return Long.valueOf(model.getProperty("id"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        CRC32 crc = new CRC32();
        crc.update(viewName.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    /** The request's parameters as a query string, to keep with the view's state. */
    public static String getParamsForView(DataObject viewConfiguration, HttpServletRequest request) {
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            for (String value : entry.getValue()) {
                if (params.length() > 0) {
                    params.append('&');
                }
                params.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
            }
        }
        return params.toString();
    }
}
