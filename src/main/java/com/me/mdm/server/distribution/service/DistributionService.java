/*
 * Builds one page of devices for a distribution view and files it under the list that matches the
 * request's list type. getDistributionDevices picks a select query and a matching count query by
 * list type, applies the same filters to both, and counts the matches. It then pages and sorts the
 * select query, runs it, and turns the rows into device models through a handler chosen by profile
 * type. The count goes into the metadata, and setResponse uses the same list-type mapping that
 * chose the queries.
 */
package com.me.mdm.server.distribution.service;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.dmj.core.delta.DeltaTokenUtil;
import com.me.dmj.core.paging.PagingUtil;
import com.me.dmj.core.paging.model.PagingResponse;
import com.me.mdm.server.device.api.model.DeviceDistributionModel;
import com.me.mdm.server.device.api.model.DeviceModel;
import com.me.mdm.server.device.api.model.MetaDataModel;
import com.me.mdm.server.distribution.model.ComplianceDeviceDistributionModel;
import com.me.mdm.server.distribution.model.DistributionDeviceListModel;
import com.me.mdm.server.distribution.util.ComplianceDeviceDistributionResonseHandler;
import com.me.mdm.server.distribution.util.DeviceDistributionResponseHandler;
import com.me.mdm.server.distribution.util.DistributionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DistributionService {
    
    public Logger logger = Logger.getLogger("MDMProfileConfigLogger");
    
    public DistributionDeviceListModel getDistributionDevices(DeviceDistributionModel deviceDistributionModel) throws Exception
    {
        logger.log(Level.INFO,"entered into fetching device details for distributing type {0}",deviceDistributionModel.getProfileType());
        DistributionDeviceListModel response = new DistributionDeviceListModel();
        List<DeviceModel> deviceModelList = new ArrayList<>();
        try
        {
            // The delta token is built from the request URI up front but is attached only under
            // the paging condition below.
            DeltaTokenUtil newDeltaTokenUtil = new DeltaTokenUtil(deviceDistributionModel.getRequestUri());
            SelectQuery selectQuery = getSelectQuery(deviceDistributionModel);
            SelectQuery countQuery = getCountQuery(deviceDistributionModel);
            // Both queries get the same filters, so the total count in the metadata matches the
            // rows the select query can return.
            new DistributionUtil().applyFilters(selectQuery, countQuery, deviceDistributionModel);
            int count = DBUtil.getRecordCount(countQuery);
            logger.log(Level.INFO, "no of devices applicable {0}", count);
            MetaDataModel meta = new MetaDataModel();
            meta.setTotalCount(count);
            response.setMetadata(meta);
            PagingUtil pagingUtil = deviceDistributionModel.getPagingUtil();
            // The delta token is attached when either the next token for this count or the
            // previous token is null, so a page that has both tokens gets no delta token.
            if(pagingUtil.getNextToken(count)==null || pagingUtil.getPreviousToken()==null){
                response.setDeltaToken(newDeltaTokenUtil.getDeltaToken());
            }
            // With zero matches no select query runs, and setResponse still stores the empty list.
            if (count != 0) {
                // With select-all set, no range or paging block is applied, so every filtered row
                // comes back in one response.
                if(!deviceDistributionModel.getSelectAll()){
                    PagingResponse pagingJSON = pagingUtil.getPagingResponse(count);
                    if (pagingJSON != null)
                    {
                        response.setPaging(pagingJSON);
                    }
                    selectQuery.setRange(new Range(pagingUtil.getStartIndex(), pagingUtil.getLimit()));
                }
                // Only an "orderby" of "devicename", in any case, adds a sort on Resource.NAME;
                // any other orderby adds no sort column at all. The sortorder must be exactly
                // "asc" for ascending, and any other value sorts descending.
                JSONObject orderByJSON = pagingUtil.getOrderByJSON();
                if (orderByJSON!=null && orderByJSON.has("orderby")) {
                    Boolean isSortOrderASC = String.valueOf(orderByJSON.get("sortorder")).equals("asc");
                    if (String.valueOf(orderByJSON.get("orderby")).equalsIgnoreCase("devicename")) {
                        selectQuery.addSortColumn(new SortColumn("Resource", "NAME", isSortOrderASC));
                    }
                } else {
                    // Without an orderby, rows are sorted by resource id ascending, which gives
                    // paged requests a fixed order.
                    selectQuery.addSortColumn(new SortColumn("ManagedDevice", "RESOURCE_ID", true));
                }
                logger.log(Level.INFO, "Going to fetch device details");
                DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
                logger.log(Level.INFO, "finished fetching device details");
                deviceModelList = convertDataToModel(ds,deviceDistributionModel);
            }         
        }
        catch (Exception e)
        {
            // The exception is logged and rethrown, so setResponse is never reached and the caller
            // gets no partial response.
            logger.log(Level.INFO, "exception while converting device details to json", e);
            throw e;
        }
        setResponse(response, deviceModelList,deviceDistributionModel.getListType());
        return response;
    }

    /**
     * The listType Integer is unboxed by the switch, so a null list type throws
     * NullPointerException. Any value other than 2 or 3 falls to the yet-to-apply query.
     */
    private SelectQuery getSelectQuery(DeviceDistributionModel deviceDistributionModel) throws Exception {
        Integer listType = deviceDistributionModel.getListType();
        switch (listType) {
            case 2: // yet to update
                return new DistributionUtil().getYetToUpdateDevicesQuery(deviceDistributionModel);
            case 3: // already distributed
                return new DistributionUtil().getAlreadyDistributedDevicesQuery(deviceDistributionModel);
            default:
                return new DistributionUtil().getYetToApplyDevicesQuery(deviceDistributionModel);
        }
    }
    /**
     * The cases must stay in step with getSelectQuery, or the total count would describe a
     * different list from the rows returned.
     */
    private SelectQuery getCountQuery(DeviceDistributionModel deviceDistributionModel) throws Exception {
        Integer listType = deviceDistributionModel.getListType();
        switch (listType) {
            case 2: // yet to update
                return new DistributionUtil().getYetToUpdateDevicesCountQuery(deviceDistributionModel);
            case 3: // already distributed
                return new DistributionUtil().getAlreadyDistributedDevicesCountQuery(deviceDistributionModel);
            default:
                return new DistributionUtil().getYetToApplyDevicesCountQuery(deviceDistributionModel);
        }
    }
    
    /**
     * For profile type 5 the model is cast to ComplianceDeviceDistributionModel, so it must be
     * created as that subclass or a ClassCastException is thrown. A null profile type fails on
     * intValue.
     */
    private List<DeviceModel> convertDataToModel(DMDataSetWrapper ds, DeviceDistributionModel deviceDistributionModel) {
        // profile type 5 is handled by the compliance handler
        if(deviceDistributionModel.getProfileType().intValue() == 5)
        {
            return  new ComplianceDeviceDistributionResonseHandler().getResponseDeviceDetails(ds, (ComplianceDeviceDistributionModel) deviceDistributionModel);
        }
        
        return new DeviceDistributionResponseHandler().getResponseDeviceDetails(ds, deviceDistributionModel);
    }
    
    /**
     * Uses the same mapping as the query selection: 2 fills the yet-to-update slot, 3 the
     * distributed slot, and anything else the yet-to-apply slot. The other two slots are left as
     * they were.
     */
    private DistributionDeviceListModel setResponse(DistributionDeviceListModel distributionDeviceListModel, List<DeviceModel> deviceList, Integer listType) {
        switch (listType) {
            case 2:
                distributionDeviceListModel.setYetToUpdateList(deviceList);
                break;
            case 3:
                distributionDeviceListModel.setDistributedList(deviceList);
                break;
            default:
                distributionDeviceListModel.setYetToApplyList(deviceList);
                break;
        }
        return distributionDeviceListModel;
    }

}
