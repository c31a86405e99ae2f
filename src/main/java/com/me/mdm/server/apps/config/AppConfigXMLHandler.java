/*
 * Serves and stores app configuration XML or plist files for REST calls, which address a file
 * either by app package and release label or by profile. Each entry point first checks through the
 * app or profile facade that the item belongs to the customer. It then finds an app config
 * template, either from the app details or by going from profile to collection to config data
 * item. After that it streams the stored file, or validates an uploaded file and writes it. The
 * template extension row's APP_CONFIG_XML_FILE_PATH links a template to its file, stored relative
 * to the customer data path. Errors are reported as APIHTTPException codes.
 */
package com.me.mdm.server.apps.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.apps.MDMAppMgmtHandler;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.api.factory.MDMRestAPIFactoryProvider;
import com.me.mdm.files.upload.FileUploadManager;
import com.me.mdm.server.apps.AppFacade;
import com.me.mdm.server.config.MDMConfigUtil;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.server.profiles.ProfileFacade;
import com.me.mdm.server.profiles.config.ProfileConfigurationUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.tika.Tika;
import org.json.JSONObject;

public class AppConfigXMLHandler {
    Logger logger = Logger.getLogger("MDMConfigLogger");

    private static final ObjectMapper mapper = new ObjectMapper();
    AppFacade appFacade = MDMRestAPIFactoryProvider.getAppFacade();

    /**
     * Downloads by package and release label. The template id comes from the app details map, and
     * the file path from that template's extension row. The attachment name is whatever file name
     * the caller put in the model.
     */
    public Response downloadAppConfigXml(final AppConfigXMLModel appConfigObject) throws Exception {
        appFacade.validateIfAppFound(appConfigObject.getPackageId(), appConfigObject.getCustomerId());
        appFacade.validateIfReleaseLabelFound(appConfigObject.getLabelId(), appConfigObject.getCustomerId());

        HashMap hashMap = MDMAppMgmtHandler.getInstance().getAppDetailsMap(appConfigObject.getPackageId(), appConfigObject.getLabelId());
        appConfigObject.setAppConfigTemplateId((Long) hashMap.get("APP_CONFIG_TEMPLATE_ID"));
        AppConfigDataHandler appConfigDataHandler = new AppConfigDataHandler();
        try {
            Row appConfigExtnRow = appConfigDataHandler.getAppConfigTemplateExtnDO(appConfigObject.getAppConfigTemplateId());
            String filePath = (String) appConfigExtnRow.get("APP_CONFIG_XML_FILE_PATH");
            // A template with no stored file gives SCN0002, which the first catch below rethrows
            // unchanged.
            if(filePath == null){
                throw new APIHTTPException("SCN0002");
            }
            appConfigObject.setFilePath(MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataParentPath() + File.separator + filePath);
            return downloadFile(appConfigObject);

        } catch (APIHTTPException ex) {
            logger.log(Level.SEVERE, "File cannot be download due to {0}", ex);
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "File cannot be download due to {0}", ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Downloads by profile. It goes from the profile to its collection, then to the
     * appconfigpolicy config data item, then to that item's template extension row.
     */
    public Response downloadMultipleAppConfigXML(AppConfigXMLModel appConfigObject) throws Exception {
        new ProfileFacade().validateIfProfileExists(appConfigObject.getProfileId(), appConfigObject.getCustomerId());
        // If the profile has no ProfileToCollection row, the model's collection id is left as it
        // was.
        getProfileToCollectionID(appConfigObject);
        Long configDataItemId = getConfigDataItemID(appConfigObject.getCollectionId());

        AppConfigDataHandler appConfigDataHandler = new AppConfigDataHandler();
        try {
            Row appConfigExtnRow = appConfigDataHandler.getAppConfigTemplateId(configDataItemId);
            String filePath = (String) appConfigExtnRow.get("APP_CONFIG_XML_FILE_PATH");
            if(filePath == null){
                throw new APIHTTPException("SCN0002");
            }
            appConfigObject.setFilePath(MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataParentPath() + File.separator + filePath);
            return downloadFile(appConfigObject);

        } catch (APIHTTPException ex) {
            logger.log(Level.SEVERE, "File cannot be download due to {0}", ex);
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "File cannot be download due to {0}", ex);
            throw new APIHTTPException("COM0004");
        }
    }
    
    /**
     * The body is written only when the framework calls write, after this method has returned.
     * Read errors therefore come out of write, not through the callers' catch blocks.
     */
    private Response downloadFile(AppConfigXMLModel appConfigObject) throws APIHTTPException {
        StreamingOutput file = new StreamingOutput() {
            public void write(OutputStream outputStream) throws IOException, WebApplicationException {
                // The whole file is read into memory in 4096-byte chunks and then written in a
                // single call.
                try (InputStream is = ApiFactoryProvider.getFileAccessAPI().readFile(appConfigObject.getFilePath())) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int read;
                    byte[] bytes = new byte[4096];
                    while ((read = is.read(bytes)) != -1) {
                        buffer.write(bytes, 0, read);
                    }
                    is.close();
                    buffer.flush();
                    outputStream.write(buffer.toByteArray());
                    buffer.close();
                    outputStream.flush();
                } catch (NullPointerException ex) {
                    throw new APIHTTPException("SCN0002");
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while download {0}", ex);
                    throw new APIHTTPException("COM0004");
                }
            }
        };
        // The content type is always octet-stream, whether the file is XML or plist.
        return Response.ok(file, "application/octet-stream").header("Content-Disposition", "attachment; filename=" + appConfigObject.getFileName()).build();
    }

