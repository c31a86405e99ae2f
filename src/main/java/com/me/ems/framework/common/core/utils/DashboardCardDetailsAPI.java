/*
 * Contract for producing dashboard card details for a workspace, with one method per card type
 * (graph, CC, HTML), each taking the workspace ID and a card properties map.
 */
package com.me.ems.framework.common.core.utils;

import java.util.HashMap;
import java.util.Properties;

public interface DashboardCardDetailsAPI {
    public HashMap getGraphTypeCardDetails(Long workspaceId, HashMap cardProps) throws Exception;

    public String getCCTypeCardDetails(Long workspaceId, HashMap cardProps) throws Exception;

    public Properties getHTMLTypeCardDetails(Long workspaceId, HashMap cardProps) throws Exception;
    
}
