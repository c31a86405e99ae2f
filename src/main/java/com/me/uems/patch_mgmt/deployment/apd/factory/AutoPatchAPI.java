package com.me.uems.patch_mgmt.deployment.apd.factory;

import com.lowagie.text.Document;

import org.json.JSONObject;

/**
 * Report and task-alert hooks for auto patch deployment tasks. The report setters write into the
 * given iText Document for the task identified by taskId.
 */
public interface AutoPatchAPI {

    /**
     * Method to set download data to Patch Deploy Task report. <br> 
     * @param document
     * @param taskId
     */
    void setAPDTaskDownloadData(final Document document, final Long taskId);
    
    /**
     * Method to set direct download data to Patch Deploy Task. <br>
     * @param document
     * @param taskId
     */
    void setAPDTaskDirectDownloadData(final Document document, final Long taskId);

    /**
     * Method to set dep file download failed details to Patch Deploy Task report. <br> 
     * @param document
     * @param taskId
     */
    void setAPDTaskDepFileFailedData(final Document document, final Long taskId);
    /**
     * Takes the same arguments as setAPDTaskDepFileFailedData and writes into the same kind of
     * report document.
     */
    public void setAPDTaskDSDepFileFailedData(final Document document, final Long taskId);
    /**
     * Method to get download failed file count for TaskAlert <br>
     * @param collectionId
     * @param taskId
     * @throws Exception
     */
    JSONObject getDloadFailedFileCountJsonForTaskAlert(Long collectionId,  long taskId) throws Exception;
    /**
     * Method to get download patch count for TaskAlert <br>
     * @param collectionId
     * @param taskId
     * @param dloadTabId
     * @throws Exception
     */
    JSONObject getDloadPatchCountJsonForTaskAlert(Long collectionId,  long taskId, int dloadTabId) throws Exception;
    /**
     * Returns Download Progress Tab Present or not <br>
     */
    boolean isDepDownloadTabPresent(final long taskId, final Integer collectionId);
}
