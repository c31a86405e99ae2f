/*
 * Forwards prohibited-software exception requests to an external SDP request system and carries
 * their outcomes back into the inventory tables. sendRequestToSDP builds a subject and an HTML
 * description from the stored request rows, sends them, and passes the response to
 * processPendingUpdator, which sets the request's PSW_APPROVAL_STATUS and stores an
 * SDPProhSWMapping row. resendPendingRequestToSDP retries mappings whose SDP_REQUEST_ID is still
 * "--". updateRequestStatus polls mappings that have a real ticket and, on a final approval or
 * denial, updates the request row, filters and XML through updateStatustoDC and
 * saveExcludedValues. moveSdpReqsToDcReqs removes the SDP mappings and resets the requests' status
 * to 0.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailContentGeneratorUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.integration.factory.IntegrationAPIFactoryProvider;
import com.me.integration.sdp.software.SDPRequestStatusHandler;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registered as an SDP request status handler. Apart from the single shared instance, it holds no
 * state of its own, so each call reads what it needs from the database.
 */
public class ProhibitSoftwareInvHandler implements SDPRequestStatusHandler {

	/**
	 * Shared by the static and instance methods. Nearly every method logs its exception here and
	 * returns a fallback value instead of throwing.
	 */
	private static Logger invLogger = Logger.getLogger("InventoryLog");
	/**
	 * Created on the first getInstance call. sendRequestToSDP also routes processPendingUpdator
	 * through this instance.
	 */
	private static ProhibitSoftwareInvHandler prohibitswUpdator = null;

	public static final ProhibitSoftwareInvHandler getInstance() {
		if (prohibitswUpdator == null) {
			prohibitswUpdator = new ProhibitSoftwareInvHandler();
		}
		return prohibitswUpdator;
	}

