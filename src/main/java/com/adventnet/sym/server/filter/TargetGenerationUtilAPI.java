/*
 * Declares lookups of the target data kept for an id, joined through the given table and column.
 * It also declares builders of target data from a target type and a list of resource ids. Two of
 * these have a NewPayload variant with the same arguments.
 */
package com.adventnet.sym.server.filter;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The target data of collections and tasks that other modules use without depending on the
 * configuration module (TargetGenerationUtilImpl).
 */
public interface TargetGenerationUtilAPI {

    /**
     * The last argument picks the overload: a Boolean schedule flag here, a login id in the next.
     */
    JSONObject getTargetData(Long id, String tableToJoin, String columnToJoinFilter, Boolean isScheduleConfig);

    JSONObject getTargetData(Long id, String tableToJoin, String columnToJoinFilter, Long loginID);

    JSONObject getTargetDataNewPayLoad(Long id, String tableToJoin, String columnToJoinFilter, Long loginID);

    /**
     * Callers must handle JSON, data access and product exceptions.
     */
    JSONObject generateTargetJsonFromResIDList(String targetType, List<Long> resourceIdList, Long loginId)
            throws JSONException, DataAccessException, SyMException;

    JSONObject generateTargetJsonFromResIDListNewPayload(String targetType, List<Long> resourceIdList, Long loginId)
            throws JSONException, DataAccessException, SyMException;
}
