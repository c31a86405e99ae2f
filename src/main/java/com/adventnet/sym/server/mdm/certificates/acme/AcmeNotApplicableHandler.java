/*
 * Acts as a not-applicable listener for a profile collection, but uses the callback only to create
 * ACME client identifiers for the given resources. It finds the collection's identity
 * certificates, keeps those of the ACME type, and runs the identifier generator once per ACME id.
 * It reports no device as not applicable. setNotApplicableStatus marks the given resources as
 * failed for the collection.
 */
package com.adventnet.sym.server.mdm.certificates.acme;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.mdm.certificates.scep.IdentityCertificateDBHandler;
import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.me.mdm.server.profiles.MDMCollectionNotApplicableListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AcmeNotApplicableHandler implements MDMCollectionNotApplicableListener {

    Logger logger = Logger.getLogger("MdmCertificateIntegLogger");

    @Override
    public List<Long> getNotApplicableDeviceList(List resourceList, Long collectionId, List configIds, long customerId){
        try {
            // A failure in either lookup is caught below, so no identifiers are generated and the
            // empty list is still returned.
            Set<Long> identityCerts = IdentityCertificateDBHandler.getIdentityCertsBelongingToCollection(collectionId);
            // 7 = ACME certificate type
            Set<Long> acmeIds = IdentityCertificateDBHandler.filterParticularCertificateIds(identityCerts, 7);
            if(!acmeIds.isEmpty()) {
                for (Long acmeId : acmeIds) {
                    // Each ACME id is handled on its own; the generator logs its own persistence
                    // errors, so one failing configuration does not stop the rest.
                    AcmeClientIdentifierGenerator.generateClientIdentifiers(acmeId, customerId, resourceList);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, e, () -> "Exception while generating identifier for ACME " +collectionId);

        }
        // The list is empty on every path, so this listener never excludes a device from the
        // collection.
        return new ArrayList<Long>();
    }

    @Override
    public void setNotApplicableStatus(List resourceIDList, Long collnId) {
        try {
            // Every given resource gets status 8 with the remark key "mdm.scep.unexpected_error";
            // a database failure is only logged.
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(resourceIDList, collnId, 8, "mdm.scep.unexpected_error");
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, e, () -> "Exception while updating the failure status for collection");
        }
    }
}