    public Response addOrUpdateAppConfigXML(AppConfigXMLModel appConfigObject) throws Exception {
        appFacade.validateIfAppFound(appConfigObject.getPackageId(), appConfigObject.getCustomerId());
        appFacade.validateIfReleaseLabelFound(appConfigObject.getLabelId(), appConfigObject.getCustomerId());

        HashMap hashMap = MDMAppMgmtHandler.getInstance().getAppDetailsMap(appConfigObject.getPackageId(), appConfigObject.getLabelId());
        appConfigObject.setAppConfigTemplateId((Long) hashMap.get("APP_CONFIG_TEMPLATE_ID"));
        // Here an app with no template gives SCN0002 before any upload is read.
        if(appConfigObject.getAppConfigTemplateId() == null){
            throw new APIHTTPException("SCN0002");
        }
        return addOrUpdateAppConfigXMLFile(appConfigObject);
    }

    /**
     * Saves by profile. Any failure to find the template row, including a missing row, is reported
     * as SCN0002.
     */
    public Response addOrUpdateMultiAppConfigXML(AppConfigXMLModel appConfigObject) throws Exception {
        new ProfileFacade().validateIfProfileExists(appConfigObject.getProfileId(), appConfigObject.getCustomerId());
        getProfileToCollectionID(appConfigObject);
        Long configDataItemId = getConfigDataItemID(appConfigObject.getCollectionId());

        AppConfigDataHandler appConfigDataHandler = new AppConfigDataHandler();
        try {
            Row appConfigExtnRow = appConfigDataHandler.getAppConfigTemplateId(configDataItemId);
            appConfigObject.setAppConfigTemplateId((Long) appConfigExtnRow.get("APP_CONFIG_TEMPLATE_ID"));

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "File cannot be save due to {0}", ex);
            throw new APIHTTPException("SCN0002");
        }
        return addOrUpdateAppConfigXMLFile(appConfigObject);
    }

    /**
     * Content is validated first. The file is then written before the database path is updated,
     * and any failure in either step returns COM0004.
     */
    public Response addOrUpdateAppConfigXMLFile(AppConfigXMLModel appConfigObject) throws Exception {
        // Validation runs before any path is built, so a rejected upload writes nothing to disk or
        // to the database.
        fetchAndValidateFileContent(appConfigObject);
        try {
            // For customer 5, template 12 and file config.xml, the file goes to the base path for
            // dirName followed by 5/12/config.xml. The database stores
            // mdm/<dirName>/5/12/config.xml, using File.separator.
            String fullFilePath = MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataBasePath(appConfigObject.getDirName()) + File.separator
                    + appConfigObject.getCustomerId() + File.separator + appConfigObject.getAppConfigTemplateId() + File.separator + appConfigObject.getFileName();
            String storeFilePath = "mdm" + File.separator + appConfigObject.getDirName() + File.separator + appConfigObject.getCustomerId() + File.separator
                    + appConfigObject.getAppConfigTemplateId() + File.separator + appConfigObject.getFileName();
            // The relative path is set on the model before the write, because
            // addOrUpdateAppConfigInDB reads it from there.
            appConfigObject.setFilePath(storeFilePath);
            ApiFactoryProvider.getFileAccessAPI().writeFile(fullFilePath, appConfigObject.getXMLData());
            addOrUpdateAppConfigInDB(appConfigObject);
            // Set only after both the write and the update have succeeded. Any failure leaves
            // through COM0004, so a returned response follows a successful save.
            appConfigObject.setStatus(true);
        } catch (Exception ex) {
            throw new APIHTTPException("COM0004");
        }
        ObjectNode json = mapper.createObjectNode();
        json.put("is_appconfig_saved", appConfigObject.getStatus());
        return Response.status(Response.Status.OK).entity(json).build();
    }

    /**
     * Reads the uploaded file by id for this customer and detects its type with Tika, using both
     * the bytes and the file name. Only XML or plist types are accepted, and the bytes are stored
     * in the model for writing.
     */
    private void fetchAndValidateFileContent(AppConfigXMLModel appConfigObject) throws Exception {
        InputStream is = null;

        if (appConfigObject.getFileId() == null) {
            // A missing file id gives COM0006. This check is outside the try, so the code is not
            // replaced by FIL0001.
            throw new APIHTTPException("COM0006");
        }
        try {
            FileUploadManager fileUploadManager = new FileUploadManager();
            JSONObject fileJSON = fileUploadManager.getFileDetails(appConfigObject.getFileId(), appConfigObject.getCustomerId());
            String filePath = String.valueOf(fileJSON.get("file_path"));
            byte[] xmlData = ApiFactoryProvider.getFileAccessAPI().readFileContentAsArray(filePath);
            Tika tika = new Tika();
            String contentType = tika.detect(xmlData, filePath);

            if (!(APIUtil.isAllowedXmlMimeType(contentType) || APIUtil.isPlistContentType(contentType))) {
                logger.log(Level.SEVERE, "File content is not allowed for file id {0}", appConfigObject.getFileId());
                throw new APIHTTPException("FIL0001");
            }
            appConfigObject.setXMLData(xmlData);
        } catch (Exception ex) {
            throw new APIHTTPException("FIL0001");
        }
    }

    /**
     * Update only. The inner join needs a ManagedAppConfiguration row for the template, and if
     * none matches, nothing is written and no error is raised.
     */
    private void addOrUpdateAppConfigInDB(AppConfigXMLModel appConfigObject) throws Exception {
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ManagedAppConfiguration"));
        Join appConfigTemplateExtnJoin = new Join("ManagedAppConfiguration", "AppConfigTemplateExtn",
                new String[]{"APP_CONFIG_TEMPLATE_ID"}, new String[]{"APP_CONFIG_TEMPLATE_ID"}, Join.INNER_JOIN);
        sQuery.addJoin(appConfigTemplateExtnJoin);
        sQuery.addSelectColumn(new Column("AppConfigTemplateExtn", "*"));

        Criteria templateCriteria = new Criteria(new Column("AppConfigTemplateExtn", "APP_CONFIG_TEMPLATE_ID"),
                appConfigObject.getAppConfigTemplateId(), QueryConstants.EQUAL);
        sQuery.setCriteria(templateCriteria);
        DataObject dO = SyMUtil.getPersistence().get(sQuery);
        if (!dO.isEmpty()) {
            // Only the first matching extension row gets the new path.
            Row row = dO.getFirstRow("AppConfigTemplateExtn");
            row.set("APP_CONFIG_XML_FILE_PATH", appConfigObject.getFilePath());
            dO.updateRow(row);
            SyMUtil.getPersistence().update(dO);
        }
    }

    /**
     * Takes the first ProfileToCollection row for the profile. The query sets no ordering, so if
     * the profile has several collections, it does not fix which one is chosen.
     */
    private void getProfileToCollectionID(AppConfigXMLModel appConfigObject) throws Exception {
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ProfileToCollection"));
        Criteria profileCriteria = new Criteria(
                new Column("ProfileToCollection", "PROFILE_ID"), appConfigObject.getProfileId(), QueryConstants.EQUAL);
        sQuery.setCriteria(profileCriteria);
        sQuery.addSelectColumn(Column.getColumn("ProfileToCollection", "*"));

        DataObject dO = SyMUtil.getPersistence().get(sQuery);
        if (!dO.isEmpty()) {
            Long collectionId = (Long) dO.getFirstRow("ProfileToCollection").get("COLLECTION_ID");
            appConfigObject.setCollectionId(collectionId);
        }
    }

    /**
     * The config id for the appconfigpolicy payload is looked up outside the try, so its failures
     * pass through unchanged. Any exception while reading the first ConfigDataItem row for that
     * config in the collection becomes SCN0002, with the original as its cause.
     */
    public Long getConfigDataItemID(Long collectionID) throws Exception {
        String payLoadName = "appconfigpolicy";
        ProfileConfigurationUtil profileConfigUtil = ProfileConfigurationUtil.getInstance();
        Integer configID = profileConfigUtil.getConfigID(payLoadName);

        try {
            DataObject configDO = MDMConfigUtil.getConfigDataItemDOByCollectionId(configID, collectionID);
            Long configDataItem = (Long) configDO.getFirstRow("ConfigDataItem").get("CONFIG_DATA_ITEM_ID");
            return configDataItem;
        } catch (Exception ex) {
            throw new APIHTTPException("SCN0002", ex);
        }
    }
}