	/**
	 * Polls each mapping that has an SDP ticket and an APPROVAL_STATUS of 0, 1 or 6, and lets the
	 * SDP utility fetch and store that request's latest status. Only a final "approved" or
	 * "denied" (case ignored) changes local data: the mapping's resource and software ids are
	 * looked up, the request row and filters are updated, and an approval also adds an exclusion
	 * for that computer. Any other status leaves the id to be polled again on a later call.
	 */
	@Override
	public void updateRequestStatus() {
		Set<Long> pendingIds = getPendingMappingIds();
		invLogger.log(Level.INFO,"Fetching and Updating the Request status for IDs - {0}", pendingIds.toString());

		for (Long reqId : pendingIds) {
			Map approvalStatusMap = IntegrationAPIFactoryProvider.getSDPSoftwareReqUtil().fetchAndUpdateRequestStatus(reqId);

			// A null map means no status was fetched for this id, so the id is skipped for this
			// round.
			if (approvalStatusMap != null) {
				String approvalStatus = (String) approvalStatusMap.get("approvalStatus");

				if (approvalStatus.equalsIgnoreCase("denied") || approvalStatus.equalsIgnoreCase("approved")) {

					Map resMap = getReqIdDetails(reqId);

					// getReqIdDetails returns null when the mapping row is gone or the lookup
					// failed; nothing is updated in that case.
					if (resMap != null) {
						Long resId = (Long) resMap.get("RESOURCE_ID");
						Long swId = (Long) resMap.get("SOFTWARE_ID");

						updateStatustoDC(resId, swId, approvalStatus);

						// Only approvals add an exclusion. saveExcludedValues takes strings, so
						// the Long ids are converted here.
						if (approvalStatus.equalsIgnoreCase("approved")) {
							saveExcludedValues(resId.toString(), swId.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * A fixed id of 1 identifies this handler to whatever schedules SDP status tasks.
	 */
	@Override
	public int getTaskId() {
		return 1;
	}

	/**
	 * Resends every mapping whose SDP_REQUEST_ID is still "--". Each resend that now gets a real
	 * ticket lowers the shared pending counter by one through decrementPendingData. Resends that
	 * fail again leave the counter unchanged, so those ids are picked up on the next call.
	 */
	@Override
	public void resendPendingRequestToSDP(long failedReqCount) {
		Set<Long> failedReqIds = getFailedReqMappingIds();
		invLogger.log(Level.INFO,"Resend pending Prohibit Software requests - {0}", failedReqIds);

		HashMap hashMap = new HashMap();

		// hashMap is reused across ids. sendRequestToSDP overwrites every key it sets, so only
		// REQUEST_MAPPING_ID is put here for each id and the previous id's domain is cleared.
		for (Long reqId : failedReqIds) {
			hashMap.put("REQUEST_MAPPING_ID", reqId);
			hashMap.remove("DOMAIN_NETBIOS_NAME");

			// A null result (no joined request rows, or a query error) skips this id, and it stays
			// in the failed set.
			DataObject dataObject = getInvDetailsForMappingId(reqId);
			if (dataObject != null) {
				boolean retryStatus = sendRequestToSDP(hashMap, dataObject);
				if (retryStatus) {
					IntegrationAPIFactoryProvider.getSDPSoftwareReqDBUtil().decrementPendingData(1);
				}
			}
		}
	}

	/**
	 * Loads the InvSWProhibitedExcReq rows for a mapping id by joining on the composite key
	 * RESOURCE_ID plus SOFTWARE_ID. Only request-table columns are selected, which are the ones
	 * sendRequestToSDP reads. Returns null both for no match and for an error, so callers cannot
	 * tell these apart.
	 */
	private static DataObject getInvDetailsForMappingId(Long mappingId) {
		try {

			SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(new Table("InvSWProhibitedExcReq"));
			selectQuery.addJoin(new Join("InvSWProhibitedExcReq", "SDPProhSWMapping", new String[] { "RESOURCE_ID", "SOFTWARE_ID" }, new String[] { "RESOURCE_ID", "SOFTWARE_ID" }, Join.INNER_JOIN));

			ArrayList columnLists = new ArrayList();
			columnLists.add(new Column("InvSWProhibitedExcReq", "RESOURCE_ID"));
			columnLists.add(new Column("InvSWProhibitedExcReq", "SOFTWARE_ID"));
			columnLists.add(new Column("InvSWProhibitedExcReq", "SOFTWARE_NAME"));
			columnLists.add(new Column("InvSWProhibitedExcReq", "REQUESTED_USER_NAME"));
			columnLists.add(new Column("InvSWProhibitedExcReq", "REQUEST_MESSAGE"));
			columnLists.add(new Column("InvSWProhibitedExcReq", "PSW_APPROVAL_STATUS"));
			columnLists.add(new Column("InvSWProhibitedExcReq", "SOFTWARE_VERSION"));
			columnLists.add(new Column("InvSWProhibitedExcReq", "CC_LIST"));
			selectQuery.addSelectColumns(columnLists);

			selectQuery.setCriteria(new Criteria(new Column("SDPProhSWMapping", "REQUEST_MAPPING_ID"), mappingId, QueryConstants.EQUAL));

			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (dataObject.isEmpty()) {
				return null;
			}
			return dataObject;
		} catch (Exception e) {
			invLogger.log(Level.SEVERE,"Error when fetching the SW details for mapping id = {0}. Error - {1}", new Object[] { mappingId, e.getMessage() });
			return null;
		}
	}

	/**
	 * Collects the mapping ids whose SDPDCRequestMapping row has SDP_REQUEST_ID "--", meaning no
	 * ticket was obtained. The inner joins also require a matching request row and request mapping
	 * row. Ids repeated across join rows collapse in the HashSet. On an error, the set built so
	 * far is returned, usually empty.
	 */
	private static Set<Long> getFailedReqMappingIds() {
		Set<Long> idList = new HashSet<Long>();
		try {
			SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(new Table("SDPProhSWMapping"));
			selectQuery.addJoin(new Join("SDPProhSWMapping", "InvSWProhibitedExcReq", new String[] { "RESOURCE_ID", "SOFTWARE_ID" }, new String[] { "RESOURCE_ID", "SOFTWARE_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("SDPProhSWMapping", "SDPDCRequestMapping", new String[] { "REQUEST_MAPPING_ID" }, new String[] { "REQUEST_MAPPING_ID" }, Join.INNER_JOIN));

			Criteria requestIdCrit = new Criteria(Column.getColumn("SDPDCRequestMapping", "SDP_REQUEST_ID"), "--", QueryConstants.EQUAL); // SDP Ticket ID == "--"
			selectQuery.setCriteria(requestIdCrit);

			selectQuery.addSelectColumn(Column.getColumn("SDPProhSWMapping", "REQUEST_MAPPING_ID"));

			DataObject resultDO = SyMUtil.getPersistence().get(selectQuery);
			if (!resultDO.isEmpty()) {
				Iterator itr = resultDO.getRows("SDPProhSWMapping");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					idList.add((Long) row.get("REQUEST_MAPPING_ID"));
				}
			}
		} catch (Exception e) {
			invLogger.log(Level.SEVERE, "Error while fetching the pending Request ID's - {0}", e.getMessage());
		}
		return idList;
	}

	/**
	 * Writes the final decision onto the InvSWProhibitedExcReq row matched by resource and
	 * software id. APPROVAL_STATUS gets the given text; PSW_APPROVAL_STATUS becomes 2 for "denied"
	 * and 1 for anything else; ADMIN_MESSAGE is reset to "--"; and the modified time is stamped.
	 * Afterwards the resource's prohibited-software summary is recomputed and saved. An exception
	 * at any step is logged and skips the steps after it.
	 */
	public void updateStatustoDC(Long resourceId, Long softwareId, String approvalstatus) {
		try {
			Hashtable criteriaMap = new Hashtable();
			// The current customer id is passed to the filter and XML helpers used on denial.
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();

			criteriaMap.put("RESOURCE_ID", resourceId);
			criteriaMap.put("SOFTWARE_ID", softwareId);

			Hashtable valueMap = new Hashtable();

			valueMap.put("APPROVAL_STATUS", approvalstatus);
			if ("denied".equalsIgnoreCase(approvalstatus)) {
				valueMap.put("PSW_APPROVAL_STATUS", 2);
			} else {
				valueMap.put("PSW_APPROVAL_STATUS", 1);
			}
			valueMap.put("ADMIN_MESSAGE", "--");
			valueMap.put("LAST_MODIFIED_TIME", System.currentTimeMillis());
			InvDBUtil.updateDBEntry("InvSWProhibitedExcReq", valueMap, criteriaMap);

			// On denial, the filter whose FC_PARAM_VALUE equals this resource id is removed for
			// the software. Rejected-request XML is then written, first for the resource and then
			// for the software's filter.
			if ("denied".equalsIgnoreCase(approvalstatus)) {
				InvProhibitedSWReqUtil invProhibitedSWReqUtil = new InvProhibitedSWReqUtil();

				//deleter filters for prohibited software
				Criteria criteria = new Criteria(Column.getColumn("FilterComponentParams", "FC_PARAM_VALUE"), resourceId, QueryConstants.EQUAL);
				InvAutoUninstallSWUtils.getInstance().deleterFilterToInvSWRel(customerID, softwareId, criteria, true);
				//generating xml for blacklist software
				InvProhibitedSWReqUtil.populateRejectedReqAsXML(resourceId, softwareId, customerID, true);
				invProhibitedSWReqUtil.checkAndCreateFilterXMLForRejectedReq(customerID, softwareId);
			}
			// The summary is recomputed for the resource whatever the decision was. It is written
			// back only when the returned DataObject holds rows.
			DataObject dobj = new InvProhibitedSWReqUtil().updateProhibitedSWSummary(resourceId);
			if (!dobj.isEmpty()) {
				DataAccess.update(dobj);
			}
		} catch (Exception e) {
			invLogger.log(Level.WARNING, "Exception while creating xml for user request");
		}
	}

	/**
	 * Copies RESOURCE_ID and SOFTWARE_ID from the first SDPProhSWMapping row with this mapping id
	 * into a map keyed by those column names. Returns null when no row exists or the lookup
	 * throws.
	 */
	private Map getReqIdDetails(Long reqId) {
		Long resID = null;
		Long swID = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("SDPProhSWMapping", "REQUEST_MAPPING_ID"), reqId, QueryConstants.EQUAL);

			DataObject dataObject = SyMUtil.getPersistence().get("SDPProhSWMapping", criteria);
			if (dataObject.isEmpty()) {
				return null;
			}

			resID = (Long) dataObject.getFirstValue("SDPProhSWMapping", "RESOURCE_ID");
			swID = (Long) dataObject.getFirstValue("SDPProhSWMapping", "SOFTWARE_ID");

			Map resMap = new HashMap();
			resMap.put("RESOURCE_ID", resID);
			resMap.put("SOFTWARE_ID", swID);

			return resMap;
		} catch (Exception e) {
			invLogger.log(Level.SEVERE, "Error when fetch the SwID and ResID for reqID - {0}. Error - {1}", new Object[] { reqId, e.getMessage() });
			return null;
		}
	}

	/**
	 * Selects the mapping ids polled by updateRequestStatus. A mapping qualifies when it has a
	 * real ticket (SDP_REQUEST_ID is not "--") and its APPROVAL_STATUS is 0, 1 or 6. On an error,
	 * the ids gathered so far are returned.
	 */
	public static Set<Long> getPendingMappingIds() {
		Set<Long> idList = new HashSet<Long>();
		try {
			SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(new Table("SDPProhSWMapping"));
			selectQuery.addJoin(new Join("SDPProhSWMapping", "InvSWProhibitedExcReq", new String[] { "RESOURCE_ID", "SOFTWARE_ID" }, new String[] { "RESOURCE_ID", "SOFTWARE_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("SDPProhSWMapping", "SDPDCRequestMapping", new String[] { "REQUEST_MAPPING_ID" }, new String[] { "REQUEST_MAPPING_ID" }, Join.INNER_JOIN));

			Criteria requestIdCrit = new Criteria(Column.getColumn("SDPDCRequestMapping", "SDP_REQUEST_ID"), "--", QueryConstants.NOT_EQUAL); // SDP Ticket ID != "--"
			Criteria criteria = new Criteria(Column.getColumn("SDPDCRequestMapping", "APPROVAL_STATUS"), 0, QueryConstants.EQUAL);
			criteria = criteria.or(new Criteria(Column.getColumn("SDPDCRequestMapping", "APPROVAL_STATUS"), 1, QueryConstants.EQUAL));
			criteria = criteria.or(new Criteria(Column.getColumn("SDPDCRequestMapping", "APPROVAL_STATUS"), 6, QueryConstants.EQUAL));
			// The three status tests are ORed first and then ANDed with the ticket test, which
			// gives (0 or 1 or 6) and a ticket present.
			selectQuery.setCriteria(criteria.and(requestIdCrit));

			selectQuery.addSelectColumn(Column.getColumn("SDPProhSWMapping", "REQUEST_MAPPING_ID"));

			DataObject resultDO = SyMUtil.getPersistence().get(selectQuery);
			if (!resultDO.isEmpty()) {
				Iterator itr = resultDO.getRows("SDPProhSWMapping");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					idList.add((Long) row.get("REQUEST_MAPPING_ID"));
				}
			}
		} catch (Exception e) {
			invLogger.log(Level.SEVERE, "Error while fetching the pending Request ID's - {0}", e.getMessage());
		}
		return idList;
	}

	/**
	 * Copies each InvSWProhibitedExcReq row of dobj into the caller's map, builds the SDP subject
	 * and description, sends the request and records the response. The map is changed in place;
	 * getSDPRequestProperties may also add DOMAIN_NETBIOS_NAME to it. With several rows, each row
	 * overwrites the previous values and only the last send's outcome is returned. With no rows,
	 * or on any exception, the result is false.
	 */
	public boolean sendRequestToSDP(HashMap map, DataObject dobj) {

		boolean reqStatus = false;
		try {

			Iterator invProhIter = dobj.getRows("InvSWProhibitedExcReq");
			while (invProhIter.hasNext()) {
				Row row = (Row) invProhIter.next();
				map.put("RESOURCE_ID", row.get("RESOURCE_ID"));
				map.put("SOFTWARE_VERSION", row.get("SOFTWARE_VERSION"));
				map.put("SOFTWARE_NAME", row.get("SOFTWARE_NAME"));
				map.put("SOFTWARE_ID", row.get("SOFTWARE_ID"));
				map.put("REQUESTED_USER_NAME", row.get("REQUESTED_USER_NAME"));
				map.put("REQUEST_MESSAGE", row.get("REQUEST_MESSAGE"));
				map.put("ADMIN_MESSAGE", "-");
				// REQUESTED_AT is the time of this send, so a resend restamps it.
				map.put("REQUESTED_AT", System.currentTimeMillis());
				map.put("CC_LIST", row.get("CC_LIST"));
				// here the initial status is set to 1 (new). on success and failure the status will be changed to 3 and 4 respectively
				map.put("STATUS", 1);

				Properties properties = getSDPRequestProperties(map);
				Map responseMap = IntegrationAPIFactoryProvider.getSDPRequestHandler().sendProhibitSoftwareRequest(map, properties);
				// True only when processPendingUpdator saw a real ticket id in the response.
				reqStatus = getInstance().processPendingUpdator(map, responseMap);
			}
			return reqStatus;
		} catch (Exception ex) {
			invLogger.log(Level.WARNING, "SdpProhibitSWPost :: sendRequestToSDP Error ---------  {0}", ex);
			return false;
		}
	}

	/**
	 * Builds the "subject" and "DESCRIPTION" properties for the SDP request. The description is
	 * rendered from one DataObject holding mail, server info, resource, integration params,
	 * installing user and software extension rows. That DataObject is written as XML, transformed
	 * with the i18n XSL into HTML, and read back as mail content. Both properties are set only at
	 * the end, so an exception before then returns an empty Properties.
	 */
	private static Properties getSDPRequestProperties(HashMap map) {
		Properties propRequest = new Properties();
		try {
			// RESOURCE_ID must be present in the map; a missing value fails on unboxing and ends
			// in the catch.
			long resourceId = (Long) map.get("RESOURCE_ID");
			String computerName = SYMClientUtil.getNameOfResource(resourceId);
			String domainName = (String) map.get("DOMAIN_NETBIOS_NAME");
			// When the map has no domain, it is read from the Resource row and stored in the map,
			// so appendMsg can find it there.
			if (domainName == null) {
				Criteria domCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
				DataObject domDO = SyMUtil.getPersistence().get("Resource", domCrit);
				if (!domDO.isEmpty()) {
					domainName = (String) domDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME");
					map.put("DOMAIN_NETBIOS_NAME", domainName);
				}
			}
			Long swID = (Long) map.get("SOFTWARE_ID");
			String softwarename = (String) map.get("SOFTWARE_NAME");

			String subject = " Endpoint Central Prohibited Software Approval Request for \"" + softwarename + " \"-\"" + computerName + " \" ";

			DataObject mailDO = DataAccess.constructDataObject();
			Row mailRow = null;
			String resName = ResourceDataProvider.getResourceName(resourceId);

			mailRow = new Row("InvProhibitedSWAlertMail");
			Criteria swCrit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), swID, QueryConstants.EQUAL, false);
			DataObject swDO = (DataObject) com.adventnet.sym.server.util.SyMUtil.getPersistence().get("InvSW", swCrit);
			// getRow returns null when no InvSW row matches, and reading DETECTED_TIME from it
			// then throws into the catch.
			Row swRow = swDO.getRow("InvSW");
			Long detTime = (Long) swRow.get("DETECTED_TIME");
			String detectedTime = com.adventnet.sym.server.util.SyMUtil.getDate(detTime);
			mailRow.set("COMPUTER_NAME", resName);
			mailRow.set("DOMAIN_NAME", domainName);
			mailRow.set("REMARKS", map.get("REQUEST_MESSAGE"));
			mailRow.set("SOFTWARE_NAME", map.get("SOFTWARE_NAME"));
			mailRow.set("SOFTWARE_VERSION", map.get("SOFTWARE_VERSION"));
			mailRow.set("DETECTED_TIME", detectedTime);
			mailDO.addRow(mailRow);
			// ServerInfoRow
			DataObject serverInfoDobj = InvAlertsMailGenerator.getServerInfoDobj();
			mailDO.merge(serverInfoDobj);
			// ResourceRow
			if (resourceId > 0) {
				Criteria resCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL, false);
				DataObject resDO = (DataObject) com.adventnet.sym.server.util.SyMUtil.getPersistence().get("Resource", resCrit);
				Row resRow = resDO.getRow("Resource");
				mailDO.addRow(resRow);
			}

			// SDP integration params row
			Criteria sdpCrit = new Criteria(Column.getColumn("IntegrationParams", "PARAM_NAME"), "SDP_PROHIBIT_INTEGRATION", QueryConstants.EQUAL, false);
			DataObject sdpDO = (DataObject) com.adventnet.sym.server.util.SyMUtil.getPersistence().get("IntegrationParams", sdpCrit);
			Row sdpRow = sdpDO.getRow("IntegrationParams");
			mailDO.addRow(sdpRow);

			// getInstalledUser always returns a row, falling back to a SYSTEM user, so this add
			// has a row to add.
			Row installuserRow = getInstalledUser(swID, resourceId);
			mailDO.addRow(installuserRow);

			Criteria archCrit = new Criteria(Column.getColumn("InvSWExtn", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
			DataObject archDO = (DataObject) com.adventnet.sym.server.util.SyMUtil.getPersistence().get("InvSWExtn", archCrit);
			Row archRow = archDO.getRow("InvSWExtn");
			mailDO.addRow(archRow);

			// The XML and HTML paths are fixed under the installation directory, so each call
			// overwrites the same two files.
			String xmlFileName = com.adventnet.sym.server.util.SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "inventory" + File.separator + "prohibitedSWMail" + File.separator + "prohibitedSWReq.xml";
			String xslFileName = com.adventnet.sym.server.util.SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "InventoryManagement" + File.separator + "xsl" + File.separator + "prohibitedSWReq.xsl";
			String i118nXSLFile = com.adventnet.sym.server.util.SyMUtil.createI18NxslFile(xslFileName, "prohibitedSWReq-temp.xsl");
			String htmlFileName = com.adventnet.sym.server.util.SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "inventory" + File.separator + "prohibitedSWMail" + File.separator + "prohibitedSWReqHTML.html";
			OutputStream xmlStream = null;
			String xmlRootTag = DCMetaDataUtil.getInstance().getRootTagName(xmlFileName);

			xmlStream = ApiFactory.getFileAccessAPI().writeFile(xmlFileName);
			Do2XmlConverter.transform(mailDO, xmlStream, xmlRootTag, true);

			// The HTML is generated from the XML just written, and its content is then read back
			// as the description.
			InvAlertsMailGenerator.generateHTMLFile(i118nXSLFile, xmlFileName, htmlFileName);
			MailContentGeneratorUtil mailManager = new MailContentGeneratorUtil(invLogger);
			String description = mailManager.getMailContentFromHTML(htmlFileName);

			// replaceAll takes a regular expression, but these six hex characters match only
			// themselves, so each "FFFFFF" in the HTML becomes "FFFFF4".
			String color = "FFFFFF";
			String replaceColor = "FFFFF4";
			description = description.replaceAll(color, replaceColor);

			if (subject != null) {
				propRequest.setProperty("subject", subject);
			}
			if (description != null) {
				// The sender line from appendMsg is added only to a non-null description.
				description = appendMsg(map, description, computerName, resourceId);
				propRequest.setProperty("DESCRIPTION", description);
			}
		} catch (Exception ex) {
			invLogger.log(Level.WARNING, "getSDPRequestProperties Exception in getting sdp properties to send request : ", ex);
		}
		return propRequest;
	}

	/**
	 * Appends a signature after three blank lines: "Request sent by <user> from <link>/<domain>",
	 * followed by a newline. The link opens the computer's inventory summary page on this server.
	 * Every inserted value passes through encodeHtml, so a missing user or domain appears as
	 * "null". Example: user "user1", computer "PC1", resource 42 and domain "CORP" give "Request
	 * sent by user1 from <a href='<server>/webclient#/uems/inventory/computers/42/summary'
	 * ...>PC1</a>/CORP".
	 */
	public static String appendMsg(HashMap map, String description, String computerName, Long resourceID) {
		StringBuffer stf = new StringBuffer("Request sent by ");
		String userName = (String) map.get("REQUESTED_USER_NAME");
		stf.append(encodeHtml(userName));

		StringBuffer baseURL = new StringBuffer(ApiFactoryProvider.getUtilAccessAPI().getServerURL() + "/");
		baseURL.append("webclient#/uems/inventory/computers/");
		baseURL.append(resourceID);
		baseURL.append("/summary");

		String compInfo = "<a href='" + encodeHtml(baseURL.toString()) + "' target='_blank' style='text-decoration:none;color:blue;'>" + encodeHtml(computerName) + "</a>";

		stf.append(" from ");
		stf.append(compInfo);
		stf.append("/");

		String domainName = (String) map.get("DOMAIN_NETBIOS_NAME");
		stf.append(encodeHtml(domainName));
		String desc = stf.toString();

		return description + "\n\n\n\n" + desc + "\n";
	}

	/**
	 * Escapes the five HTML-special characters. A null value becomes the text "null". For example,
	 * "R&D <x>" gives "R&amp;D &lt;x&gt;".
	 */
	private static String encodeHtml(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns an InvSystemUsers row for a user linked, through InvSWInstalledToUserRel, to the
	 * InvSWInstalled entry with this SOFTWARE_ID and COMPUTER_ID. When nothing matches or the
	 * query fails, a new row with NAME "SYSTEM" and COMPONENT_ID 1 is returned instead. The caller
	 * therefore always gets a row to add to the mail data.
	 */
	public static Row getInstalledUser(long softwareId, long resourceId) {
		Row row = new Row("InvSystemUsers");
		row.set("NAME", "SYSTEM");
		row.set("COMPONENT_ID", 1);
		try {
			String tableName = "InvSWInstalledToUserRel";
			SelectQuery query = new SelectQueryImpl(new Table(tableName));
			query.addJoin(new Join(tableName, "InvSWInstalled", new String[] { "SW_INSTALLED_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join(tableName, "InvSystemUsers", new String[] { "USER_COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN));

			ArrayList columnList = new ArrayList();
			columnList.add(new Column("InvSWInstalled", "COMPUTER_ID"));
			columnList.add(new Column("InvSWInstalled", "SOFTWARE_ID"));
			columnList.add(new Column("InvSWInstalled", "COMPONENT_ID"));
			columnList.add(new Column("InvSWInstalledToUserRel", "SW_INSTALLED_ID"));
			columnList.add(new Column("InvSWInstalledToUserRel", "USER_COMPONENT_ID"));
			columnList.add(new Column("InvSystemUsers", "NAME"));
			columnList.add(new Column("InvSystemUsers", "COMPONENT_ID"));
			query.addSelectColumns(columnList);

			Criteria softwareCrit = new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"), softwareId, QueryConstants.EQUAL);
			Criteria resourceCrit = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), resourceId, QueryConstants.EQUAL);
			softwareCrit = softwareCrit.and(resourceCrit);
			query.setCriteria(softwareCrit);

			DataObject resultDO = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
			if (!resultDO.isEmpty()) {
				Iterator itr = resultDO.getRows("InvSystemUsers");
				while (itr.hasNext()) {
					// Each iteration replaces the row, so with several users the last one in
					// iteration order is returned.
					row = (Row) itr.next();
				}
			}

		} catch (Exception e) {
			invLogger.log(Level.WARNING, "Exception while getting the installed user account", e);
		}
		return row;
	}

	/**
	 * Returns true only when the response has a REQUEST_MAPPING_ID and an SDP_REQUEST_ID other
	 * than "--". In that case the request's PSW_APPROVAL_STATUS becomes 3 and the mapping is
	 * stored. With a "--" ticket the status becomes 4, the mapping is still stored and false is
	 * returned. A missing SDP_REQUEST_ID becomes the text "null", which differs from "--" and
	 * takes the success branch. A null response, or one without a mapping id, changes nothing.
	 */
	public boolean processPendingUpdator(Map agentParams, Map sdpResponse) {

		if (sdpResponse != null) {
			if (sdpResponse.get("REQUEST_MAPPING_ID") != null) {
				String sdpTicketId = String.valueOf(sdpResponse.get("SDP_REQUEST_ID"));
				invLogger.log(Level.INFO, "SDP Ticket ID for the request - {0}", sdpTicketId);
				if (!sdpTicketId.equals("--")) {
					updateRequestApprovalStatus(agentParams, 3);
					updateInvMappingTable(agentParams, sdpResponse);
					return true;
				} else {
					//SDP request creation is success but there is no ticket Id. will re-try to send it back to SDP later.
					updateRequestApprovalStatus(agentParams, 4);
					updateInvMappingTable(agentParams, sdpResponse);
				}
			}
		}
		return false;
	}

	/**
	 * Inserts an SDPProhSWMapping row linking the request's RESOURCE_ID and SOFTWARE_ID to the
	 * response's mapping id, unless a row with that mapping id already exists. Calling it twice
	 * for the same id therefore adds only one row. REQUEST_MAPPING_ID in the response must be a
	 * Long.
	 */
	private static void updateInvMappingTable(Map agentParams, Map sdpResponseMap) {
		try {
			Long reqMappingId = (Long) sdpResponseMap.get("REQUEST_MAPPING_ID");

			Criteria crit = new Criteria(Column.getColumn("SDPProhSWMapping", "REQUEST_MAPPING_ID"), reqMappingId, QueryConstants.EQUAL);
			DataObject dataObject = SyMUtil.getPersistence().get("SDPProhSWMapping", crit);
			if (dataObject.isEmpty()) {
				Row prohRow = new Row("SDPProhSWMapping");
				prohRow.set("RESOURCE_ID", agentParams.get("RESOURCE_ID"));
				prohRow.set("SOFTWARE_ID", agentParams.get("SOFTWARE_ID"));
				prohRow.set("REQUEST_MAPPING_ID", reqMappingId);
				dataObject.addRow(prohRow);
				SyMUtil.getPersistence().add(dataObject);
			}

		} catch (Exception e) {
			invLogger.log(Level.SEVERE, "Exception while updating the RequestMapping in Inv MappingTable - {0}", e.getMessage());
		}
	}

	/**
	 * Sets PSW_APPROVAL_STATUS on the first InvSWProhibitedExcReq row that matches the map's
	 * RESOURCE_ID and SOFTWARE_ID, and does nothing when no row matches. The callers in this class
	 * pass 3 or 4 after a send and 0 when moving requests back.
	 */
	private static void updateRequestApprovalStatus(Map map, int status) {
		try {
			Criteria critforResID = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "RESOURCE_ID"), map.get("RESOURCE_ID"), QueryConstants.EQUAL);
			Criteria critforSWID = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "SOFTWARE_ID"), map.get("SOFTWARE_ID"), QueryConstants.EQUAL);
			critforResID = critforResID.and(critforSWID);

			DataObject dobj = (DataObject) SyMUtil.getPersistence().get("InvSWProhibitedExcReq", critforResID);
			if (!dobj.isEmpty()) {
				Row prohReq = dobj.getRow("InvSWProhibitedExcReq");
				prohReq.set("PSW_APPROVAL_STATUS", status);

				dobj.updateRow(prohReq);
				SyMUtil.getPersistence().update(dobj);
			}
		} catch (Exception e) {
			invLogger.log(Level.WARNING, "addUserRequest Error while update user request status - {0}", e);
		}
	}

	/**
	 * Adds an approval exclusion for one computer and software. It finds the computer's domain,
	 * clears the software's existing approval filters, makes sure an InvSWProhibited row points at
	 * the software's filter folder, adds a filter keyed by domain id that holds the resource id,
	 * writes the exclusion XML and refreshes the "globallyExcludedList" cache. A null, empty or
	 * "0" software id returns at once. It always returns null, and exceptions are logged.
	 */
	public String saveExcludedValues(String resourceId, String swID) {
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		try {
			String filterType = "approval";
			Long resID = 0L;
			if (((swID == null) || ("".equals(swID)) || (swID.equalsIgnoreCase("0")))) {
				if ("globalExc".equalsIgnoreCase(filterType)) {
					swID = "0";
				} else {
					return null;
				}
			}

			Long softwareID = new Long(swID);

			String domainName = null;
			Criteria resCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
			DataObject resDO = SyMUtil.getPersistence().get("Resource", resCrit);
			if (!resDO.isEmpty()) {
				Row swRow = resDO.getRow("Resource");
				domainName = (String) swRow.get("DOMAIN_NETBIOS_NAME");
			}
			// Built as domain + "_" + resource id, for example "CORP_42". A resource without a
			// Resource row gives "null_42".
			String selectedItems = domainName + "_" + resourceId;
			
			new InvProhibitedSWReqUtil();
			// Runs before the new filter is added below, so the software's approval filters hold
			// only what this call adds.
			InvProhibitedSWReqUtil.deleteFilters(filterType, softwareID, customerID);

			if ((selectedItems == null) || ("".equals(selectedItems))) {
				DataAccess.delete("InvSWProhibited", new Criteria(Column.getColumn("InvSWProhibited", "SOFTWARE_ID"), swID, QueryConstants.EQUAL));
				InvProhibitedSWReqUtil.updateGlobalExclusionFilters(customerID, filterType, softwareID, null);
				InvAutoUninstallSWUtils.getInstance().generateExclusionFilterXML(softwareID, true, customerID);

				new InvUtil();
				Properties props = new Properties();
				props.put("operationType", 6101);
				props.put("customerID", customerID);
				InvUtil.executeAsAsynTask(props);
				return null;
			}

			// The first approval for a nonzero software id creates the InvSWProhibited row with
			// the relative path client-data/<customer>/inventory/prohibited-sw/psw-filters/<swID>.
			// Its EXCLUSION_TARGET_VERSION is one past the current epoch second; for example, at
			// 5000 ms it is 5 + 1 = 6. An existing row is left unchanged.
			if (softwareID.longValue() != 0L) {
				String filePath = "client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "prohibited-sw" + File.separator + "psw-filters" + File.separator + swID.toString();
				String fileName = "filter.xml";
				DataObject prohVerDO = SyMUtil.getPersistence().get("InvSWProhibited", new Criteria(Column.getColumn("InvSWProhibited", "SOFTWARE_ID"), swID, QueryConstants.EQUAL));
				if (prohVerDO.isEmpty()) {
					Row prohVerRow = new Row("InvSWProhibited");
					prohVerRow.set("SOFTWARE_ID", swID);
					prohVerRow.set("EXCLUSION_TARGET_VERSION", Long.valueOf(System.currentTimeMillis() / 1000L + 1L));
					prohVerRow.set("XML_PATH", filePath);
					prohVerRow.set("XML_FILE_NAME", fileName);
					prohVerDO.addRow(prohVerRow);
					SyMUtil.getPersistence().update(prohVerDO);
				}
			}

			Hashtable filterDetailHash = new Hashtable();
			// The list is split on "," and each item at its last "_". Index 0 is the domain and
			// index 1 is the resource id.
			String[] selectedItemsArr = selectedItems.split(",");
			int noOfSystems = selectedItemsArr.length;

			for (int i = 0; i < noOfSystems; i++) {
				// Splitting at the last "_" keeps a domain that itself contains "_" intact. For
				// example, "MY_DOM_42" gives "MY_DOM" and "42".
				int sep = selectedItemsArr[i].lastIndexOf('_');
				String[] domainAndGroup = new String[] { selectedItemsArr[i].substring(0, sep), selectedItemsArr[i].substring(sep + 1) };

				if ((domainAndGroup[0] != null) && (domainAndGroup[1] != null)) {
					Long domainID = Long.valueOf(0L);
					if ("approval".equalsIgnoreCase(filterType)) {
						domainName = domainAndGroup[0];
						resID = Long.parseLong(domainAndGroup[1]);
						// For approvals, the domain name and resource id are kept for the XML step
						// below, and the filter key is the domain's id looked up by name.
						domainID = InvDBUtil.getDomainID(domainAndGroup[0]);
					} else {
						domainID = new Long(domainAndGroup[0]);
					}
					Long groupID = new Long(domainAndGroup[1]);

					String groupIDs = groupID + "";
					// Entries that share a domain id are joined as "id1,id2" under one key. Here a
					// single entry is added.
					if (filterDetailHash.containsKey(domainID)) {
						groupIDs = (String) filterDetailHash.get(domainID);
						groupIDs = groupIDs + "," + groupID;
					}
					filterDetailHash.put(domainID, groupIDs);
				}
			}

			InvAutoUninstallSWUtils.getInstance().addFilterForSW(softwareID, filterDetailHash, filterType, customerID);
			if (!("approval".equalsIgnoreCase(filterType) || "globalExc".equalsIgnoreCase(filterType))) {
				List swList = new ArrayList();
				swList.add(softwareID);
				InvProhibitedSWReqUtil.addInvSWProhibitedEntry(swList, customerID);
				InvAutoUninstallSWUtils.getInstance().generateExclusionFilterXML(softwareID, true, customerID);
				new InvUtil();
				Properties props = new Properties();
				props.put("operationType", 6101);
				props.put("customerID", customerID);
				InvUtil.executeAsAsynTask(props);

			} else {
				// The domain name and resource id used here come from the last parsed entry, which
				// is the only one.
				InvProhibitedSWReqUtil.populateExclusionsAsXML(softwareID, domainName, resID, filterType, customerID, true);
			}

			// The cached list is reloaded from the database only when it is absent, and is then
			// stored back with the same second argument.
			ArrayList globallyExcludedList = (ArrayList) ApiFactoryProvider.getCacheAccessAPI().getCache("globallyExcludedList", 2);
			if (globallyExcludedList == null) {
				globallyExcludedList = InvDBUtil.getGloballyExcludedComputers();
			}
			ApiFactoryProvider.getCacheAccessAPI().putCache("globallyExcludedList", globallyExcludedList, 2);
		} catch (Exception ex) {
			invLogger.log(Level.WARNING, "Exception while saving filter details - {0}", ex);
		}
		return null;
	}

	/**
	 * Detaches requests from SDP. Each mapping whose request mapping has no ticket, or has an
	 * APPROVAL_STATUS of 0, 1 or 6, is removed by removeSWRequestMapping and by deleting its
	 * SDPProhSWMapping row. The matching request's PSW_APPROVAL_STATUS is then reset to 0. Errors
	 * stop the loop and are logged.
	 */
	public void moveSdpReqsToDcReqs() {
		try {
			SelectQuery query = new SelectQueryImpl(new Table("InvSWProhibitedExcReq"));
			query.addJoin(new Join("InvSWProhibitedExcReq", "SDPProhSWMapping", new String[] { "RESOURCE_ID", "SOFTWARE_ID" }, new String[] { "RESOURCE_ID", "SOFTWARE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("SDPProhSWMapping", "SDPDCRequestMapping", new String[] { "REQUEST_MAPPING_ID" }, new String[] { "REQUEST_MAPPING_ID" }, Join.INNER_JOIN));

			ArrayList columnList = new ArrayList();
			columnList.add(new Column("SDPProhSWMapping", "RESOURCE_ID"));
			columnList.add(new Column("SDPProhSWMapping", "SOFTWARE_ID"));
			columnList.add(new Column("SDPProhSWMapping", "REQUEST_MAPPING_ID"));
			columnList.add(new Column("InvSWProhibitedExcReq", "SOFTWARE_ID"));
			columnList.add(new Column("InvSWProhibitedExcReq", "RESOURCE_ID"));
			columnList.add(new Column("InvSWProhibitedExcReq", "PSW_APPROVAL_STATUS"));
			query.addSelectColumns(columnList);

			Criteria requestIdCrit = new Criteria(Column.getColumn("SDPDCRequestMapping", "SDP_REQUEST_ID"), "--", QueryConstants.EQUAL); //SDP request Id = "--"
			Criteria criteria = new Criteria(Column.getColumn("SDPDCRequestMapping", "APPROVAL_STATUS"), 0, QueryConstants.EQUAL);
			criteria = criteria.or(new Criteria(Column.getColumn("SDPDCRequestMapping", "APPROVAL_STATUS"), 1, QueryConstants.EQUAL));
			criteria = criteria.or(new Criteria(Column.getColumn("SDPDCRequestMapping", "APPROVAL_STATUS"), 6, QueryConstants.EQUAL));
			// Unlike getPendingMappingIds, the ticket test is ORed in here, so a row qualifies by
			// status alone or by having no ticket.
			criteria = criteria.or(requestIdCrit);
			query.setCriteria(criteria);

			DataObject resultDO = SyMUtil.getPersistence().get(query);

			if (!resultDO.isEmpty()) {
				Iterator InvmappingTableRow = resultDO.getRows("SDPProhSWMapping");
				while (InvmappingTableRow.hasNext()) {
					Row row = (Row) InvmappingTableRow.next();
					Long mappingId = row.getLong("REQUEST_MAPPING_ID");
					Long swId = row.getLong("SOFTWARE_ID");
					Long resId = row.getLong("RESOURCE_ID");

					String sdpId = IntegrationAPIFactoryProvider.getSDPSoftwareReqDBUtil().removeSWRequestMapping(mappingId);
					// Only a removed mapping that never got a ticket lowers the pending counter,
					// the same counter that resendPendingRequestToSDP lowers on a successful
					// resend.
					if (sdpId != null && sdpId.equals("--")) {
						IntegrationAPIFactoryProvider.getSDPSoftwareReqDBUtil().decrementPendingData(1);
					}

					// Deletes this SDPProhSWMapping row, so the request no longer appears in the
					// pending or failed id queries.
					DataAccess.delete(row);
					Map map = new HashMap();
					map.put("RESOURCE_ID", resId);
					map.put("SOFTWARE_ID", swId);
					updateRequestApprovalStatus(map, 0);
				}
			}

		} catch (Exception e) {
			invLogger.log(Level.SEVERE, "Exception when deleting all the pending request - {0}", e.getMessage());
		}
	}
}
