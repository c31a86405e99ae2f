package com.me.ems.onpremise.common.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the demo request form from the details the user entered: the entered details, the product's own
 * fields (productSpecificHandling) and its extra values (getAdditionalPropsToPost), all as text. The address
 * the form is posted to is not part of this server, so the form is built and logged but not sent anywhere.
 */
public class RequestDemoUtil {

    private static final Logger LOGGER = Logger.getLogger(RequestDemoUtil.class.getName());

    /** The entered details; a product adds its own fields to the map returned. */
    public Map<String, Object> productSpecificHandling(Map<String, Object> detailsMap) throws Exception {
        return new HashMap<>(detailsMap);
    }

    /** No extra values by default. */
    public Properties getAdditionalPropsToPost(Map<String, Object> detailsMap) throws Exception {
        return new Properties();
    }

    /** The whole form: the product's fields with their values as text (null values left out), then the extra values. */
    public static Properties getPropsToPost(RequestDemoHandler handler, Map<String, Object> detailsMap) throws Exception {
        Properties props = new Properties();
        for (Map.Entry<String, Object> field : handler.productSpecificHandling(detailsMap).entrySet()) {
            if (field.getKey() != null && field.getValue() != null) {
                props.setProperty(field.getKey(), field.getValue().toString());
            }
        }
        props.putAll(handler.getAdditionalPropsToPost(detailsMap));
        return props;
    }

    /** Builds the form; it is not sent, as no demo request address is known here. Returns whether it was sent. */
    public static boolean submitDemoRequest(RequestDemoHandler handler, Map<String, Object> detailsMap) throws Exception {
        Properties props = getPropsToPost(handler, detailsMap);
        LOGGER.log(Level.INFO, "Demo request form built with fields {0}; no demo request address is set, so it is not sent", props.keySet());
        return false;
    }
}
