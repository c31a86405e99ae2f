/*
 * Declares the operations for action-log settings: reading settings for a user, reading and
 * updating the retention period, and reading and updating maintenance info. Updates take the
 * acting user and servlet request, and every method reports failure through APIException.
 */
package com.me.ems.framework.common.factory;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface ActionLogService {

    public Map<String,Object> getSettings(User user, Map<String,Object> data) throws APIException;

    public Map<String,String> getRetentionPeriod() throws APIException;

    public void updateRetentionPeriod(Map<String,String> params, User user,HttpServletRequest request) throws APIException;

    public Map<String,Object> getMaintenanceInfo() throws APIException;

    public void updateMaintenanceInfo(Map<String,Object> data, User user,HttpServletRequest request) throws APIException;

}
