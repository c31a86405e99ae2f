package com.me.devicemanagement.framework.server.customersupport;

import java.util.Set;

public interface SupportTypeAPI {

    /**
     * The first SupportType, in declaration order, whose isApplicable returns true wins.
     */
    boolean isApplicable();

    /**
     * get applicable features details in string set.
     */
    Set<String> getApplicableFeatures();
}
