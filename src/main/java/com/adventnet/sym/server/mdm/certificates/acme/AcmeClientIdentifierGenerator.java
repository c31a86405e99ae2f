/*
 * Creates a random UUID client identifier for each device under one ACME configuration and stores
 * it as the CHALLENGE_PASSWORD of a ScepDevicePassword row keyed by SCEP_ID and DEVICE_ID.
 * Identifiers are created only when the configuration's client identifier is the placeholder text.
 * Devices that already have a row for that configuration are left unchanged, so repeated calls add
 * rows only for new devices. Database failures are logged rather than thrown.
 */
package com.adventnet.sym.server.mdm.certificates.acme;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.server.certificate.acme.AcmeConfig;
import com.me.mdm.server.certificate.acme.AcmeConfigDAO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AcmeClientIdentifierGenerator {

	private static final Logger LOGGER = Logger.getLogger("MdmCertificateIntegLogger");

	private AcmeClientIdentifierGenerator() {

	}

	/**
	 * Each resource is cast to Long, so a non-Long entry throws a ClassCastException that is not
	 * caught here. A duplicate device id keeps only the last UUID generated for it.
	 */
	public static void generateClientIdentifiers(long acmeId, long customerId, List resourceList) {
		if(isClientIdGenerationRequired(acmeId, customerId)) {
			Map<Long, String> clientIdentifierForResource = new HashMap<>();
			for (Object resource : resourceList) {
				String clientIdentifier = UUID.randomUUID().toString();
				clientIdentifierForResource.put((Long) resource, clientIdentifier);
			}
			try {
				addClientIdentifiersForResources(clientIdentifierForResource, acmeId);
			} catch (DataAccessException e) {
				// The error is logged and swallowed, so callers get no signal that the identifiers
				// were not stored.
				LOGGER.log(Level.SEVERE, e, () -> "Exception while generating identifier for ACME " + acmeId);
			}
		}
	}

	private static void addClientIdentifiersForResources(Map<Long, String> clientIdentifierForResource, long acmeId) throws DataAccessException {
		// This is a key-set view, so removing a device from it below also drops that device's
		// entry from the map.
		Set<Long> resources = clientIdentifierForResource.keySet();
		SelectQuery selectQuery = new SelectQueryImpl(new Table("ScepDevicePassword"));
		selectQuery.addSelectColumn(new Column("ScepDevicePassword","*"));
		// 0 = equal, 8 = in
		Criteria acmeIdCriteria = new Criteria(new Column("ScepDevicePassword","SCEP_ID"), acmeId, QueryConstants.EQUAL);
		Criteria resourcesCriteria = new Criteria(new Column("ScepDevicePassword","DEVICE_ID"), resources.toArray(), QueryConstants.IN);
		selectQuery.setCriteria(acmeIdCriteria.and(resourcesCriteria));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		if(!dataObject.isEmpty()) {
			// Skip devices that already have an identifier for this ACME config
			Iterator rows = dataObject.getRows("ScepDevicePassword");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long deviceId = (Long) row.get("DEVICE_ID");
				resources.remove(deviceId);
			}
		}
		// Only devices still in the set get a row. For example, if devices 5, 7 and 9 are
		// requested and 7 already has a row, rows are built for 5 and 9 only.
		DataObject newDataObject = SyMUtil.getPersistence().constructDataObject();
		for (Long resource : resources) {
			Row row = new Row("ScepDevicePassword");
			row.set("SCEP_ID", acmeId);
			row.set("DEVICE_ID", resource);
			row.set("CHALLENGE_PASSWORD", clientIdentifierForResource.get(resource));
			newDataObject.addRow(row);
		}
		SyMUtil.getPersistence().update(newDataObject);
	}

	private static boolean isClientIdGenerationRequired(long acmeId, long customerId) {
		try {
			AcmeConfig acmeConfig = AcmeConfigDAO.getAcmeConfig(acmeId, customerId);
			String clientIdentifier = acmeConfig.getClientIdentifier();
			// The check passes only for the literal placeholder, compared without regard to case.
			// Any exception while loading or reading the config returns false, so no identifiers
			// are generated.
			return clientIdentifier.equalsIgnoreCase("%clientIdentifier%");
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, e, () -> "Exception while checking whether client identifier generation is required for ACME " + acmeId);
			return false;
		}
	}
}
