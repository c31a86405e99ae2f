/*
 * Overrides the FOS page hook so that this summary server supplies an empty ConcurrentHashMap of
 * additional details.
 */
package com.me.galderel.server.fos.summaryserver.summary;

import com.me.galderel.server.fos.FOSImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SSFOSImpl extends FOSImpl {
    
    @Override
    public Map getAdditionalDetailsForFOSPage() {
        return new ConcurrentHashMap();
    }
    
}
