/*
 * Request model that carries a byte array of JSON data and a file ID, bound by Jackson.
 */
package server.com.me.mdm.server.enrollment.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

/**
 * Jackson skips incoming properties that have no matching field, instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AFWMigrationModel extends BaseAPIModel {

    private byte[] JsonData;

    @JsonProperty("file_id")
    private Long fileId;

    /**
     * Returns the stored array itself, so changes the caller makes to it show up in the model.
     */
    public byte[] getJsonData() {
        return JsonData;
    }

    public void setJsonData(byte[] jsonData) {
        JsonData = jsonData;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }
}
