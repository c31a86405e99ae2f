package com.me.devicemanagement.framework.start.util;

import com.me.devicemanagement.framework.server.util.DateTimeUtil;

/**
 * Date and time helpers, as the start-up code names them; the framework's DateTimeUtil under this package.
 */
public class DateTime extends DateTimeUtil {
}
