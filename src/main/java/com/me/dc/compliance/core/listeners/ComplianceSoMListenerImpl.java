/*
 * Regenerates compliance metadata when domains are added. For each added domain, it reads the
 * NetBIOS name and customer, then fetches that customer's collections tied to dynamic custom
 * groups. For each collection, it writes the collection metadata, the general metadata and the
 * target-based metadata for that domain. It then generates the SSP computer and user metadata for
 * the domain under "COMPLIANCE". Computer additions are ignored.
 */
package com.me.dc.compliance.core.listeners;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.TargetBasedConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.admin.SoMEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceSoMListenerImpl extends AbstractSoMListenerImpl {
    private Logger logger = Logger.getLogger(ComplianceSoMListenerImpl.class.getName());

    @Override
    public void domainsAdded(final SoMEvent[] somEvent) {
        for (int i = 0; i < somEvent.length; i++) {
            final Properties resourceProperties = somEvent[i].resourceProperties;
            final String netBiasName = (String) resourceProperties.get("DOMAIN_NETBIOS_NAME");
            final Long customerID = (Long) resourceProperties.get("CUSTOMER_ID");

            try {
                // Each list entry is a HashMap with CollectionId, CollectionType, PlatformId and
                // ApplyType keys.
                final List collectionIdList = ComplianceUtil.getCollectionIdsforDynamicCGs(customerID);
                // The same config id is used in every metadata call for this domain.
                int configID = 452;
                Boolean isTargetBasedConfig = true;
                for (int j = 0; j < collectionIdList.size(); j++) {
                    final HashMap map = (HashMap) collectionIdList.get(j);
                    final Long collectionId = (Long) map.get("CollectionId");
                    // These casts unbox the values, so a missing key throws and the remaining
                    // collections for this domain are skipped.
                    final int collectionType = (int) map.get("CollectionType");
                    final int platformId = (int) map.get("PlatformId");
                    final int applyType = (int) map.get("ApplyType");
                    final String collnDataDirPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerID, collectionId);
                    ConfigHandler.getInstance().addorUpdateCollectionMetaData(collectionId, collnDataDirPath, netBiasName);
                    DCMetaDataUtil.getInstance().addOrUpdateMetaData(collectionId, collectionType, -1, -1, netBiasName, customerID, platformId, configID);
                    TargetBasedConfigHandler.getInstance().generateTargetBasedCollectionMetaData(customerID, configID, netBiasName, applyType, collectionType,platformId);
                }

                // The set holds only the newly added domain, so metadata is generated for that
                // domain alone.
                final DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new HashSet(Arrays.asList(new String[] { netBiasName })), true, false, new String[] { "SSPComputerMetaData","SSPUserMetaData" }, "COMPLIANCE");
                DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
            }
            catch (final Exception e) {
                logger.log(Level.WARNING, "Exception while regenerating xmls while adding domain for ssp", e);
            }
        }
    }

    @Override
    public void computersAdded(final SoMEvent[] somEvent) {
    }
}
