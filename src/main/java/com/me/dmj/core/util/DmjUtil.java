/*
 * Framework utility singleton obtained through DmFactoryProvider. It lists the three JAX-RS
 * filters an application registers, wraps a servlet request in a SecurityRequestWrapper, and
 * formats millisecond durations.
 */
package com.me.dmj.core.util;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;
import com.me.dmj.core.filter.DmjRestAuthenticationFilter;
import com.me.dmj.core.filter.DmjRestAuthorizationFilter;
import com.me.dmj.core.filter.DmjRestResponseFilter;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class DmjUtil implements DmjUtilApi, DmSingletonIndicator {

    public static DmjUtil getInstance() {
        // The instance comes from DmFactoryProvider's shared map, so every caller gets the same
        // one, made through DmjUtil's no-argument constructor.
        return (DmjUtil) DmFactoryProvider.getSingletonInstance(DmjUtil.class);
    }

    @Override
    public Set<Class<?>> getDmjJerseyControllers() {
        // A new set is built on each call, so a caller may add its own classes without altering
        // the list other callers get.
        Set<Class<?>> classes = new HashSet<>();
        classes.add(DmjRestAuthenticationFilter.class);
        classes.add(DmjRestAuthorizationFilter.class);
        classes.add(DmjRestResponseFilter.class);
        return classes;
    }

    public SecurityRequestWrapper getSecurityRequestWrapper(HttpServletRequest request) {
        return SecurityRequestWrapper.getInstance(request);
    }

    /**
     * A duration as h:mm:ss.SSS (1234 ms gives 0:00:01.234).
     */
    public static String formatDurationMS(long durationMS) {
        long ms = Math.abs(durationMS);
        // Hours do not wrap at 24, so 90061001 ms gives 25:01:01.001. A negative value gets a
        // leading minus, so -1234 gives -0:00:01.234.
        return String.format("%s%d:%02d:%02d.%03d", durationMS < 0 ? "-" : "", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }
}
