/*
 * Keeps Red Hat patch certificate state for one customer: it lists managed Red Hat machines,
 * stores one certificate row per edition, and rebuilds a per-customer JSON file and customer
 * metadata from those rows. User actions (choose an alternate machine, unmanage an edition) follow
 * one order: check that the machine belongs to the customer, load the edition's row, check its
 * status against an allow or deny list, write the row through addOrUpdateRedhatCertDetails, then
 * regenerate the JSON. The periodic checks clear their cache keys, re-check every row, and
 * regenerate the JSON only when some status changed; otherwise they hide the related alerts. The
 * polling methods keep start times in the server cache so they can apply timeouts across calls.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.LiveStatusConstants;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.redhat_settings.constants.RhCertStatusCode;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model.RedhatAgent;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model.RedhatCertDetails;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.constants.RedhatPatchQuery;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.util.RedHatPatchUtil;
import com.zoho.security.validator.zip.ZSecZipSanitizer;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.simple.JSONValue;

public class RedhatPatchService
{
	/**
	 * Shared logger for every method here; each log call also passes SOURCE_CLASS and the calling
	 * method's name.
	 */
	private static final Logger REDHAT_LOGGER = Logger.getLogger("RedhatPatchManagementLogger");
	private static final String SOURCE_CLASS = RedhatPatchService.class.getName();

	/**
	 * Customer scope for every query, cache key, file path and alert in this service. One instance
	 * works on exactly one customer.
	 */
	private final Long customerId;
	/**
	 * Holder of the prebuilt query functions. Each one takes the customer id and any filter value
	 * and returns a fresh SelectQuery.
	 */
	private final RedhatPatchQuery queries;

	public RedhatPatchService(final Long customerId)
	{
		this.customerId = customerId;
		this.queries = RedhatPatchQuery.getInstance();
	}

	/**
	 * Checks whether redhat new flow transition page is required for the user.
	 *
	 * @param userId
	 *
	 * @return true if new flow transition is required else false
	 */
	public boolean isTransitionPageRequired(final Long userId)
	{
		// Works as a one-shot flag. The matching UserParams row is deleted as soon as it is found,
		// so the first call for a user returns true and every later call returns false until the
		// row is written again.
		final String sourceMethod = "isTransitionPageRequired";
		boolean required = false;

		try
		{
			final Criteria paramCriteria = new Criteria(new Column("UserParams", "PARAM_NAME"), "SHOW_RH_TRANSITION", QueryConstants.EQUAL);
			final Criteria criteria = paramCriteria.and(new Criteria(new Column("UserParams", "USER_ACCOUNT_ID"), userId, QueryConstants.EQUAL));

			final DataObject dataObject = DataAccess.get("UserParams", criteria);

			if(!dataObject.isEmpty()) {
				// Deletes by the same criteria used for the lookup, so only this user's
				// SHOW_RH_TRANSITION row is removed.
				SyMUtil.getPersistence().delete(criteria);
				required = true;
			}

			SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Is new flow transition page required for the user :: {0}, {1}", new Object[]{userId, required});

			return required;
		}
		catch (final Exception e)
		{
			// Both lookup and delete failures surface as an unchecked exception, so callers get no
			// false result on error.
			throw new RuntimeException("Exception occurred in method isTransitionPageRequired :: ", e);
		}
	}

	/**
	 * Returns managed redhat resources count segregated by selected edition.
	 *
	 * @return Map<String edition, Long count>
	 */
	public HashMap<String, Long> getResourceCountOfEditions()
	{
		// Builds an edition-to-count map from an aggregate query. If two rows share an edition,
		// the later row's count replaces the earlier one.
		final String sourceMethod = "getResourceCountOfEditions";
		SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to fetch redhat resources count by edition. CustomerId :: {0}", new Object[]{customerId});

		final HashMap<String, Long> editionResCountMap = new HashMap<>();

		Connection connection = null;
		DataSet dataSet = null;

		try
		{
			final SelectQuery query = this.queries.getResourceCountByEditionQuery.apply(customerId);

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			// An absent or already closed result set yields an empty map rather than an error.
			if (dataSet == null || dataSet.isClosed())
			{
				return editionResCountMap;
			}

			while(dataSet.next())
			{
				final String edition = (String)dataSet.getValue("EDITION");
				// The cast needs the query's RESOURCE_COUNT column to come back as a Long.
				final Long resourceCount = (Long)dataSet.getValue("RESOURCE_COUNT");

				SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Managed resource details, Edition :: {0}, Resource count :: {1}", new Object[]{edition, resourceCount});
				editionResCountMap.put(edition, resourceCount);
			}
		}
		catch (final Exception e)
		{
			throw new RuntimeException("Exception occurred in getResourceCountOfEditions ", e);
		}
		finally
		{
			// Cleanup failures are only logged, so a close error never hides the method's result
			// or its original exception.
			try
			{
				if (connection != null && !connection.isClosed())
				{
					connection.close();
				}
				if (dataSet != null && !dataSet.isClosed())
				{
					dataSet.close();
				}
			}
			catch (final Exception e)
			{
				SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Resource Leakage :: Exception occurred when closing connection: ", e);
			}
		}

		return editionResCountMap;
	}

	/**
	 * Returns true only when the query finds the resource under this customer.
	 * validateResourceBelongsToUser uses it as the ownership check before any state change.
	 */
	public boolean isRedhatResource(final Long resourceId)
	{
		final String sourceMethod = "isRedhatResource";

		try
		{
			final SelectQuery query = this.queries.getRedhatResourceByIdQuery.apply(customerId, resourceId);

			final DataObject computersDO = SyMUtil.getPersistence().get(query);
			final boolean isRedhatResource = !computersDO.isEmpty();

			SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "customerId :: {0}, isRedhatResource :: {1}", new Object[]{customerId, isRedhatResource});

			return isRedhatResource;
		}
		catch (final DataAccessException e)
		{
			throw new RuntimeException("Exception occurred in isRedhatResourceSelected ", e);
		}
	}

	/**
	 * Returns one RedhatAgent per managed machine of the edition, with a live flag taken from the
	 * STATUS column. A null or empty edition is rejected with HTTP 400 before any database work.
	 */
	public List<RedhatAgent> getRedhatResourcesByEdition(final String edition, final Integer offset, final Integer limit) throws DCAPIException {
		final String sourceMethod = "getRedhatResourcesByEdition";
		SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to fetch redhat resources by edition. CustomerId :: {0}, selected edition :: {1}", new Object[]{customerId, edition});

		if (edition == null || edition.isEmpty()) {
			throw new DCAPIException(Response.Status.BAD_REQUEST, 400L, "Missing edition param");
		}

		Connection connection = null;
		DataSet dataSet = null;

		try {
			final SelectQuery query = this.queries.getManagedRedhatResourcesByEditionQuery.apply(edition, customerId);

			// Paging applies only when both offset and limit are given. If either is null, every
			// matching row is returned.
			if (offset != null && limit != null) {
				query.setRange(new Range(offset, limit));
			}

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

			final List<RedhatAgent> resourceByEdition = new ArrayList<>();
			// An absent or closed result set is treated as "no machines" and returns an empty
			// list.
			if (dataSet == null || dataSet.isClosed()) {
				SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "No edition managed by the user.");
				return resourceByEdition;
			}

			while (dataSet.next()) {
				final Long resourceId = (Long) dataSet.getValue("RESOURCE_ID");
				final String resourceName = (String) dataSet.getValue("NAME");
				final Integer liveStatus = (Integer) dataSet.getValue("STATUS");
				// A machine counts as live only when its STATUS equals
				// LiveStatusConstants.resourceLive. Every other value gives false.
				final boolean isLive = LiveStatusConstants.resourceLive == liveStatus;
				resourceByEdition.add(RedhatAgent.of(edition, resourceId, resourceName, isLive));
			}

			SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Managed redhat machines in network :: {0}", new Object[]{resourceByEdition.size()});
			return resourceByEdition;
		} catch (final Exception e) {
			throw new RuntimeException("Exception occurred in getRedhatResourcesByEdition ", e);
		} finally {
			try {
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}
				if (dataSet != null && !dataSet.isClosed()) {
					dataSet.close();
				}
			} catch (final Exception e) {
				SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Resource Leakage :: Exception occurred when closing connection: ", e);
			}
		}
	}

	/**
	 * Extracts the customer's uploaded certificate zip for the edition into the shared SSL
	 * certificate directory. The directory is created first if it does not exist.
	 */
	public void unzipRhCertificates(final String edition)
	{
		final String sourceMethod = "unzipRhCertificates";

		SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to unzip the certificate zip, customerId :: {0}, edition :: {1}", new Object[]{customerId, edition});

		final String zipFilePath = RedHatPatchUtil.getInstance().getRedhatCertZipFilePath(this.customerId, edition);
		final String destDir = RedHatPatchUtil.getInstance().getSSLCertDir();

		if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(destDir))
		{
			ApiFactoryProvider.getFileAccessAPI().createDirectory(destDir);
		}

		// The custom rule copies the default rule's name and action but sets its own size and
		// count limits, and allows only entries with the pem or crt extension.
		final ZipSanitizerRule defaultRule = new ZipSanitizerRule();
		final ZipSanitizerRule zipSanitizerRule = new ZipSanitizerRule(defaultRule.getName(),
								defaultRule.getAction(),
								4096L,
								1,
								4,
								Arrays.asList("pem", "crt"),
								null,
								null,
								null);

		ZSecZipSanitizer.extractToFolder(zipSanitizerRule, new File(zipFilePath), new File(destDir), true);

		SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "The zip of certs extracted successfully, Destination directory :: {0}", new Object[]{destDir});
	}

	/**
	 * Moves an edition's certificate request to another machine. The order is fixed: check
	 * ownership, load the edition's row (a missing row gives HTTP 400), check its status is in the
	 * allow list, reject a machine that is already the nominated one, reset and save the row,
	 * regenerate the JSON, and only then send agent request 23.
	 */
	public void processAlternateMachine(final RedhatAgent requestDetails) throws Exception
	{
		final String sourceMethod = "processAlternateMachine";

		validateResourceBelongsToUser(requestDetails);

		final RedhatCertDetails certDetails = getUploadedCertificateDetails(requestDetails.getEdition())
				.orElseThrow(() -> new DCAPIException(Response.Status.BAD_REQUEST, 400L, "Action not allowed"));

		final Integer certStatusCode = certDetails.getStatusCode();
		SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Previously uploaded certificate status code :: {0}", new Object[]{certStatusCode});

		// Lists the only previous statuses from which an alternate machine may be chosen. Any
		// other status, such as a request already in progress, gives HTTP 400.
		final List<Integer> allowedStatusList = Arrays.asList(RhCertStatusCode.CERT_ZIP_CHECKSUM_MISMATCH_STATUS_CODE.getStatusCode(),
																												RhCertStatusCode.CERT_INVALID_DOMAIN_UNREACHABLE_STATUS_CODE.getStatusCode(),
																												RhCertStatusCode.CERT_VALID_DOMAIN_REACHABLE_STATUS_CODE.getStatusCode(),
																												RhCertStatusCode.CERT_DELETED_EDITION_UN_MANAGED_STATUS_CODE.getStatusCode(),
																												RhCertStatusCode.CERT_ABOUT_TO_EXPIRY_STATUS_CODE.getStatusCode(),
																												RhCertStatusCode.CERT_EXPIRED_STATUS_CODE.getStatusCode(),
																												RhCertStatusCode.AGENT_UNINSTALLED_STATUS_CODE.getStatusCode());

		if (!allowedStatusList.contains(certStatusCode))
		{
			throw new DCAPIException(Response.Status.BAD_REQUEST, 400L, "Action not allowed");
		}

		final Long currResourceId = certDetails.getResourceId();

		// Compares the stored nominated resource with the requested one. Choosing the same machine
		// again is refused with HTTP 400.
		if(requestDetails.getResourceId() != null && currResourceId.equals(requestDetails.getResourceId())){
			SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Action restricted, both the chosen alternate machine and current nominated machine are same!");
			throw new DCAPIException(Response.Status.BAD_REQUEST, 400L, "Action restricted, both the chosen alternate machine and current nominated machine are same!");
		}

		// Puts placeholder values in place of the old certificate data ("--" for URL and
		// certificate, epoch zero for expiry). It then marks the row as requesting and turns
		// auto-upload off, which the JSON reports as isAlternateSystemSelected.
		certDetails.setResourceId(requestDetails.getResourceId());
		certDetails.setVendorUrl("--");
		certDetails.setClientCert("--");
		certDetails.setExpiryDate(new Date(0));
		certDetails.setStatusCode(RhCertStatusCode.REQUESTING_CERT_STATUS_CODE.getStatusCode());
		certDetails.setRemarks(RhCertStatusCode.REQUESTING_CERT_STATUS_CODE.getRemark());
		certDetails.setAutoUpload(false);

		// Every column is overwritten, so certDetails must be the full row loaded above and not a
		// partial object.
		this.addOrUpdateRedhatCertDetails(certDetails);

		final Map<String, Map<String, Object>> extraProps = new HashMap<>();
		final Map<String, Object> additionalProps = new HashMap<>();
		additionalProps.put("isAlternateSystemSelected", true);
		additionalProps.put("editionUnManaged", false);
		extraProps.put(certDetails.getEdition(), additionalProps);

		// The extra props overwrite the computed flags for this edition only, so the JSON shows
		// the alternate selection even though the row has just been reset.
		this.generateRedhatCertDetailsJson(extraProps);

		try {
			final Properties commandProps = new Properties();
			// The row and the JSON are already updated when this request is sent, so a send
			// failure here does not undo them. Error codes 70001 and 70002 become exceptions
			// carrying the messages for codes 7 and 8.
			AgentRequestHandler.getInstance().sendRequest(requestDetails.getResourceId(), 23, commandProps);
		} catch (SyMException ex) {
			if(ex.getErrorCode() == 70001){
				throw new Exception(this.getRhSubscriptionValidationStatusMessage(7));
			} else if(ex.getErrorCode() == 70002){
				throw new Exception(this.getRhSubscriptionValidationStatusMessage(8));
			}
		}

	}

	/**
	 * Stops managing an edition. Statuses in the deny list are refused with HTTP 400, including an
	 * edition that is already unmanaged. Otherwise the certificate is removed from the keystore
	 * first, then the row is marked unmanaged, then the JSON is rebuilt.
	 */
	public void unManageEdition(final RedhatAgent requestDetails) throws Exception
	{
		final String sourceMethod = "unManageEdition";

		validateResourceBelongsToUser(requestDetails);

		final RedhatCertDetails certDetails = getUploadedCertificateDetails(requestDetails.getEdition())
				.orElseThrow(() -> new DCAPIException(Response.Status.BAD_REQUEST, 400L, "Action not allowed"));

		final Integer certStatusCode = certDetails.getStatusCode();
		SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Previously uploaded certificate status code :: {0}", new Object[]{certStatusCode});

		final List<Integer> notAllowedStatusList = Arrays.asList(RhCertStatusCode.REQUESTING_CERT_STATUS_CODE.getStatusCode(),
				RhCertStatusCode.CERT_YET_TO_UPLOAD_STATUS_CODE.getStatusCode(),
				RhCertStatusCode.NOMINATED_AGENT_CERT_YET_TO_UPLOAD_STATUS_CODE.getStatusCode(),
				RhCertStatusCode.CERT_UPLOAD_SUCCESS_STATUS_CODE.getStatusCode(),
				RhCertStatusCode.CERT_DELETED_EDITION_UN_MANAGED_STATUS_CODE.getStatusCode());

		if (notAllowedStatusList.contains(certStatusCode))
		{
			throw new DCAPIException(Response.Status.BAD_REQUEST, 400L, "Action not allowed");
		}

		// delete certificate from keystore
		RedHatPatchUtil.getInstance().removeCertificateFromKeystore(customerId, requestDetails.getEdition());

		// set un-managed edition status and regenerates json
		final Map<String, Map<String, Object>> extraProps = new HashMap<>();
		final Map<String, Object> additionalProps = new HashMap<>();
		// Forces this edition's JSON entry to show the unmanaged status code and editionUnManaged
		// true, matching the status saved on the row just below.
		additionalProps.put("certUploadStatusCode", RhCertStatusCode.CERT_DELETED_EDITION_UN_MANAGED_STATUS_CODE.getStatusCode());
		additionalProps.put("editionUnManaged", true);
		extraProps.put(certDetails.getEdition(), additionalProps);

		certDetails.setStatusCode(RhCertStatusCode.CERT_DELETED_EDITION_UN_MANAGED_STATUS_CODE.getStatusCode());
		certDetails.setRemarks(RhCertStatusCode.CERT_DELETED_EDITION_UN_MANAGED_STATUS_CODE.getRemark());
		this.addOrUpdateRedhatCertDetails(certDetails);

		this.generateRedhatCertDetailsJson(extraProps);
	}

	/**
	 * Rewrites the customer's certificate JSON from the database rows and then refreshes the
	 * customer metadata. The JSON holds an optional "metadata" object plus one object per edition,
	 * keyed by edition name. Any extraProps entry for an edition is merged over that edition's
	 * computed values.
	 */
	public void generateRedhatCertDetailsJson(final Map<String, Map<String, Object>> extraProps) throws Exception
	{
		final String sourceMethod = "generateRedhatCertDetailsJson";

		SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to generate redhat-cert-details.json for the customer :: {0}", new Object[]{customerId});

		final String redhatCertJsonFilePath = RedHatPatchUtil.getInstance().getRedhatCertJsonFilePath(customerId);
		final File actualFile = new File(redhatCertJsonFilePath);
		File renamedFile = null;

		// Keeps the old file under a renamed_ name so it can be put back if the database read
		// below fails. The backup is deleted after a successful write.
		if (actualFile.exists())
		{
			final String renamedPath = redhatCertJsonFilePath.replace("redhat-cert-details.json", "renamed_redhat-cert-details.json");
			renamedFile = new File(renamedPath);
			actualFile.renameTo(renamedFile);
		}

		// Creates the parent directories and an empty file so the FileWriter below can open the
		// path on a first run.
		actualFile.getParentFile().mkdirs();
		actualFile.createNewFile();

		try (final FileWriter fileWriter = new FileWriter(redhatCertJsonFilePath))
		{
			final Map<String, Object> jsonData = new HashMap<>();
			final boolean isRHSatelliteSubscriptionEnabled = RedHatPatchUtil.getInstance().isRHSatelliteSubscriptionEnabled(customerId);
			final boolean isRHUIDirectDownloadDisabled = RedHatPatchUtil.getInstance().isRHUIDirectDownloadDisabled(customerId);

			// The metadata object is written only when at least one flag is set, and it holds only
			// the flags that are true. For example, satellite enabled with RHUI download allowed
			// gives {"satelliteServerEnabled": true}.
			if (isRHSatelliteSubscriptionEnabled || isRHUIDirectDownloadDisabled) {
				final Map<String, Boolean> metadata = new HashMap<>();
				if (isRHSatelliteSubscriptionEnabled) {
					metadata.put("satelliteServerEnabled", true);
				}
				if (isRHUIDirectDownloadDisabled) {
					metadata.put("isRHUIDownloadDisabled", true);
				}
				jsonData.put("metadata", metadata);
			}

			final SelectQuery query = this.queries.getRedhatCertDetailsQuery.apply(customerId);
			final DataObject certDetailsDO = SyMUtil.getPersistence().get(query);

			// Needs the cert details query to fetch the matching ManagedComputer rows as well,
			// because each certificate row is joined to its computer row by RESOURCE_ID below.
			final Iterator rows = certDetailsDO.getRows("RedhatCertDetails");

			while (rows.hasNext()) {
				final Row certDetailsRow = (Row) rows.next();

				final Criteria managedCompCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), certDetailsRow.get("RESOURCE_ID"), QueryConstants.EQUAL); //NO I18N
				final Row managedComputerRow = certDetailsDO.getRow("ManagedComputer", managedCompCriteria);
				// Any MANAGED_STATUS other than 61 counts as uninstalled here.
				final boolean agentUninstalled = managedComputerRow.getInt("MANAGED_STATUS") != 61;

				final RedhatCertDetails certDetails = redhatCertDetailsModelMapper.apply(certDetailsRow);

				// Auto-uploaded rows whose agent is uninstalled are left out of the JSON
				// completely. Rows from an alternate machine (auto-upload off) are still written.
				if (certDetails.isAutoUpload() && agentUninstalled)
				{
					continue;
				}

				final Map<String, Object> data = new HashMap<>();
				// The nominated resource id is written as a string, and the expiry date as epoch
				// milliseconds when one is present.
				data.put("nominatedAgentResourceId", String.valueOf(certDetails.getResourceId()));
				if (certDetails.getExpiryDate() != null) {
					data.put("expiryDate", certDetails.getExpiryDate().getTime());
				}
				data.put("retryCount", certDetails.getRetryCount());
				data.put("isValidCertificate", certDetails.isCertificateValid());
				data.put("certUploadStatusCode", certDetails.getStatusCode());
				data.put("isAlternateSystemSelected", !certDetails.isAutoUpload());
				data.put("editionUnManaged", RhCertStatusCode.CERT_DELETED_EDITION_UN_MANAGED_STATUS_CODE.getStatusCode().equals(certDetails.getStatusCode()));

				if (extraProps != null && extraProps.get(certDetails.getEdition()) != null) {
					// putAll runs last, so the caller's values replace computed keys of the same
					// name, such as editionUnManaged.
					data.putAll(extraProps.get(certDetails.getEdition()));
				}

				jsonData.put(certDetails.getEdition(), data);
			}

			final String jsonString = JSONValue.toJSONString(jsonData);
			fileWriter.write(jsonString);

			//to delete renamed file
			if (renamedFile != null && renamedFile.exists())
			{
				renamedFile.delete();
			}
		}
		catch (final DataAccessException e)
		{
			//rename the file if any exception occurs
			if (renamedFile != null && renamedFile.exists())
			{
				renamedFile.renameTo(actualFile);
			}

			throw new RuntimeException("Exception occurred when generating redhat-cert-details.json for the customer: " + customerId, e);
		}

		// Metadata is refreshed only after the JSON has been written. A failure here leaves the
		// new JSON in place and is rethrown as an unchecked exception.
		try
		{
			// add or update meta data
			DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("RedhatCertDetails", customerId);
			//generate meta data xml
			DCMetaDataUtil.getInstance().generateCustomerMetaData(customerId);
		}
		catch (final Exception e)
		{
			throw new RuntimeException("Exception occurred when generating customer-meta-data.xml for the customer: " + customerId, e);
		}

		SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Successfully generated redhat-cert-details.json for the customer :: {0}", new Object[]{customerId});
	}

	/**
	 * Throws HTTP 401 unless isRedhatResource finds the requested resource under this customer.
	 * Both user actions call this before reading or changing any certificate state.
	 */
	private void validateResourceBelongsToUser(final RedhatAgent requestDetails) throws DCAPIException
	{
		final String sourceMethod = "validateResourceBelongsToUser";

		SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Validating resource belongs to user");

		final boolean resourceBelongsToUser = this.isRedhatResource(requestDetails.getResourceId());

		if (!resourceBelongsToUser)
		{
			throw new DCAPIException(Response.Status.UNAUTHORIZED, 401L, "Action restricted, machine not belongs to the user");
		}
	}

	/**
	 * Upsert keyed by customer and edition. With no row present it inserts a new one; otherwise it
	 * overwrites the first matching row. Both branches write all fourteen columns from
	 * certDetails, so null fields in the model become null in the database.
	 */
	public void addOrUpdateRedhatCertDetails(final RedhatCertDetails certDetails)
	{
		try
		{
			final SelectQuery query = this.queries.getRedhatCertDetailsByEditionQuery.apply(customerId, certDetails.getEdition());
			DataObject certDetailsDO = SyMUtil.getPersistence().get(query);

			if (certDetailsDO.isEmpty())
			{
				// The insert path builds a fresh DataObject because the empty query result has no
				// row to change.
				certDetailsDO = SyMUtil.getPersistence().constructDataObject();
				final Row certDetailRow = new Row("RedhatCertDetails");

				certDetailRow.set("EDITION", certDetails.getEdition());
				certDetailRow.set("RESOURCE_ID", certDetails.getResourceId());
				certDetailRow.set("VENDOR_URL", certDetails.getVendorUrl());
				certDetailRow.set("CLIENT_CERT", certDetails.getClientCert());
				certDetailRow.set("CLIENT_KEY", certDetails.getClientKey());
				certDetailRow.set("CA_CERT", certDetails.getCaCert());
				certDetailRow.set("ZIP_FILE_NAME", certDetails.getZipFileName());
				certDetailRow.set("EXPIRY_DATE", certDetails.getExpiryDate());
				certDetailRow.set("IS_AUTO_UPLOAD", certDetails.isAutoUpload());
				certDetailRow.set("RETRY_COUNT", certDetails.getRetryCount());
				certDetailRow.set("CHECKSUM", certDetails.getChecksum());
				certDetailRow.set("STATUS_CODE", certDetails.getStatusCode());
				certDetailRow.set("REMARKS", certDetails.getRemarks());
				certDetailRow.set("REMARKS_ARGS", certDetails.getRemarkArgs());

				certDetailsDO.addRow(certDetailRow);
				SyMUtil.getPersistence().add(certDetailsDO);
				return;
			}

			// Only the first row is changed if the edition query ever returns more than one.
			final Row existingRow = certDetailsDO.getFirstRow("RedhatCertDetails");

			existingRow.set("EDITION", certDetails.getEdition());
			existingRow.set("RESOURCE_ID", certDetails.getResourceId());
			existingRow.set("VENDOR_URL", certDetails.getVendorUrl());
			existingRow.set("CLIENT_CERT", certDetails.getClientCert());
			existingRow.set("CLIENT_KEY", certDetails.getClientKey());
			existingRow.set("CA_CERT", certDetails.getCaCert());
			existingRow.set("ZIP_FILE_NAME", certDetails.getZipFileName());
			existingRow.set("EXPIRY_DATE", certDetails.getExpiryDate());
			existingRow.set("IS_AUTO_UPLOAD", certDetails.isAutoUpload());
			existingRow.set("RETRY_COUNT", certDetails.getRetryCount());
			existingRow.set("CHECKSUM", certDetails.getChecksum());
			existingRow.set("STATUS_CODE", certDetails.getStatusCode());
			existingRow.set("REMARKS", certDetails.getRemarks());
			existingRow.set("REMARKS_ARGS", certDetails.getRemarkArgs());

			certDetailsDO.updateRow(existingRow);
			SyMUtil.getPersistence().update(certDetailsDO);
		}
		catch (final Exception e)
		{
			throw new RuntimeException("Exception while updating the certificate details ", e);
		}
	}

	/**
	 * Retrieves the certificate details based on manager edition.
	 * @param edition The manager edition for which certificate details are to be retrieved.
	 * @return An Optional containing the RedhatCertDetails if found, otherwise an empty Optional.
	 */
	public Optional<RedhatCertDetails> getUploadedCertificateDetails(final String edition)
	{
		final String sourceMethod = "getUploadedCertificateDetails";

		try
		{
			SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to fetch previously uploaded certificate details for the edition :: {0}, and customer :: {1}", new Object[]{edition, customerId});

			final SelectQuery query = this.queries.getRedhatCertDetailsByEditionQuery.apply(customerId, edition);
			final DataObject certDetailsDO = SyMUtil.getPersistence().get(query);

			if (certDetailsDO.isEmpty())
			{
				SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "No previous redhat certificate details found!");
				return Optional.empty();
			}

			final Row certDetailsRow = certDetailsDO.getRow("RedhatCertDetails");
			final RedhatCertDetails existingCertDetails = redhatCertDetailsModelMapper.apply(certDetailsRow);

			return Optional.of(existingCertDetails);
		}
		catch (final DataAccessException e)
		{
			throw new RuntimeException("Exception occurred while retrieving the certificate details ", e);
		}
	}

	/**
	 * Retrieves the certificate details based on resource id.
	 * @param resourceId The resource id for which certificate details are to be retrieved.
	 * @return An Optional containing the RedhatCertDetails if found, otherwise an empty Optional.
	 */
	public Optional<RedhatCertDetails> getUploadedCertificateDetails(final Long resourceId)
	{
		final String sourceMethod = "getUploadedCertificateDetails";

		try
		{
			SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to fetch previously uploaded certificate details for the resource :: {0}, and customer :: {1}", new Object[]{resourceId, customerId});

			final SelectQuery query = this.queries.getRedhatCertDetailsByResourceQuery.apply(customerId, resourceId);
			final DataObject certDetailsDO = SyMUtil.getPersistence().get(query);

			if (certDetailsDO.isEmpty())
			{
				SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "No previous redhat certificate details found!");
				return Optional.empty();
			}

			final Row certDetailsRow = certDetailsDO.getRow("RedhatCertDetails");
			final RedhatCertDetails existingCertDetails = redhatCertDetailsModelMapper.apply(certDetailsRow);

			return Optional.of(existingCertDetails);
		}
		catch (final DataAccessException e)
		{
			throw new RuntimeException("Exception occurred while retrieving the certificate details ", e);
		}
	}

	/**
	 * Poll result for a certificate request, using 0 for success, 1 for failed and 2 for
	 * in-progress. A valid status or any failure status gives a final answer and clears the poll
	 * timer. Otherwise the first poll stores its start time, and later polls report failure after
	 * ten minutes.
	 */
	public HashMap<String, Object> retrieveCertificateStatus(final Long resourceId)
	{
		final HashMap<String, Object> data = new HashMap<>();
		data.put("status", 2); //in-progress
		data.put("message", "In-progress");

		final String cacheKey = "RHCertStatusPollTime:" + resourceId;

		// A resource with no certificate row is treated as a caller error and throws, rather than
		// being reported as a status.
		final RedhatCertDetails certDetails = this.getUploadedCertificateDetails(resourceId).orElseThrow(() -> new IllegalStateException("Cert upload details not found!"));
		final Integer uploadStatus = certDetails.getStatusCode();

		if (RhCertStatusCode.CERT_VALID_DOMAIN_REACHABLE_STATUS_CODE.getStatusCode().equals(uploadStatus))
		{
			data.put("status", 0); //success
			data.put("message", "Success");
			CacheAccess.getStringImpl().ServerCache.key(cacheKey).remove();
			return data;
		}

		if (RhCertStatusCode.getFailureStatusList().contains(uploadStatus))
		{
			data.put("status", 1); //failed
			data.put("message", "Failed");
			CacheAccess.getStringImpl().ServerCache.key(cacheKey).remove();
			return data;
		}

		final String pollStartTime = CacheAccess.getStringImpl().ServerCache.key(cacheKey).get();
		final long currentTime = System.currentTimeMillis();

		if(pollStartTime == null || pollStartTime.isEmpty()){
			CacheAccess.getStringImpl().ServerCache.key(cacheKey).set(String.valueOf(currentTime));
		} else if(currentTime > (Long.parseLong(pollStartTime) + (10 * 60 * 1000))) { // for certificate raising timeout of 10 minutes
			data.put("status", 1); //failed
			data.put("message", "Failed");
			// The timer is cleared on timeout, so the next poll starts a new ten-minute window.
			CacheAccess.getStringImpl().ServerCache.key(cacheKey).remove();
		}

		return data;
	}

	/**
	 * Keeps subscription validation state in the cache as "status,startTime". A call either
	 * reports the cached state or sends agent request 22 and stores "5,now". The cached state is
	 * reported when validation has started and the call is polling, or when the cached status is 5
	 * (in progress); otherwise a new request is sent.
	 */
	public HashMap<String, Object> retrieveSubscriptionValidationStatus(final Long resourceId, final Boolean polling) throws Exception {
		final HashMap<String, Object> data = new HashMap<>();
		final String key = "RHSubStatus:" + resourceId;
		final String subStatus = CacheAccess.getStringImpl().ServerCache.key(key).get();
		final boolean valNotStarted = (subStatus == null || subStatus.isEmpty());
		// Splits the cached value on its comma into status and start time. With no cache entry,
		// both default to -1.
		int subscriptionStatus = subStatus != null ? Integer.parseInt(subStatus.split(",")[0]) : -1;
		long validationStartTime = subStatus != null ? Long.parseLong(subStatus.split(",")[1]) : -1;
		if(!valNotStarted && (polling || subscriptionStatus == 5)){
			int status;
			// Maps cached status 1 to 0, and 5 to 2 unless the timeout has passed. Every other
			// cached status maps to 1.
			if(subscriptionStatus == 1) status = 0; else if(subscriptionStatus == 5) {    //success
				status = 2;                            //in-progress
				// Two minutes is 120000 ms. For a cached "5,1000000", a poll at 1,120,000 or later
				// reports failure and rewrites the cache as "6,1000000", so later polls return the
				// timeout message without rechecking.
				if(System.currentTimeMillis() >= (validationStartTime + (2 * 60 * 1000))){ // for subscription validation timeout of 2 minute
					status = 1;
					subscriptionStatus = 6;
					final String value = subscriptionStatus + "," + validationStartTime;
					CacheAccess.getStringImpl().ServerCache.key(key).set(value);
				}
			} else {
				status = 1;
			}
			data.put("status", status);
			data.put("message", this.getRhSubscriptionValidationStatusMessage(subscriptionStatus));
			return data;
		}
		int status;
		// The start time is reset before sending, so the two-minute window for the new request
		// starts now.
		try{
			validationStartTime = System.currentTimeMillis();
			final Properties commandProps = new Properties();
			AgentRequestHandler.getInstance().sendRequest(resourceId, 22, commandProps);
			status = 2;
			subscriptionStatus = 5;     //In Progress
		} catch(SyMException ex){
			// Codes 70001 and 70002 become statuses 7 and 8. Any other error code leaves
			// subscriptionStatus as it was read from the cache, or -1.
			status = 1;
			if(ex.getErrorCode() == 70001){
				subscriptionStatus = 7;
			} else if(ex.getErrorCode() == 70002){
				subscriptionStatus = 8;
			}
		} finally {
			// Runs on both success and failure, so the cache always holds the result of this
			// attempt with the new start time.
			final String value = subscriptionStatus+","+validationStartTime;
			CacheAccess.getStringImpl().ServerCache.key(key).set(value);
		}
		String readKBUrl = null;
		// Only statuses 0, 2, 3, 4 and 6 get a help link, chosen by product type with a general
		// page as the fallback. Statuses 1, 5, 7 and 8 get none.
		if(Arrays.asList(0, 2, 3, 4, 6).contains(subscriptionStatus)){
			final boolean isPMP = CustomerInfoUtil.isPMP();
			final boolean isVMP =CustomerInfoUtil.isVMPProduct();
			final boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			readKBUrl = "https://docs.example/products/desktop-central/kb/redhat-certificate-upload-issues.html";
			if(isPMP){
				readKBUrl ="https://docs.example/patch-management/knowledge-base/redhat-certificate-upload-issues.html";
			} else if(isVMP){
				readKBUrl ="https://docs.example/vulnerability-management/knowledge-base/redhat-certificate-upload-issues.html";
			} else if(isMSP){
				readKBUrl ="https://docs.example/desktop-management-msp/redhat-certificate-upload-issues.html";
			}
		}
		data.put("status", status);
		data.put("message", this.getRhSubscriptionValidationStatusMessage(subscriptionStatus));
		if(readKBUrl != null){
			data.put("readKBUrl", readKBUrl);
		}
		return data;
	}

	/**
	 * Turns a subscription status code into its localized message: 1 success, 2 to 4 subscription
	 * types, 5 in progress, 6 timeout, 7 not reachable, 8 incompatible agent version. Any other
	 * code, including -1 and 0, gives the generic failure message.
	 */
	public String getRhSubscriptionValidationStatusMessage(final Integer code) {
		switch(code){
			case 1  :   return I18N.getMsg("dc.patch.redhat.subs_val_status.success");
			case 2  :   return I18N.getMsg("dc.patch.redhat.subs_val_status.rhui_sub");
			case 3  :   return I18N.getMsg("dc.patch.redhat.subs_val_status.satellite_sub");
			case 4  :   return I18N.getMsg("dc.patch.redhat.subs_val_status.private_mirror_sub");
			case 5  :   return I18N.getMsg("dc.patch.redhat.subs_val_status.inprogress");
			case 6  :   return I18N.getMsg("dc.patch.redhat.subs_val_status.val_timeout");
			case 7  :   return I18N.getMsg("dc.patch.redhat.subs_val_status.not_reachable");
			case 8  :   return I18N.getMsg("dc.patch.redhat.subs_val_status.agent_version_incompatible");
			default :   return I18N.getMsg("dc.patch.redhat.subs_val_status.failure");
		}
	}

	/**
	 * Sets the certificate's status from the whole days left until expiry, using the system time
	 * zone. Zero or fewer days means expired; one to seven means about to expire; more than seven
	 * returns false and writes nothing. On a change it appends the edition to a cache summary,
	 * shows the matching alert, and saves the row.
	 */
	public boolean checkAndUpdateExpiryStatus(final RedhatCertDetails certDetails)
	{
		final String sourceMethod = "checkAndUpdateExpiryStatus";

		try
		{
			final LocalDate currentDate = LocalDate.now();
			final LocalDate expiryDate = certDetails.getExpiryDate().toInstant()
					.atZone(ZoneId.systemDefault())
					.toLocalDate();

			final long daysUntilExpiry = ChronoUnit.DAYS.between(currentDate, expiryDate);
			SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Expiry Status => Resource :: {0}, Status :: {1}, DaysUntilExpiry :: {2}", new Object[]{certDetails.getResourceId(), certDetails.getStatusCode(), daysUntilExpiry});

			// Today's expiry date gives 0 and a past date gives a negative number, so both count
			// as expired. A row whose expiry was reset to epoch zero also lands here.
			if (daysUntilExpiry <= 0)
			{
				final RhCertStatusCode code = RhCertStatusCode.CERT_EXPIRED_STATUS_CODE;
				final String cacheKey = "RHCertExpiryStatus:" + this.customerId + ":" + code.getStatusCode();
				String data = CacheAccess.getStringImpl().ServerCache.key(cacheKey).get();

				final String editionData = certDetails.getEdition();
				// Entries build up with semicolons, for example "server;desktop".
				// updateExpiredCertStatusAndRegenerateJSON clears this key before checking the
				// rows so a run does not repeat earlier entries.
				data = (data == null || data.isEmpty()) ? editionData: (data + ";" + editionData);

				CacheAccess.getStringImpl().ServerCache.key(cacheKey).set(data);

				certDetails.setStatusCode(code.getStatusCode());
				certDetails.setRemarks(code.getRemark());

				MessageProvider.getInstance().unhideMessage("ALERT_REDHAT_CERT_EXPIRED", customerId);
			}
			else
			{
				if (daysUntilExpiry <= 7)
				{
					final RhCertStatusCode code = RhCertStatusCode.CERT_ABOUT_TO_EXPIRY_STATUS_CODE;
					final String cacheKey = "RHCertExpiryStatus:" + this.customerId + ":" + code.getStatusCode();
					String data = CacheAccess.getStringImpl().ServerCache.key(cacheKey).get();

					// About-to-expire entries also carry the days left, for example
					// "workstation,3;desktop,6".
					final String editionData = certDetails.getEdition() + "," + daysUntilExpiry;
					data = (data == null || data.isEmpty()) ? editionData: (data + ";" + editionData);

					CacheAccess.getStringImpl().ServerCache.key(cacheKey).set(data);

					certDetails.setStatusCode(code.getStatusCode());
					certDetails.setRemarks(code.getRemark());

					final String actionName;
					// Picks the alert by edition: workstation and desktop have their own alerts,
					// and every other edition uses the server alert.
					switch (certDetails.getEdition())
					{
						case "workstation":
							actionName = "ALERT_REDHAT_WS_CERT_ABOUT_TO_EXPIRY";
							break;
						case "desktop":
							actionName = "ALERT_REDHAT_DESKTOP_CERT_ABOUT_TO_EXPIRY";
							break;
						default:
							actionName = "ALERT_REDHAT_SERVER_CERT_ABOUT_TO_EXPIRY";
					}
					MessageProvider.getInstance().unhideMessage(actionName, customerId);
				}
				else
				{
					return false;
				}
			}

			SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Certificate status changed. Updating status in DB");
			this.addOrUpdateRedhatCertDetails(certDetails);

			return true;
		}
		catch (final Exception e)
		{
			throw new RuntimeException("Exception occurred while validating expired ceritificate status", e);
		}
	}

	/**
	 * Marks the edition's certificate as belonging to an uninstalled agent when the
	 * uninstalled-agent query finds a row. It appends the edition to the cache summary and saves
	 * the new status. The user alert is shown only for rows uploaded from an alternate machine
	 * (auto-upload off).
	 */
	public boolean checkAndUpdateCertUploadedAgentUninstallationStatus(final RedhatCertDetails certDetails)
	{
		final String sourceMethod = "checkAndUpdateCertUploadedAgentUninstallationStatus";

		try
		{
			final SelectQuery selectQuery = this.queries.getCertUploadedAgentUninstalledQuery.apply(this.customerId, certDetails.getEdition());
			final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

			// A null or empty result means the agent is still installed, so nothing changes and
			// false is returned.
			final boolean agentUninstalled = dataObject != null && !dataObject.isEmpty();

			if (!agentUninstalled) {
				return false;
			}

			final RhCertStatusCode code = RhCertStatusCode.AGENT_UNINSTALLED_STATUS_CODE;
			final String cacheKey = "RHCertUploadedAgentUninstalledStatus:" + this.customerId + ":" + code.getStatusCode();
			String data = CacheAccess.getStringImpl().ServerCache.key(cacheKey).get();

			final String editionData = certDetails.getEdition();
			data = (data == null || data.isEmpty()) ? editionData : (data + ";" + editionData);

			CacheAccess.getStringImpl().ServerCache.key(cacheKey).set(data);

			certDetails.setStatusCode(code.getStatusCode());
			certDetails.setRemarks(code.getRemark());

			SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Certificate status changed. Updating status in DB");
			this.addOrUpdateRedhatCertDetails(certDetails);

			if (!certDetails.isAutoUpload()) {
				MessageProvider.getInstance().unhideMessage("ALERT_REDHAT_CERT_UPLOADED_AGENT_UNINSTALLED", customerId);
			}

			return true;
		}
		catch (final Exception e)
		{
			throw new RuntimeException("Exception occurred while validating agent uninstalled status", e);
		}
	}
	
	/**
	 * Daily-style sweep of every certificate row for the customer. It clears both expiry cache
	 * summaries, re-checks each row's expiry, and regenerates the JSON if any row changed;
	 * otherwise it hides all four expiry alerts. With no rows it returns without touching cache or
	 * alerts.
	 */
	public void updateExpiredCertStatusAndRegenerateJSON()
	{
		final String sourceMethod = "updateExpiredCertStatusAndRegenerateJSON";

		try
		{
			SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to check and update certificate expired status for the customer :: {0}", new Object[]{this.customerId});
			final SelectQuery query = this.queries.getRedhatCertDetailsQuery.apply(this.customerId);
			final DataObject certDetailsDO = SyMUtil.getPersistence().get(query);

			if (certDetailsDO.isEmpty())
			{
				SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Redhat certificate details not exists!");
				return;
			}

			final String expiredCacheKey = "RHCertExpiryStatus:" + this.customerId + ":" + RhCertStatusCode.CERT_EXPIRED_STATUS_CODE.getStatusCode();
			final String aboutToExpireCacheKey = "RHCertExpiryStatus:" + this.customerId + ":" + RhCertStatusCode.CERT_ABOUT_TO_EXPIRY_STATUS_CODE.getStatusCode();

			// Clearing these keys first lets checkAndUpdateExpiryStatus rebuild the summaries from
			// scratch for this run.
			CacheAccess.getStringImpl().ServerCache.key(expiredCacheKey).remove();
			CacheAccess.getStringImpl().ServerCache.key(aboutToExpireCacheKey).remove();

			final Iterator rows = certDetailsDO.getRows("RedhatCertDetails");
			boolean statusUpdated = false;

			while (rows.hasNext())
			{
				final Row certDetailRow = (Row) rows.next();
				final RedhatCertDetails certDetails = redhatCertDetailsModelMapper.apply(certDetailRow);

				// Every row is checked even after one has changed, so all affected editions reach
				// the cache and the database before the single regeneration.
				if (this.checkAndUpdateExpiryStatus(certDetails))
				{
					statusUpdated = true;
				}
			}

			if (statusUpdated)
			{
				//re-generate the .json if status has been updated by above checks.
				SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Re-generating redhat-cert-details.json for the customer :: {0}", new Object[]{this.customerId});
				// Null extra props means the JSON is built only from the updated rows.
				this.generateRedhatCertDetailsJson(null);
			}
			else
			{
				//hide messages previously generated
				MessageProvider.getInstance().hideMessage("ALERT_REDHAT_CERT_EXPIRED", customerId);
				MessageProvider.getInstance().hideMessage("ALERT_REDHAT_SERVER_CERT_ABOUT_TO_EXPIRY", customerId);
				MessageProvider.getInstance().hideMessage("ALERT_REDHAT_WS_CERT_ABOUT_TO_EXPIRY", customerId);
				MessageProvider.getInstance().hideMessage("ALERT_REDHAT_DESKTOP_CERT_ABOUT_TO_EXPIRY", customerId);
			}
		}
		catch (final Exception e)
		{
			throw new RuntimeException("Exception occurred while validating redhat certificate expiry status", e);
		}
	}

	/**
	 * Same sweep as the expiry check but for uninstalled agents. It clears the uninstalled cache
	 * summary, re-checks every row, and regenerates the JSON once if any row changed; otherwise it
	 * hides the uninstalled-agent alert.
	 */
	public void updateUninstalledStatusAndRegenerateJSON()
	{
		final String sourceMethod = "updateUninstalledStatusAndRegenerateJSON";

		try
		{
			SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to check redhat certificate uploaded agent uninstalled and update status for the customer :: {0}", new Object[]{this.customerId});
			final SelectQuery query = this.queries.getRedhatCertDetailsQuery.apply(this.customerId);
			final DataObject certDetailsDO = SyMUtil.getPersistence().get(query);

			if (certDetailsDO.isEmpty())
			{
				SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Redhat certificate details not exists!");
				return;
			}

			final String cacheKey = "RHCertUploadedAgentUninstalledStatus:" + this.customerId + ":" + RhCertStatusCode.AGENT_UNINSTALLED_STATUS_CODE.getStatusCode();
			CacheAccess.getStringImpl().ServerCache.key(cacheKey).remove();

			final Iterator rows = certDetailsDO.getRows("RedhatCertDetails");
			boolean statusUpdated = false;

			while (rows.hasNext())
			{
				final Row certDetailRow = (Row) rows.next();
				final RedhatCertDetails certDetails = redhatCertDetailsModelMapper.apply(certDetailRow);

				if (this.checkAndUpdateCertUploadedAgentUninstallationStatus(certDetails))
				{
					statusUpdated = true;
				}
			}

			if (statusUpdated)
			{
				//re-generate the .json if status has been updated by above checks.
				SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Re-generating redhat-cert-details.json for the customer :: {0}", new Object[]{this.customerId});
				this.generateRedhatCertDetailsJson(null);
			}
			else
			{
				//hide messages previously generated
				MessageProvider.getInstance().hideMessage("ALERT_REDHAT_CERT_UPLOADED_AGENT_UNINSTALLED", customerId);
			}
		}
		catch (final Exception e)
		{
			throw new RuntimeException("Exception occurred while validating redhat certificate expiry status", e);
		}
	}
	
	/**
	 * Shared, stateless mapper from a RedhatCertDetails row to the model, used by the lookups, the
	 * sweeps and the JSON builder. EXPIRY_DATE must be non-null because its timestamp is read
	 * directly, and it is turned into a plain Date.
	 */
	public static final Function<Row, RedhatCertDetails> redhatCertDetailsModelMapper = redhatCertDetailsRow ->
	{
		final Long id = redhatCertDetailsRow.getLong("ID");
		final String edition = redhatCertDetailsRow.getString("EDITION");
		final Long resourceId = redhatCertDetailsRow.getLong("RESOURCE_ID");
		final String vendorUrl = redhatCertDetailsRow.getString("VENDOR_URL");
		final String clientCert = redhatCertDetailsRow.getString("CLIENT_CERT");
		final String clientKey = redhatCertDetailsRow.getString("CLIENT_KEY");
		final String caCert = redhatCertDetailsRow.getString("CA_CERT");
		final String zipFileName = redhatCertDetailsRow.getString("ZIP_FILE_NAME");
		final Date expiryDate = new Date(redhatCertDetailsRow.getTimestamp("EXPIRY_DATE").getTime());
		final Boolean isAutoUpload = redhatCertDetailsRow.getBoolean("IS_AUTO_UPLOAD");
		final Integer retryCount = redhatCertDetailsRow.getInt("RETRY_COUNT");
		final String checksum = redhatCertDetailsRow.getString("CHECKSUM");
		final Integer statusCode = redhatCertDetailsRow.getInt("STATUS_CODE");
		final String remarks = redhatCertDetailsRow.getString("REMARKS");
		final String remarkArgs = redhatCertDetailsRow.getString("REMARKS_ARGS");

		return new RedhatCertDetails(id, edition, resourceId, vendorUrl, clientCert, clientKey, caCert, zipFileName, expiryDate, isAutoUpload, retryCount, checksum, statusCode, remarks, remarkArgs);
	};
}
