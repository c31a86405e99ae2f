/*
 * Implements TargetGenerationUtilAPI by forwarding every call, with its arguments unchanged, to
 * TargetGenerationUtil. The getTargetData overloads, the new-payload variant and the type list go
 * to its static methods, while the two methods that generate targets from resource IDs go through
 * getInstance(). The class holds no state, so its results and exceptions are exactly those of
 * TargetGenerationUtil.
 */
package com.adventnet.sym.server.filter;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetGenerationUtilImpl implements TargetGenerationUtilAPI {
    @Override
    public JSONObject getTargetData(Long id,String tableToJoin, String columnToJoinFilter, Boolean isScheduleConfig) {
        return TargetGenerationUtil.getTargetData(id, tableToJoin, columnToJoinFilter, isScheduleConfig);
    }
    @Override
    public JSONObject getTargetData(Long id, String tableToJoin, String columnToJoinFilter, Long loginID) {
        return TargetGenerationUtil.getTargetData(id, tableToJoin, columnToJoinFilter, loginID);
    }
    @Override
    public JSONObject getTargetDataNewPayLoad(Long id, String tableToJoin, String columnToJoinFilter, Long loginID) {
        return TargetGenerationUtil.getTargetDataNewPayload(id, tableToJoin, columnToJoinFilter, loginID);
    }
    public JSONObject getTargetTypesList(Long loginID, String configType,int platFormID) throws JSONException, DataAccessException {
        return TargetGenerationUtil.getTargetTypesList(loginID, configType,platFormID);
    }

    @Override
    public JSONObject generateTargetJsonFromResIDList(String targetType, List<Long> resourceIdList, Long loginId) throws JSONException, DataAccessException, SyMException {
        // Unlike the methods above, this call goes through the instance from getInstance() rather
        // than a static method.
        return TargetGenerationUtil.getInstance().generateTargetJsonFromResIDList(targetType,resourceIdList,loginId);
    }

    @Override
    public JSONObject generateTargetJsonFromResIDListNewPayload(String targetType, List<Long> resourceIdList, Long loginId) throws JSONException, DataAccessException, SyMException {
        return TargetGenerationUtil.getInstance().generateTargetJsonFromResIDListNewPayload(targetType,resourceIdList,loginId);
    }

}
