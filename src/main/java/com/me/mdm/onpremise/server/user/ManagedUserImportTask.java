/*
 * Extends the base managed-user import task: the import runs unchanged through the parent, and the
 * only added rule rejects an edited email address that fails the shared MDM email check.
 */
package com.me.mdm.onpremise.server.user;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.mdm.server.user.BaseManagedUserImportTask;

import org.json.simple.JSONObject;

public class ManagedUserImportTask extends BaseManagedUserImportTask {
    
    @Override
    protected void performOperation(JSONObject taskData)
                throws Exception { 
        super.performOperation(taskData);
    }

    @Override
    public void validateAndUpdateEmail(String emailAddress, String newEmailAddress, boolean isEmailEditEnabled) throws Exception {
        // Fails only when editing is allowed and a new address is given that differs from the
        // current one. In that case emailAddress must be non-null, since equals is called on it.
        // Nothing is stored here.
        if (isEmailEditEnabled && newEmailAddress != null && !emailAddress.equals(newEmailAddress) && !MDMUtil.getInstance().isValidEmail(newEmailAddress)) {
            throw new SyMException(53007, I18N.getMsg("dc.mdm.safe_device_mgmt.invalid_email"), null);
        }
    }
}
