/*
 * Checks an ACME configuration before it is saved, through one public entry point. That entry
 * point runs the field rules, then an existence check when an id is given, then a name uniqueness
 * check. The first failing check throws APIHTTPException with an error code, so the later checks
 * do not run.
 */
package com.me.mdm.server.certificate.acme;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.mdm.api.error.APIHTTPException;

public class AcmeConfigValidator {
    private AcmeConfigValidator() {

    }

    public static void validatePreRequisitesOfAcmeConfig(Long acmeConfigId, AcmeConfig acmeConfig) throws DataAccessException {
        validateIfRequiredDataAreProvided(acmeConfig);

        if(acmeConfigId != null) {
            validateIfAcmeConfigExists(acmeConfigId, acmeConfig.getCustomerId());
        }

        validateIfAcmeConfigNameIsUnique(acmeConfig.getAcmeConfigName(), acmeConfigId, acmeConfig.getCustomerId());
    }

    /**
     * Rules: a client identifier is required. Hardware-bound keys need key type 1 and key size 4
     * or 5. Attestation needs a hardware-bound key. Key type 0 allows sizes 0–2 and key type 1
     * allows sizes 3–6.
     */
    private static void validateIfRequiredDataAreProvided(AcmeConfig acmeConfig) {
        if (MDMStringUtils.isEmpty(acmeConfig.getClientIdentifier())) {
            throw new APIHTTPException("ACME000");
        }

        if (acmeConfig.isHardwareBound() && acmeConfig.getKeyType() != 1) {
            throw new APIHTTPException("ACME001");
        }

        // Example: hardware-bound, type 1, size 6 passes the type check above but fails here with
        // ACME001, although 6 is inside type 1's range.
        if(acmeConfig.isHardwareBound() && (acmeConfig.getKeySize() !=4 && acmeConfig.getKeySize() !=5)){
            throw new APIHTTPException("ACME001");
        }

        if (acmeConfig.isAttestationNeeded() && !acmeConfig.isHardwareBound()) {
            throw new APIHTTPException("ACME003");
        }

        if (acmeConfig.getKeyType() == 0 && (acmeConfig.getKeySize() <0 || acmeConfig.getKeySize() >2)) {
            throw new APIHTTPException("ACME005");
        }
        if (acmeConfig.getKeyType() == 1 && (acmeConfig.getKeySize() <3 || acmeConfig.getKeySize() >6)) {
            throw new APIHTTPException("ACME005");
        }

    }

    /**
     * The lookup is scoped to the customer, so an id that belongs to another customer is reported
     * as not found (COM0005).
     */
    private static void validateIfAcmeConfigExists(long acmeConfigId, long customerId) throws DataAccessException {
        Criteria configIdCriteria = null;

        configIdCriteria = new Criteria(new Column("AcmeConfiguration", "ACME_CONFIG_ID"), acmeConfigId, QueryConstants.EQUAL);

        DataObject dataObject = AcmeConfigDAO.getAcmeConfigDo(customerId, configIdCriteria, null);
        if (dataObject.isEmpty()) {
            throw new APIHTTPException("COM0005", new Object[]{"Acme config template id"});
        }
    }

    private static void validateIfAcmeConfigNameIsUnique(String acmeConfigName, Long acmeConfigId, long customerId) throws DataAccessException {
        DataObject dataObject;

        Criteria baseCriteria = new Criteria(new Column("AcmeConfiguration", "ACME_CONFIG_NAME"), acmeConfigName, QueryConstants.EQUAL, false);

        Criteria configIdCriteria = null;
        // When modifying, the configuration's own row is excluded, so keeping its current name is
        // not counted as a duplicate.
        if (acmeConfigId != null) {
            configIdCriteria = new Criteria(new Column("AcmeConfiguration", "ACME_CONFIG_ID"), acmeConfigId, QueryConstants.NOT_EQUAL);
            baseCriteria = baseCriteria.and(configIdCriteria);
        }

        dataObject = AcmeConfigDAO.getAcmeConfigDo(customerId, baseCriteria, null);
        // Any other configuration of this customer with the same name fails with ACME004.
        if (!dataObject.isEmpty()) {
            throw new APIHTTPException("ACME004");
        }
    }

}
