/*
 * Mutable carrier for one patch download, holding patch and language ids, patch and file names,
 * download and store paths, and checksum details in public fields set by one all-argument
 * constructor.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model;

public class RedhatPatchDownloadRequest {
    public Long patchId;
    public Integer languageId;
    public String patchName;
    public String fileName;
    /**
     * Stored as given: nothing here ties checksumEnabled or isValRequired to whether checksum or
     * checksumType is set.
     */
    public boolean checksumEnabled;
    public boolean isValRequired;
    public String checksum;
    public String checksumType;
    /**
     * Kept as text and neither parsed nor checked here.
     */
    public String lastModifiedTime;
    public String downloadPath;
    public String storeFilePath;

    public RedhatPatchDownloadRequest(Long patchId, Integer languageId, String patchName, String fileName, boolean checksumEnabled, boolean isValRequired, String checksum, String checksumType, String lastModifiedTime, String downloadPath, String storeFilePath) {
        this.patchId = patchId;
        this.languageId = languageId;
        this.patchName = patchName;
        this.fileName = fileName;
        this.checksumEnabled = checksumEnabled;
        this.isValRequired = isValRequired;
        this.checksum = checksum;
        this.checksumType = checksumType;
        this.lastModifiedTime = lastModifiedTime;
        this.downloadPath = downloadPath;
        this.storeFilePath = storeFilePath;
    }
}
