package com.me.ems.onpremise.common.core;

import java.util.Map;
import java.util.Properties;

/**
 * The product's part of a demo request: the product-specific fields of the form built from the details
 * the user entered, and the extra values posted with it.
 */
public interface RequestDemoHandler {

    Map<String, Object> productSpecificHandling(Map<String, Object> detailsMap) throws Exception;

    Properties getAdditionalPropsToPost(Map<String, Object> detailsMap) throws Exception;
}
