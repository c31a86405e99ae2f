/*
 * Serves a customer's document API: listing, reading, adding, updating, removing and counting
 * documents, plus bulk tag changes. Every read goes through getDocQuery, which left-joins each
 * document to its tags so one DataObject holds both, and toJSON turns one document row of that
 * DataObject into the answer shape. getCustomerDoc doubles as the ownership check: callers run it
 * before any write, so another customer's document fails with COM0008 and nothing changes. Saving
 * writes the DocumentDetails row first, then the server copy of the file, then the tags, since the
 * copy and the tags need the generated DOC_ID. A tag change ends by queueing a document sync for
 * every device holding one of the documents.
 */
package com.me.mdm.server.doc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.files.upload.FileUploadManager;
import com.me.mdm.server.deploy.MDMMetaDataUtil;
import com.me.mdm.server.notification.NotificationHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The document API of a customer: its documents (DocumentDetails: DOC_NAME, DOC_TYPE, MIME_TYPE,
 * REPOSITORY_TYPE, SIZE) with their server copies (ServerDocDetails: the file, under the
 * customer data folder's "documents" folder, and its SHA-256 CHECKSUM), and the tags they carry
 * (DocumentTags, DocumentTagRel). A document is given by its DOC_ID as doc_id. The devices that
 * hold a document (DocumentManagedDeviceRel) are told to sync their documents (SyncDocuments)
 * when its tags change.
 */
public class DocFacade {

    /**
     * Folder name handed to checkAndCreateMdmProfileDir, with the customer and document ids, when
     * a server copy is stored.
     */
    private static final String DOCS_FOLDER = "documents";

    /**
     * The customer's document the path names (doc_id; COM0008 when it is not the customer's), else
     * its documents, only those of the doc_type or carrying the tag_id when the request gives one:
     * docs and doc_count.
     */
    public JSONObject getDoc(JSONObject request, HashMap<String, Object> params) throws APIHTTPException {
        Long customerId = APIUtil.getCustomerID(request);
        Long docId = APIUtil.getResourceID(request, DocAPIConstants.DOC_ID);
        try {
            // A positive doc_id means the path names one document; anything else lists the
            // customer's documents.
            if (docId > 0) {
                return getCustomerDoc(customerId, docId);
            }
            Criteria criteria = new Criteria(Column.getColumn("DocumentDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            Object docType = params == null ? null : params.get(DocAPIConstants.DOC_TYPE);
            if (docType != null) {
                // doc_type is parsed from its text form; a non-numeric value fails the parse and
                // is answered as COM0004.
                criteria = criteria.and(new Criteria(Column.getColumn("DocumentDetails", "DOC_TYPE"), Integer.valueOf(docType.toString()), QueryConstants.EQUAL));
            }
            DataObject dataObject = DataAccess.get(getDocQuery(criteria));
            Object tagId = params == null ? null : params.get(DocAPIConstants.TAG_ID);
            JSONArray docs = new JSONArray();
            for (Iterator<Row> rows = dataObject.getRows("DocumentDetails"); rows.hasNext(); ) {
                JSONObject doc = toJSON(dataObject, rows.next());
                // The tag filter runs here on the built JSON rather than in the query, because
                // filtering the left-joined query on TAG_ID would drop the document's other tags
                // from its answer.
                if (tagId == null || hasTag(doc, Long.valueOf(tagId.toString()))) {
                    docs.put(doc);
                }
            }
            JSONObject response = new JSONObject();
            response.put(DocAPIConstants.DOCS, docs);
            // doc_count counts the documents left after the tag filter, not all of the customer's
            // documents.
            response.put(DocAPIConstants.DOC_COUNT, docs.length());
            return response;
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            DocMgmt.logger.log(Level.SEVERE, "Exception while reading the documents of customer " + customerId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Adds a document of the customer from an uploaded file (file_id, required; COM0008 when it
     * is not the customer's), named doc_name (the file's name without its extension by default),
     * of doc_type and repository_type (0 when not given), with the tags named in tags; or, when
     * the path names a document (doc_id), renames it (doc_name) and replaces its file when a
     * file_id is given. Answers the document as stored.
     */
    public JSONObject addOrUpdateDoc(JSONObject request) throws APIHTTPException {
        Long customerId = APIUtil.getCustomerID(request);
        Long docId = APIUtil.getResourceID(request, DocAPIConstants.DOC_ID);
        JSONObject body = request.optJSONObject("msg_body");
        if (body == null) {
            body = new JSONObject();
        }
        // Only an update may leave out file_id; a new document needs a file.
        if (docId <= 0 && !body.has(DocAPIConstants.FILE_ID)) {
            throw new APIHTTPException("COM0005", new Object[]{DocAPIConstants.FILE_ID});
        }
        JSONObject file = null;
        if (body.has(DocAPIConstants.FILE_ID)) {
            // The lookup is scoped to this customer; a null answer is reported as COM0008 with the
            // given file_id.
            file = FileUploadManager.getFileDetails(body.getLong(DocAPIConstants.FILE_ID), customerId);
            if (file == null) {
                throw new APIHTTPException("COM0008", new Object[]{DocAPIConstants.FILE_ID + " - " + body.get(DocAPIConstants.FILE_ID)});
            }
        }
        try {
            Row docRow;
            DataObject dataObject;
            if (docId > 0) {
                // Ownership check only: its answer is discarded, and the plain DocumentDetails row
                // is read again, without the joined tag tables, for the update.
                getCustomerDoc(customerId, docId);
                dataObject = DataAccess.get("DocumentDetails", new Criteria(Column.getColumn("DocumentDetails", "DOC_ID"), docId, QueryConstants.EQUAL));
                docRow = dataObject.getFirstRow("DocumentDetails");
            } else {
                dataObject = new WritableDataObject();
                docRow = new Row("DocumentDetails");
                docRow.set("CUSTOMER_ID", customerId);
                docRow.set("DOC_TYPE", body.optInt(DocAPIConstants.DOC_TYPE, 0));
                docRow.set("REPOSITORY_TYPE", body.optInt(DocAPIConstants.REPOSITORY_TYPE, 0));
            }
            // For an update, an empty name keeps the stored name; the file's name is used as a
            // default only for a new document.
            String name = body.optString(DocAPIConstants.DOC_NAME, "").trim();
            if (name.isEmpty() && file != null && docId <= 0) {
                // Strips the last extension only: report.final.pdf gives report.final, README
                // stays README, and .profile gives an empty name, in which case DOC_NAME is left
                // unset.
                name = file.getString("file_name").replaceFirst("\\.[^.]*$", "");
            }
            if (!name.isEmpty()) {
                docRow.set("DOC_NAME", name);
            }
            if (file != null) {
                docRow.set("MIME_TYPE", file.opt("content_type"));
                // SIZE is the byte length of the uploaded file at file_path, which File.length
                // reports as 0 if no file is there.
                docRow.set("SIZE", new File(file.getString("file_path")).length());
            }
            // UPDATED_TIME changes on every save, even a rename alone.
            docRow.set("UPDATED_TIME", System.currentTimeMillis());
            if (docId > 0) {
                dataObject.updateRow(docRow);
                DataAccess.update(dataObject);
            } else {
                dataObject.addRow(docRow);
                DataAccess.add(dataObject);
                // The generated DOC_ID is read back from the added row; the server copy and the
                // tags below need it.
                docId = (Long) docRow.get("DOC_ID");
            }
            if (file != null) {
                // The server copy is stored only when a file was given; a rename alone keeps the
                // stored copy and checksum.
                storeServerCopy(customerId, docId, file);
            }
            JSONArray tags = body.optJSONArray(DocAPIConstants.TAGS);
            // Tags are given by name and created when missing; they are only added, so a tag the
            // document carries but the list omits stays on it.
            if (tags != null) {
                List<Long> tagIds = new ArrayList<Long>();
                for (int i = 0; i < tags.length(); i++) {
                    tagIds.add(getOrAddTag(customerId, tags.getString(i)));
                }
                associateTags(singletonList(docId), tagIds);
            }
            DocMgmt.logger.log(Level.INFO, "Document {0} of customer {1} saved", new Object[]{docId, customerId});
            // The answer is read back from the database so it shows the stored values and the full
            // tag list.
            return getCustomerDoc(customerId, docId);
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            DocMgmt.logger.log(Level.SEVERE, "Exception while saving a document of customer " + customerId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Removes the customer's document the path names (doc_id; COM0008 when it is not the
     * customer's) with its tags; its server copy goes with the repository clean up
     * (DocMgmtDataHandler.cleanUpDocRepo).
     */
    public void deleteDoc(JSONObject request) throws APIHTTPException {
        Long customerId = APIUtil.getCustomerID(request);
        Long docId = APIUtil.getResourceID(request, DocAPIConstants.DOC_ID);
        // Runs outside the try, so COM0008 for a missing or foreign document reaches the caller
        // unchanged.
        getCustomerDoc(customerId, docId);
        try {
            // The document's tag links are removed before its DocumentDetails row.
            DataAccess.delete("DocumentTagRel", new Criteria(Column.getColumn("DocumentTagRel", "DOC_ID"), docId, QueryConstants.EQUAL));
            DataAccess.delete("DocumentDetails", new Criteria(Column.getColumn("DocumentDetails", "DOC_ID"), docId, QueryConstants.EQUAL));
            DocMgmt.logger.log(Level.INFO, "Document {0} of customer {1} removed", new Object[]{docId, customerId});
        } catch (Exception ex) {
            DocMgmt.logger.log(Level.SEVERE, "Exception while removing document " + docId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Adds (task association) or removes (task disassociation) the tags (tag ids; to add, the
     * customer's, COM0008 for another) of the body to or from the customer's documents of the body
     * (docs; COM0008 for one that is not the customer's), and tells the devices holding those
     * documents to sync them. Answers the documents and the devices told, as docs and devices.
     */
    public JSONObject bulkTagging(JSONObject request) throws Exception {
        Long customerId = APIUtil.getCustomerID(request);
        JSONObject body = request.optJSONObject("msg_body");
        // Both docs and tags must be present; either one missing is COM0005 naming both.
        if (body == null || !body.has(DocAPIConstants.DOCS) || !body.has(DocAPIConstants.TAGS)) {
            throw new APIHTTPException("COM0005", new Object[]{DocAPIConstants.DOCS + ", " + DocAPIConstants.TAGS});
        }
        // A non-numeric entry makes getLong throw, and that exception leaves this method as is.
        List<Long> docIds = toLongList(body.getJSONArray(DocAPIConstants.DOCS));
        List<Long> tagIds = toLongList(body.getJSONArray(DocAPIConstants.TAGS));
        // Every document is checked before anything changes, so one foreign or missing id rejects
        // the whole request.
        for (Long docId : docIds) {
            getCustomerDoc(customerId, docId);
        }
        // Only disassociation, in any letter case, removes; a missing task or any other value
        // adds.
        String task = body.optString(DocAPIConstants.TASK, DocAPIConstants.ASSOCIATION);
        if (DocAPIConstants.DISASSOCIATION.equalsIgnoreCase(task)) {
            // One delete removes every pair of a listed document and a listed tag; pairs that do
            // not exist simply match nothing.
            DataAccess.delete("DocumentTagRel", new Criteria(Column.getColumn("DocumentTagRel", "DOC_ID"), docIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("DocumentTagRel", "TAG_ID"), tagIds.toArray(), QueryConstants.IN)));
        } else {
            for (Long tagId : tagIds) {
                // All tags are checked before any link is added, so one foreign or missing tag id
                // adds nothing.
                if (DataAccess.get("DocumentTags", new Criteria(Column.getColumn("DocumentTags", "TAG_ID"), tagId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("DocumentTags", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))).isEmpty()) {
                    throw new APIHTTPException("COM0008", new Object[]{DocAPIConstants.TAG_ID + " - " + tagId});
                }
            }
            associateTags(docIds, tagIds);
        }
        // Devices are collected after the change, on both paths, from every device holding any of
        // the documents.
        DocTagModel tagModel = new DocTagModel(getDevicesHoldingDocs(docIds), docIds);
        notifyDevices(tagModel.getToBeNotifiedDeviceList());
        JSONObject response = new JSONObject();
        response.put(DocAPIConstants.DOCS, new JSONArray(tagModel.getDocsList()));
        response.put(DocAPIConstants.DEVICES, new JSONArray(tagModel.getToBeNotifiedDeviceList()));
        return response;
    }

    /** The number of the customer's documents, as doc_count. */
    public JSONObject getDocCounts(JSONObject request) throws APIHTTPException {
        Long customerId = APIUtil.getCustomerID(request);
        try {
            DataObject dataObject = DataAccess.get("DocumentDetails", new Criteria(Column.getColumn("DocumentDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            JSONObject response = new JSONObject();
            // An empty result may hold no DocumentDetails table, hence the containsTable check
            // that gives 0.
            response.put(DocAPIConstants.DOC_COUNT, dataObject.containsTable("DocumentDetails") ? dataObject.size("DocumentDetails") : 0);
            return response;
        } catch (Exception ex) {
            DocMgmt.logger.log(Level.SEVERE, "Exception while counting the documents of customer " + customerId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Matching on both DOC_ID and CUSTOMER_ID makes another customer's document look the same as a
     * missing one: COM0008.
     */
    private JSONObject getCustomerDoc(Long customerId, Long docId) throws APIHTTPException {
        try {
            DataObject dataObject = DataAccess.get(getDocQuery(new Criteria(Column.getColumn("DocumentDetails", "DOC_ID"), docId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("DocumentDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))));
            Row docRow = dataObject.getFirstRow("DocumentDetails");
            if (docRow == null) {
                throw new APIHTTPException("COM0008", new Object[]{DocAPIConstants.DOC_ID + " - " + docId});
            }
            return toJSON(dataObject, docRow);
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            DocMgmt.logger.log(Level.SEVERE, "Exception while reading document " + docId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Left joins keep documents with no tags; a document with three tags brings one
     * DocumentDetails row, three DocumentTagRel rows and their DocumentTags rows into the same
     * DataObject.
     */
    private static SelectQuery getDocQuery(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DocumentDetails"));
        query.addJoin(new Join("DocumentDetails", "DocumentTagRel", new String[]{"DOC_ID"}, new String[]{"DOC_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("DocumentTagRel", "DocumentTags", new String[]{"TAG_ID"}, new String[]{"TAG_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("DocumentDetails", "*"));
        query.addSelectColumn(Column.getColumn("DocumentTagRel", "*"));
        query.addSelectColumn(Column.getColumn("DocumentTags", "*"));
        query.setCriteria(criteria);
        return query;
    }

    /**
     * The DataObject may hold many documents, so tag links are picked by this row's DOC_ID; a link
     * with no matching DocumentTags row gives a null tag_name.
     */
    private static JSONObject toJSON(DataObject dataObject, Row docRow) throws Exception {
        Object docId = docRow.get("DOC_ID");
        JSONObject doc = new JSONObject();
        doc.put(DocAPIConstants.DOC_ID, docId);
        doc.put(DocAPIConstants.DOC_NAME, docRow.get("DOC_NAME"));
        doc.put(DocAPIConstants.DOC_TYPE, docRow.get("DOC_TYPE"));
        doc.put(DocAPIConstants.MIME_TYPE, docRow.get("MIME_TYPE"));
        doc.put(DocAPIConstants.REPOSITORY_TYPE, docRow.get("REPOSITORY_TYPE"));
        doc.put(DocAPIConstants.SIZE, docRow.get("SIZE"));
        doc.put(DocAPIConstants.UPDATED_TIME, docRow.get("UPDATED_TIME"));
        JSONArray tags = new JSONArray();
        // When no document in the result has a tag, the DataObject holds no DocumentTagRel table
        // at all.
        if (dataObject.containsTable("DocumentTagRel")) {
            for (Iterator<Row> rels = dataObject.getRows("DocumentTagRel", new Criteria(Column.getColumn("DocumentTagRel", "DOC_ID"), docId, QueryConstants.EQUAL)); rels.hasNext(); ) {
                Object tagId = rels.next().get("TAG_ID");
                Row tagRow = dataObject.getRow("DocumentTags", new Criteria(Column.getColumn("DocumentTags", "TAG_ID"), tagId, QueryConstants.EQUAL));
                JSONObject tag = new JSONObject();
                tag.put(DocAPIConstants.TAG_ID, tagId);
                tag.put(DocAPIConstants.TAG_NAME, tagRow == null ? null : tagRow.get("TAG_NAME"));
                tags.put(tag);
            }
        }
        doc.put(DocAPIConstants.TAGS, tags);
        return doc;
    }

    private static boolean hasTag(JSONObject doc, Long tagId) {
        JSONArray tags = doc.getJSONArray(DocAPIConstants.TAGS);
        for (int i = 0; i < tags.length(); i++) {
            // optLong gives 0 for an entry without tag_id, so such an entry matches only a tag_id
            // of 0.
            if (tagId.equals(tags.getJSONObject(i).optLong(DocAPIConstants.TAG_ID))) {
                return true;
            }
        }
        return false;
    }

    /** Copies the uploaded file into the document's folder and records it with its checksum. */
    private static void storeServerCopy(Long customerId, Long docId, JSONObject file) throws Exception {
        // The target folder comes from checkAndCreateMdmProfileDir for the customer, the documents
        // folder and this document's id.
        String folder = MDMMetaDataUtil.checkAndCreateMdmProfileDir(customerId, DOCS_FOLDER, docId);
        // getName drops any directory part of the uploaded name, so the copy lands inside that
        // folder.
        File target = new File(folder, new File(file.getString("file_name")).getName());
        // REPLACE_EXISTING lets a re-upload with the same file name overwrite the earlier copy.
        Files.copy(new File(file.getString("file_path")).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The checksum is taken of the copy just written, not of the upload.
        String checksum = ChecksumProvider.getInstance().GetSHA256CheckSum(target.getPath());
        DataObject dataObject = DataAccess.get("ServerDocDetails", new Criteria(Column.getColumn("ServerDocDetails", "DOC_ID"), docId, QueryConstants.EQUAL));
        Row row = dataObject.getFirstRow("ServerDocDetails");
        // Each document has one ServerDocDetails row: it is added with the first file and updated
        // with the new path and checksum when the file is replaced.
        if (row == null) {
            row = new Row("ServerDocDetails");
            row.set("DOC_ID", docId);
            row.set("LOCATION_PATH", target.getPath());
            row.set("CHECKSUM", checksum);
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } else {
            row.set("LOCATION_PATH", target.getPath());
            row.set("CHECKSUM", checksum);
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        }
    }

    /** The customer's tag of the name, added when it has none. */
    private static Long getOrAddTag(Long customerId, String tagName) throws Exception {
        // The name is matched as passed, and addOrUpdateDoc does not trim tag names before
        // calling.
        Criteria criteria = new Criteria(Column.getColumn("DocumentTags", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DocumentTags", "TAG_NAME"), tagName, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get("DocumentTags", criteria);
        Row row = dataObject.getFirstRow("DocumentTags");
        if (row == null) {
            dataObject = new WritableDataObject();
            row = new Row("DocumentTags");
            row.set("CUSTOMER_ID", customerId);
            row.set("TAG_NAME", tagName);
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        }
        // For a new tag, the TAG_ID generated on add is read from the row.
        return (Long) row.get("TAG_ID");
    }

    /** Adds the tags the documents do not carry yet. */
    private static void associateTags(List<Long> docIds, List<Long> tagIds) throws Exception {
        // The existing links of all the documents are read once, and each document and tag pair is
        // then checked against them in memory.
        DataObject existing = DataAccess.get("DocumentTagRel", new Criteria(Column.getColumn("DocumentTagRel", "DOC_ID"), docIds.toArray(), QueryConstants.IN));
        DataObject added = new WritableDataObject();
        long now = System.currentTimeMillis();
        for (Long docId : docIds) {
            for (Long tagId : tagIds) {
                Criteria same = new Criteria(Column.getColumn("DocumentTagRel", "DOC_ID"), docId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("DocumentTagRel", "TAG_ID"), tagId, QueryConstants.EQUAL));
                // Checking added as well keeps a repeated tag id to one new link. With docs [1,
                // 2], tags [7, 8] and doc 1 already carrying 7, the rows added are (1, 8), (2, 7)
                // and (2, 8).
                if (existing.getRow("DocumentTagRel", same) == null && added.getRow("DocumentTagRel", same) == null) {
                    Row row = new Row("DocumentTagRel");
                    row.set("DOC_ID", docId);
                    row.set("TAG_ID", tagId);
                    row.set("MODIFIED_TIME", now);
                    added.addRow(row);
                }
            }
        }
        // Nothing is written when every pair already exists.
        if (!added.isEmpty()) {
            DataAccess.add(added);
        }
    }

    private static List<Long> getDevicesHoldingDocs(List<Long> docIds) throws Exception {
        DataObject dataObject = DataAccess.get("DocumentManagedDeviceRel", new Criteria(Column.getColumn("DocumentManagedDeviceRel", "DOC_ID"), docIds.toArray(), QueryConstants.IN));
        List<Long> devices = new ArrayList<Long>();
        for (Iterator<Row> rows = dataObject.getRows("DocumentManagedDeviceRel"); rows.hasNext(); ) {
            // A device holding several of the documents is listed once, in first-seen order.
            Long deviceId = (Long) rows.next().get("MANAGEDDEVICE_ID");
            if (!devices.contains(deviceId)) {
                devices.add(deviceId);
            }
        }
        return devices;
    }

    /** Queues SyncDocuments for the devices and wakes them, by platform. */
    private static void notifyDevices(List<Long> devices) {
        // No devices means no command and no notification.
        if (devices.isEmpty()) {
            return;
        }
        // The sync command is queued for all the devices first; the notifications that follow only
        // wake them.
        DeviceCommandRepository.getInstance().addContentSyncCommand(devices, 1);
        // Devices are split by platform because each notification call takes one platform type,
        // read from the map key as a number.
        Map byPlatform = ManagedDeviceHandler.getInstance().getPlatformBasedMemberId(devices);
        for (Object platform : byPlatform.keySet()) {
            NotificationHandler.getInstance().addNotification(new ArrayList((java.util.Collection) byPlatform.get(platform)), ((Number) platform).intValue());
        }
    }

    private static List<Long> toLongList(JSONArray array) {
        List<Long> list = new ArrayList<Long>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getLong(i));
        }
        return list;
    }

    /**
     * A mutable list holding the one id, so a single document can go through associateTags.
     */
    private static List<Long> singletonList(Long value) {
        List<Long> list = new ArrayList<Long>();
        list.add(value);
        return list;
    }
}
