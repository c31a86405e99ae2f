/*
 * Builds the values for a named lite filter. Only "alertType" is handled: it reads alert-type rows
 * from the data object that AlertsUtil returns and turns each row into a key and display-name
 * pair, with the name localized through I18N. A filter name with no case, or any failure, yields
 * null.
 */
package com.me.ems.framework.common.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.alerts.AlertsUtil;
import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.common.api.v1.model.LiteFilterValue;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class LiteFilterValueFetchImpl implements LiteFilterFetchValue {
    private static Logger logger = Logger.getLogger(LiteFilterValueFetchImpl.class.getName());
    
    @Override
    public LiteFilter fetchValuesForFilter(String filter, User userObj, MultivaluedMap paramMap) {
        try {
            switch (filter) {
                case "alertType":
                    List<Integer> moduleIDList = new ArrayList<>();
                    // The module ID list is passed empty. Which alert types this selects depends
                    // on AlertsUtil.getAlertTypeDO.
                    List<LiteFilterValue> alertType = this.fetchAlertTypes(moduleIDList);
                    // The filter name is passed as both of the first two constructor arguments.
                    // The label comes from an I18N key.
                    return new LiteFilter(filter, filter, com.adventnet.i18n.I18N.getMsg("dc.inv.views.common.Alert_Type",new Object[0]), alertType);
                default:
                    return null;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting filter Details", e);
        }
        return null;
    }

    public List fetchAlertTypes(List<Integer> moduleIDs) {
            List alertTypes = new ArrayList();
            try {
                DataObject dataObject = AlertsUtil.getInstance().getAlertTypeDO(moduleIDs);
                Iterator iterator = dataObject.getRows("DCAlertType");
                Row row = null;
                while (iterator.hasNext()) {
                    row = (Row) iterator.next();
                    // ALERT_TYPE_ID becomes the value's key. ALERT_TYPE is not shown as stored; it
                    // is passed to I18N.getMsg as a message key.
                    Long alertType = (Long) row.get("ALERT_TYPE_ID");
                    String description = (String) row.get("ALERT_TYPE");
                    LiteFilterValue alertTypeValue = new LiteFilterValue();
                    alertTypeValue.setKey(alertType);
                    alertTypeValue.setDisplayName(com.adventnet.i18n.I18N.getMsg(description, new Object[0]));
                    alertTypes.add(alertTypeValue);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Inventory Management : Exception while getting alert types." , e);
            }
            return alertTypes;
    }
}
