/*
 * Reads a token upload request: a file id under "file_id" and an array of email strings under
 * "email". Neither value is checked for format here.
 */
package com.me.mdm.server.enrollment.api.model.enrollmenttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DEPTokenUploadModel
{
    /**
     * The array is stored and returned by reference, so a caller's changes made after setEmail
     * show up through getEmail.
     */
    @JsonProperty("email")
    private String[] emailsArr;

    @JsonProperty("file_id")
    private Long fileId;

    public void setEmail(String[] emailsArr)
    {
        this.emailsArr = emailsArr;
    }

    public void setFileId(Long fileId)
    {
        this.fileId = fileId;
    }

    public String[] getEmail()
    {
        return this.emailsArr;
    }

    public Long getFileId()
    {
        return this.fileId;
    }
}
