/*
 * Builds target data for a set of computers after checking that they share one platform and are
 * all within the caller's scope.
 */
package com.me.dc.patch.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.util.Utils;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ScheduleRebootService {
    Utils utils = new Utils();
    /**
     * Expects resourceID as a list of ID strings. The raw list feeds the scope query and the count
     * check, and the converted Long list feeds the platform check. Any exception, the validation
     * errors below included, is caught and printed, leaving an empty response map.
     */
    public HashMap targetsForResource(DCUser dcUser,HashMap resourceMap) {
        HashMap response = new HashMap<>();
        ArrayList  resourceIDList = (ArrayList) resourceMap.get("resourceID");
        List<Long> resourceList = new ArrayList<Long>();
        try {
            if (resourceMap != null && resourceMap.containsKey("resourceID")) {
                List<String> resourceStr = (List<String>) resourceMap.get("resourceID");
                resourceList = Arrays.asList(Utils.convertStringArrayToLongArray(resourceStr.toArray()));
            }
            Boolean isUniquePlatform= PatchUtil.getInstance().isResourcesFromSamePlatform(resourceList.toArray(new Long[0]));

            Criteria resCrit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceIDList.toArray(), QueryConstants.IN);
            ArrayList deviceList = PatchUtil.getInstance().getDeviceList(resCrit, dcUser.getLoginID());

            // An empty visible list or mixed platforms is reported as an invalid resource ID.
            if (deviceList.isEmpty() || !isUniquePlatform) {
                throw new DCAPIException(DCAPIErrorCodes.INVALID_RESOURCE_ID, "Invalid Resource ID");
            }
            // Example: three IDs requested but only two visible to this login means at least one
            // is out of scope.
            if (deviceList.size() != resourceIDList.size()) {
                throw new DCAPIException(DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "Resource(s) not in scope");
            }
            JSONObject allTargetJSON = TargetGenerationUtil.getInstance().generateTargetJsonFromResIDListNewPayload("computer", deviceList, dcUser.getLoginID());
            response.put("targetData", Utils.jsonObjectToMap(allTargetJSON));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return response;

    }

}
