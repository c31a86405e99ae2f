/*
 * Holds the class names of the standalone and summary-server ResponseService implementations,
 * which ResponseFactoryProvider loads reflectively.
 */
package com.me.ems.framework.common.factory;

/**
 * Constants related to APIResponseService Implementation
 */
public class ResponseFactoryConstants {

    public static final String STANDALONE_RESPONSE_SERVICE = "com.me.ems.framework.common.api.filters.ResponseServiceImpl";
    public static final String SS_PS_RESPONSE_SERVICE = "com.me.ems.framework.common.summaryserver.service.ResponseServiceImpl";
}
