package com.me.ems.framework.common.core;

import java.util.Map;

/**
 * The versions of the server's build and of its components.
 */
public interface BuildVersionAPI {

    Map<String, Object> getBuildVersionDetails() throws Exception;
}
