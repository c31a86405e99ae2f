/*
 * Adds no rows for the FQDN migration form, because its dynaFormToDO is empty and never calls the
 * base form bean.
 */
package com.me.mdm.webclient.formbean;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;

import org.json.JSONObject;

public class MDMFQDNMigrationFormBean extends MDMDefaultFormBean {
    @Override
    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {

    }
}
