/*
 * Holds a kiosk rule's account settings in three public fields. The two-row constructor fills them
 * from the stored WindowsLockdownPolicy row, or the caller sets them, and createRowAndUpdateDo
 * writes them back beside the base rule row. toJSON reports the same fields together with the
 * inherited rule id.
 */
package com.me.mdm.core.lockdown.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.core.dataprotection.data.ConfigurationRule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account settings of a Windows kiosk (assigned access) rule, kept in WindowsLockdownPolicy by
 * RULE_ID: the account the kiosk runs as (ASSOCIATED_USER, or an account the device creates itself
 * when IS_AUTO_CREATE_USER) and the app launched at sign-in (AUTO_LOGON_APP).
 */
public class WindowsLockdownConfig extends ConfigurationRule {

    /**
     * Config type used when the base rule row has no CONFIG_TYPE.
     */
    public static final int LOCKDOWN_RULE = 3;

    public boolean isAutoCreateUser;

    public String associatedUser;

    public String autoLogonApp;

    public WindowsLockdownConfig(int ruleCategory, int configType) {
        super(ruleCategory, configType);
    }

    /** The rule of the kiosk row (whose RULE_ID names it) and its base rule row (CorporateRule). */
    public WindowsLockdownConfig(Row kioskRow, Row ruleRow) {
        // A null CONFIG_TYPE gives 3, and a stored 5 gives 5, whatever numeric type the row holds.
        super(ruleRow, ruleRow.get("CONFIG_TYPE") == null ? LOCKDOWN_RULE : ((Number) ruleRow.get("CONFIG_TYPE")).intValue());
        Object ruleId = kioskRow.get("RULE_ID");
        try {
            DataObject dataObject = MDMUtil.getPersistence().get("WindowsLockdownPolicy",
                    new Criteria(Column.getColumn("WindowsLockdownPolicy", "RULE_ID"), ruleId, QueryConstants.EQUAL));
            // With no policy row, the fields keep their defaults: false, null and null.
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("WindowsLockdownPolicy");
                this.isAutoCreateUser = Boolean.TRUE.equals(row.get("IS_AUTO_CREATE_USER"));
                this.associatedUser = (String) row.get("ASSOCIATED_USER");
                this.autoLogonApp = (String) row.get("AUTO_LOGON_APP");
            }
        } catch (Exception ex) {
            // A read failure is only logged, so the rule is still built, with the default account
            // settings.
            java.util.logging.Logger.getLogger("MDMConfigLogger").log(java.util.logging.Level.WARNING, "Unable to read the kiosk account of rule " + ruleId, ex);
        }
    }

    @Override
    public Row createRowAndUpdateDo(DataObject modelObject) throws DataAccessException {
        // The base rule row must be made first, because the policy row takes its RULE_ID from it.
        Row ruleRow = super.createRowAndUpdateDo(modelObject);
        Row lockdownRow = new Row("WindowsLockdownPolicy");
        lockdownRow.set("RULE_ID", ruleRow.get("RULE_ID"));
        // The fields are written as they stand, so a null user or app goes in as null.
        lockdownRow.set("IS_AUTO_CREATE_USER", isAutoCreateUser);
        lockdownRow.set("ASSOCIATED_USER", associatedUser);
        lockdownRow.set("AUTO_LOGON_APP", autoLogonApp);
        modelObject.addRow(lockdownRow);
        return ruleRow;
    }

    public JSONObject toJSON() throws JSONException, DataAccessException {
        JSONObject json = new JSONObject();
        // ruleID comes from the base rule, and the other keys mirror the stored columns.
        json.put("rule_id", ruleID);
        json.put("is_auto_create_user", isAutoCreateUser);
        json.put("associated_user", associatedUser);
        json.put("auto_logon_app", autoLogonApp);
        return json;
    }
}
