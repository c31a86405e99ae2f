/*
 * Loads the SCEP auto-renewal settings that a renewal pass works from. getScepRenewalSettingsDO
 * queries SCEPRenewal joined to Certificates, filtered by customer, enabled renewal, active
 * certificate and, optionally, certificate type. getAllScepRenewalSettings turns each row with a
 * positive day count into a ScepRenewalSetting.
 */
package com.adventnet.sym.server.mdm.certificates.scep.renewal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.certificates.scepserver.PkiServerType;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ScepRenewalSettingDAO {
    private ScepRenewalSettingDAO() {
    }

    public static Set<ScepRenewalSetting> getAllScepRenewalSettings(Long customerId, PkiServerType pkiServerType) throws DataAccessException {
        DataObject dataObject = getScepRenewalSettingsDO(customerId, pkiServerType);

        Iterator iterator = dataObject.getRows("SCEPRenewal");
        // ScepRenewalSetting does not override equals or hashCode, so the set keeps one element
        // for each qualifying row.
        final Set<ScepRenewalSetting> scepRenewalSettings = new HashSet<>();
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Long scepID = (Long) row.get("SCEP_CONFIG_ID");
            Integer numberOfDaysPriorToExpiry = (Integer) row.get("NUM_DAYS");
            // Rows with a null or non-positive NUM_DAYS are skipped: 0 or -1 yields no setting,
            // while 15 yields one. The query requires AUTO_RENEW_ENABLED, so every returned
            // setting has it set to true.
            if (numberOfDaysPriorToExpiry != null && numberOfDaysPriorToExpiry > 0) {
                ScepRenewalSetting scepRenewalSetting = new ScepRenewalSetting(scepID);
                scepRenewalSetting.setAutoRenewalEnabled((Boolean) row.get("AUTO_RENEW_ENABLED"));
                scepRenewalSetting.setUserId((Long) row.get("USER_ID"));
                scepRenewalSetting.setNumberOfDaysPriorToExpiry((Integer) row.get("NUM_DAYS"));

                scepRenewalSettings.add(scepRenewalSetting);
            }
        }
        return scepRenewalSettings;
    }

    /**
     * Only SCEPRenewal columns are selected, and Certificates is joined just to filter on its
     * customer, active flag and type.
     */
    private static DataObject getScepRenewalSettingsDO(Long customerId, PkiServerType pkiServerType) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("SCEPRenewal"));
        selectQuery.addJoin(new Join("SCEPRenewal", "Certificates", new String[]{"SCEP_CONFIG_ID"}, new String[]{"CERTIFICATE_RESOURCE_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("SCEPRenewal", "*"));
        Criteria customerCriteria = new Criteria(Column.getColumn("Certificates", "CUSTOMER_ID"), customerId, 0);
        Criteria isActiveTemplateCriteria = new Criteria(Column.getColumn("Certificates", "IS_ACTIVE"), true, 0);
        Criteria renewalEnabledCriteria = new Criteria(Column.getColumn("SCEPRenewal", "AUTO_RENEW_ENABLED"), true, 0);

        Criteria overallCriteria = customerCriteria.and(renewalEnabledCriteria).and(isActiveTemplateCriteria);
        // A null or ALL server type adds no CERTIFICATE_TYPE filter, so every type for the
        // customer is included; any other value restricts that column using pkiServerType.type.
        if (pkiServerType != null && pkiServerType != PkiServerType.ALL) {
            Criteria pkiTypeCriteria = new Criteria(new Column("Certificates", "CERTIFICATE_TYPE"), pkiServerType.type, 0);
            overallCriteria = overallCriteria.and(pkiTypeCriteria);
        }
        selectQuery.setCriteria(overallCriteria);
        return SyMUtil.getReadOnlyPersistence().get(selectQuery);
    }
}
