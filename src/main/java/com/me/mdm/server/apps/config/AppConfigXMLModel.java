/*
 * Mutable holder for one app configuration XML file, carrying the customer, file, package, label,
 * template, profile and collection ids, the raw XML bytes, a file path and two flags. Every field
 * starts as null or false until a caller sets it. Jackson maps only fileId to a different JSON
 * name ("file_id"). The directory and file names have getters but no setters, so they always keep
 * their defaults.
 */
package com.me.mdm.server.apps.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AppConfigXMLModel {
    private Long customerId = null;
    /**
     * Jackson reads and writes this field under the JSON key "file_id" rather than "fileId".
     */
    @JsonProperty("file_id")
    private Long fileId  = null;
    private Long packageId = null;
    /**
     * Neither this nor fileName has a setter, so every instance reports "appconfigXML" and
     * "appConfig.xml".
     */
    private String DirName = "appconfigXML";
    private String fileName = "appConfig.xml";
    private String filePath =  null;
    private boolean isPreviousXMLFound = false;
    /**
     * The setter stores the array it is given and the getter returns that same array, so a change
     * made through either reference shows up in both.
     */
    private byte[] XMLData = null;
    private boolean status = false;
    private Long labelId = null;
    private Long appConfigTemplateId=null;
    private Long profileId = null;
    private Long collectionId = null;

    public Long getProfileId ()
    {
        return profileId;
    }

    public void setProfileId (Long profileId)
    {
        this.profileId = profileId;
    }

    public Long getCollectionId ()
    {
        return collectionId;
    }

    public void setCollectionId (Long collectionId)
    {
        this.collectionId = collectionId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public Long getPackageId() {
        return packageId;
    }

    public void setPackageId(Long packageId) {
        this.packageId = packageId;
    }

    public boolean isPreviousXMLFound() {
        return isPreviousXMLFound;
    }

    public void setPreviousXMLFound(boolean previousXMLFound) {
        isPreviousXMLFound = previousXMLFound;
    }

    public byte[] getXMLData() {
        return XMLData;
    }

    public void setXMLData(byte[] XMLData) {
        this.XMLData = XMLData;
    }

    public String getDirName() {
        return DirName;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    public Long getAppConfigTemplateId() {
        return appConfigTemplateId;
    }

    public void setAppConfigTemplateId(Long appConfigTemplateId) {
        this.appConfigTemplateId = appConfigTemplateId;
    }
}
