/*
 * Turns custom group membership changes into scope requests sent through `rbdaListener` of the
 * modern management API. On deletion, each technician in the event is mapped to the devices behind
 * the removed members, and a `REMOVE_SCOPE` request is sent. On modification, the technicians come
 * from the group's user list, and two steps can run in one call. First, removed members produce a
 * `REMOVE_SCOPE` request. Then, added members are grouped by customer through
 * `getCustomerDeviceMapping` and sent as `ADD_OR_UPDATE_SCOPE`. Failures are logged and not
 * rethrown, so one failed step does not stop the other.
 */
package com.me.dc.integration.mdm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.integration.mdm.mdmactions.RBDAAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.uem.UEMDeviceHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UEMCGListernerImpl implements CustomGroupListener {

    Logger logger = Logger.getLogger(UEMCGListernerImpl.class.getName());

    public UEMCGListernerImpl() {
    }

    @Override
    public void customGroupAdded(CustomGroupEvent cgEvent) {
    }

    @Override
    public void customGroupDeleted(CustomGroupEvent cgEvent) {
	// Both arrays must be present in the event properties, or the deletion is ignored.
	if (cgEvent.cgProperties.get("GroupMemberLongList") != null && cgEvent.cgProperties.get("TechnicianLongList") != null) {
	    Long[] technicianIds  = (Long[])cgEvent.cgProperties.get("TechnicianLongList");
	    Long[] removedResources = (Long[]) cgEvent.cgProperties.get("GroupMemberLongList");
	    List<Long> devicesList = UEMDeviceHandler.getDeviceIdFromResouceId(removedResources);
	    // No request is sent when there are no technicians or when none of the removed resources
	    // resolves to a device.
	    if(technicianIds.length > 0 && devicesList.size() > 0) {
		try {
		    List<Long> technicianList = Arrays.asList(technicianIds);
		    // Every technician is mapped to the same device list instance; technicians 7 and 9
		    // with devices [101, 102] give {7: [101, 102], 9: [101, 102]}.
		    Map<Long, List<Long>> technicianDeiceMap = new HashMap(); 
		    for(Long techID : technicianList)
		    {
			technicianDeiceMap.put(techID, devicesList);
		    }
		    JSONObject params = new JSONObject();
		    params.put("technicianMap", technicianDeiceMap);
		    DCApiFactoryProvider.getDCModernMgmtAPI().rbdaListener(RBDAAction.REMOVE_SCOPE, params);
		} catch (Exception e) {
		    logger.log(Level.SEVERE,"Exception in UEMCGListernerImpl.customGroupDeleted - remove resource" ,e);
		}
	    
	    }
	}

    }

    @Override
    public void customGroupModified(CustomGroupEvent cgEvent) {
	Properties cgProps = cgEvent.cgProperties;
	// The technician list is fetched once and shared by the removal and addition branches below.
	List<Long> technicianList = DCCoreUserHandler.getUserListForCG(cgEvent.customGroupID);
	if (cgProps.get("resourcesRemoved") != null && cgProps.get("resourcesRemoved") == Boolean.TRUE) {
	    // As in deletion, removal is skipped when the group has no technicians or the removed
	    // resources map to no devices.
	    if(technicianList.size() > 0) {
		Long[] removedResources = (Long[]) cgProps.get("removedResourcesLongList");
		List<Long> deviceList = UEMDeviceHandler.getDeviceIdFromResouceId(removedResources);
		if (deviceList.size() > 0) {
		    try {
			Map<Long, List<Long>> technicianDeiceMap = new HashMap(); 
			for(Long techID : technicianList)
			{
			    technicianDeiceMap.put(techID, deviceList);
			}
			JSONObject params = new JSONObject();
			params.put("technicianMap", technicianDeiceMap);
			DCApiFactoryProvider.getDCModernMgmtAPI().rbdaListener(RBDAAction.REMOVE_SCOPE, params);
		    } catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in UEMCGListernerImpl.customGroupModified - remove resource" ,e);
		    }
		}
	    }
	}
	// Unlike the removal branch, nothing checks for emptiness here, so an empty technician list
	// still sends a request with an empty map.
	if (cgProps.get("newResourceAdded") != null && cgProps.get("newResourceAdded") == Boolean.TRUE) {
		Long[] addedResources = (Long[]) cgProps.get("newlyAddedResourcesLongList");
		Map<Long, List<Long>> customerDeviceMap = getCustomerDeviceMapping(addedResources);
		try {
		    Map<Long,Map<Long, List<Long>>> techniciansCustomerDeviceMap = new HashMap(); 
		    for(Long techID : technicianList)
		    {
			techniciansCustomerDeviceMap.put(techID, customerDeviceMap);
		    }
		    JSONObject params = new JSONObject();
		    params.put("technicianMap", techniciansCustomerDeviceMap);
		    // This flag is false here, while the user and license listeners send TRUE with the
		    // same action.
		    params.put("deleteAndAdd", Boolean.FALSE);
		    DCApiFactoryProvider.getDCModernMgmtAPI().rbdaListener(RBDAAction.ADD_OR_UPDATE_SCOPE, params);
		}catch (Exception ex) {
		    logger.log(Level.SEVERE,"Exception in UEMCGListernerImpl.customGroupModified - newresource" ,ex);
		}
	}

    }

    /**
     * Groups the devices mapped to the given computers by their customer ID, reading from
     * ComputerToDeviceMapping joined with Resource.
     */
    public Map<Long, List<Long>> getCustomerDeviceMapping(Long[] computerList) {
	Map<Long, List<Long>> customerDeviceMap = new HashMap<>();
	Connection conn = null;
	DataSet ds = null;
	try {
	    SelectQuery query = new SelectQueryImpl(new Table("ComputerToDeviceMapping"));
	    Join join1 = new Join("ComputerToDeviceMapping", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2); 
	    query.addJoin(join1);
	    query.addSelectColumn(Column.getColumn(null, "*"));
	    // given computers that are mapped to a device
	    Criteria criteria = new Criteria(Column.getColumn("ComputerToDeviceMapping", "RESOURCE_ID"), computerList, 8);
	    // ANDs a second condition on DEVICE_ID against -1 with the resource-ID filter.
	    criteria = criteria.and(new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"), -1, 1));
	    query.setCriteria(criteria);
	    conn = RelationalAPI.getInstance().getConnection();
	    ds = RelationalAPI.getInstance().executeQuery(query, conn);
	    // Rows (customer 1, device 5), (1, 6), (2, 7) build {1: [5, 6], 2: [7]}; the first row
	    // seen for a customer creates its list.
	    while (ds.next()) {
		Long customerID = (Long) ds.getValue("CUSTOMER_ID");
		Long deviceID = (Long) ds.getValue("DEVICE_ID");	
		List<Long> deviceList = null;
		if(customerDeviceMap.containsKey(customerID)) {
		    deviceList = customerDeviceMap.get(customerID);
		}else {
		    deviceList = new ArrayList<>();
		}
		deviceList.add(deviceID);
		customerDeviceMap.put(customerID, deviceList);

	    }
	}
	catch (Exception e) {
	    // On a query failure the map collected so far is returned, which may be empty, and callers
	    // cannot tell it apart from success.
	    e.printStackTrace();
	}
	finally
	{
	    // The data set is closed before the connection it was read from.
	    try
	    {
		if(ds != null) {
		    ds.close();
		}
		if (conn != null) {
		    conn.close();
		}
	    }
	    catch(Exception e) {
		logger.log(Level.WARNING, "Caught exception while closing connection", e);
	    }
	}
	return customerDeviceMap;
    }

}
