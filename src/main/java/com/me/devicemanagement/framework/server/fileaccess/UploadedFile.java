/*
 * Holds the result of an upload as either a URL or a numeric file ID, together with a checksum.
 * Callers read the values back through getters and can change the URL and checksum later.
 */
package com.me.devicemanagement.framework.server.fileaccess;

public class UploadedFile{

    private String fileURL;
    private String checkSum;
    private Long fileId;
   
    public UploadedFile(String url, String cs) {
        fileURL = url;
        checkSum = cs;
        // Objects built from a URL get a file ID of -1L, so getFileID never returns null for them.
        fileId = -1L;
    }

    /**
     * The URL is left null here, so getURL returns null unless setURL is called later.
     */
    public UploadedFile(Long fileId, String cs) {
        checkSum = cs;
        this.fileId = fileId;
    }
    
    public String getURL() {
        return fileURL;
    }
    
    public Long getFileID() {
      return fileId;
    }
    
    public void setURL(String url) {
    fileURL = url;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String cs) {
        checkSum = cs;
    }

    /**
     * Only the URL and checksum appear here; the file ID is left out.
     */
    @Override public String toString() {
        return "{" + "URL : " + fileURL + " ; " + "CheckSum : " + checkSum + " } ";
    }

}
