package com.me.ems.framework.common.api.response;

/**
 * Error codes of the framework's REST jobs, sent to API clients as the errorCode of the answer.
 */
public class APIErrorCodes {

    public static final String TC_PRE_CHECKS_FAILED = "TC100002";
}
