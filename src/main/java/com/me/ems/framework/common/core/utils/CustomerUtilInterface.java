/*
 * Contract for looking up a customer's agent logo details as an untyped map.
 */
package com.me.ems.framework.common.core.utils;

import com.adventnet.persistence.DataAccessException;

import java.util.Map;

public interface CustomerUtilInterface {
    public Map getAgentLogoDetails(Long customerID)throws DataAccessException;
}
