/*
 * Holds the string and numeric constants shared by the patch upload API: request parameter names,
 * the endpoint media type, storage module name, checksum type codes, upload modes and message
 * keys.
 */
package com.me.uems.patch_mgmt.upload.constants;

public class PatchUploadConstants {

    public static final String UPLOAD_PATH = "/upload";
    public static final String PROCESS_UPLOAD_DATA = "/processUploadData";
    /**
     * These are the form field names the controller passes to request.getParameter, so each must
     * match the name the client sends.
     */
    public static final String PATCH_ID = "patchId";
    public static final String PATCH_NAME = "patchName";
    public static final String LANGUAGE_ID = "languageId";
    public static final String UPLOAD_OPTION = "uploadOption";
    public static final String CHECKSUM = "checksum";
    public static final String CHECKSUM_TYPE = "checksumType";
    public static final String FILE_ID = "fileID";
    public static final String PATH = "path";
    public static final String MULTIPART_FORM_DATA = "multipart/form-data";
    public static final String APPLICATION_PROCESS_UPLOAD_DATA = "application/processUploadData.v1+json";

    public static final String STORE_DIRECTORY = "STOREDIR";
    /**
     * Module name the controller passes to the storage quota check for uploaded patch files.
     */
    public static final String PATCH_MGMT = "PatchMgmt";
    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA1";
    public static final String SHA256= "SHA256";
    /**
     * String forms of the checksum type codes, with the same numbers as the int constants below:
     * MD5 is 1, SHA1 is 2 and SHA256 is 3.
     */
    public static final String MD5_VALUE = "1";
    public static final String SHA1_VALUE = "2";
    public static final String SHA256_VALUE = "3";
    public static final String DIRECT_DOWNLOAD_ENABLED = "1";
    public static final String DIRECT_DOWNLOAD_DISABLED = "0";
    public static final String WITH_CHECKSUM = "uploadPatch.withChecksum.";
    public static final String WITHOUT_CHECKSUM = "uploadPatch.withoutChecksum";
    public static final String WITH_CHECKSUM_NEGATIVE = "uploadPatch.withChecksumNegative";
    public static final String WITHOUT_CHECKSUM_NEGATIVE = "uploadPatch.withoutChecksumNegative";
    public static final String DS_DIRECT_DOWNLOAD_ENABLE = "uploadPatch.dsdirectdownloadenable";
    /**
     * Numeric upload modes, numbered 0 to 2. The controller only parses uploadOption to an Integer
     * and does not check it against these values.
     */
    public static final int UPLOAD_PATCH_FILE_UPLOAD = 0;
    public static final int UPLOAD_PATCH_EXTERNAL_URL = 1;
    public static final int UPLOAD_PATCH_NETWORK_SHARE = 2;
    public static final int UPLOAD_PATCH_CHECKSUM_TYPE_MD5 = 1;
    public static final int UPLOAD_PATCH_CHECKSUM_TYPE_SHA1 = 2;
    public static final int UPLOAD_PATCH_CHECKSUM_TYPE_SHA256 = 3;
    public static final String UPLOAD_PATCH_CHECKSUM_TYPE_MD5_STRING = "MD5";
    public static final String UPLOAD_PATCH_CHECKSUM_TYPE_SHA1_STRING = "SHA1";
    public static final String UPLOAD_PATCH_CHECKSUM_TYPE_SHA256_STRING = "SHA256";

    public static final String PATCH_UPLOAD_MODULE_NAME = "PatchMgmt";
    public static final String PATCH_UPLOAD_FEATURE_NAME = "UploadPatch";
    public static final String PATCH_UPLOAD = "UploadPatchEnabled";

}
