package com.me.devicemanagement.onpremise.server.util;

import com.me.devicemanagement.framework.server.api.DemoUtilImpl;

/**
 * Whether the server runs as the product's demo, as the framework tells it.
 */
public class DemoUtil extends DemoUtilImpl {
}
