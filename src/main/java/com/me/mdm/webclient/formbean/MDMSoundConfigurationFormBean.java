/*
 * Turns the ringtone entry of a sound configuration form into a stored payload path.
 * getTransformedFormPropertyValue checks the edited ringtone source and copies it into the
 * collection's ringtone policy folder. It then writes the database-relative path into the payload
 * property and puts the display file name and SHA-256 checksum back into the form data.
 * checkFileSize, validateFileNameLength and getRingtoneFileName support that path.
 */
package com.me.mdm.webclient.formbean;

import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.mdm.core.security.MDMSecurityException;
import com.me.mdm.files.FileFacade;
import com.me.mdm.files.security.SecureFile;
import com.me.mdm.files.security.SecureFileValidationRule;
import com.me.mdm.files.security.SingleDirectoryValidationRule;
import com.me.mdm.files.upload.FileUploadManager;
import com.me.mdm.server.config.PayloadProperty;

import java.io.File;
import java.util.logging.Level;

import org.json.JSONObject;

public class MDMSoundConfigurationFormBean extends MDMDefaultFormBean
{
    /**
     * Ringtone size limit in megabytes, compared against the file's length converted from bytes in
     * checkFileSize.
     */
    public static final int RINGTONE_FILE_SIZE = 2;

    /**
     * Returns false only for a ringtone property whose file was not modified, so the previous path
     * is kept. Every other property, and every handled ringtone change, returns true.
     */
    @Override
    protected boolean getTransformedFormPropertyValue(JSONObject multipleConfigForm, JSONObject dynaFormData, PayloadProperty payloadProperty) throws Exception
    {
        //false means nothing changed add the previous path as value directly
        boolean isRingtoneFileModified = false;

        // optBoolean yields false when the key is absent, so a form without the flag counts as
        // unchanged.
        isRingtoneFileModified = dynaFormData.optBoolean("is_ringtone_audio_file_modified");
        if(payloadProperty.name.contains("RINGTONE_FILEPATH"))
        {
            if(isRingtoneFileModified)
            {
                Long collectionId = multipleConfigForm.optLong("COLLECTION_ID");
                String ringtoneSource = dynaFormData.optString("RINGTONE_FILEPATH");
                String folderPath = ProfileUtil.getMDMPolicyFolderPath(collectionId, "ringtone");
                String folderDBPath = ProfileUtil.getMDMPolicyFileDBPath(collectionId, "ringtone");
                if(!MDMStringUtils.isEmpty(ringtoneSource))
                {
                    // A source path that fails the traversal test is logged and rejected with
                    // MDMSecurityException before any file access.
                    if(!FileFacade.getInstance().testForPathTraversal(ringtoneSource)){
                        logger.log(Level.WARNING, "Attack Attempt, input audio file name was {0}", ringtoneSource);
                        throw new MDMSecurityException("PATH_TRAVERSAL",getClass().getName()+"."+"--");
                    }
                    // The source is wrapped with a rule tied to the API temp downloads directory,
                    // so it is checked against that one location.
                    SecureFile file = new SecureFile(ringtoneSource, SecureFileValidationRule.getSingleDirectoryValidationRule(SingleDirectoryValidationRule.API_TEMP_DOWNLOADS_V1));

                    // checkFileSize also returns true for a file that does not exist, so only an
                    // existing oversized file reaches the exception below.
                    if(checkFileSize(file))
                    {
                        String fileName = file.getName();
                        String targetFile = folderPath+File.separator+fileName;
                        // When the source already sits at the target location, no copy is made and
                        // the value is the folder's database path without the file name appended.
                        if(ringtoneSource.equals(targetFile))
                        {
                            logger.log(Level.INFO,"source equals targetFile");
                            // Backslashes become forward slashes, so a stored path such as a\b
                            // reads a/b.
                            payloadProperty.value = folderDBPath.replaceAll("\\\\","/");
                            return true;
                        }
                        else
                        {
                            logger.log(Level.INFO,"source does not equal targetFile");
                            // The display name comes from the upload record named by
                            // ringtone_audio_file and CUSTOMER_ID, not from the source path.
                            dynaFormData.put("RINGTONE_FILENAME",getRingtoneFileName(dynaFormData.optLong("ringtone_audio_file"),dynaFormData.optLong("CUSTOMER_ID")));
                            boolean upload = ProfileUtil.getInstance().uploadProfileFile(ringtoneSource,folderPath,fileName);
                            if(upload)
                            {
                                if(!MDMStringUtils.isEmpty(fileName))
                                {
                                    folderDBPath+=(File.separator+fileName);
                                }
                                payloadProperty.value= folderDBPath.replaceAll("\\\\","/");
                                // The checksum is read from the copied target file, so it runs
                                // only after a successful upload.
                                String ringtone_file_checksum = ChecksumProvider.getInstance().GetSHA256CheckSum(targetFile);
                                dynaFormData.put("RINGTONE_CHECKSUM",ringtone_file_checksum);
                            }
                            else
                            {
                                throw new Exception("Unable to upload Ringtone audio File ");
                            }
                        }
                    }
                    else
                    {
                        throw new Exception("File size greater than 2MB");
                    }
                }
                else{
                    // An empty source clears the payload value. Name and checksum are set to
                    // JSONObject.NULL so the keys stay present with explicit nulls.
                    payloadProperty.value=null;
                    dynaFormData.put("RINGTONE_FILENAME",JSONObject.NULL);
                    dynaFormData.put("RINGTONE_CHECKSUM",JSONObject.NULL);
                }
            }
            else{
                return false;
            }
        }

        return true;
    }

    /**
     * Example: 3,145,728 bytes is 3.0 MB and fails. 2,097,152 bytes is exactly 2.0 MB and passes,
     * since only sizes above the limit are refused.
     */
    private boolean checkFileSize(File file)
    {
        if(file.exists())
        {
            long fileSizeBytes = file.length();
            double fileSizeMB = fileSizeBytes / (1024.0 * 1024.0);

            if(fileSizeMB > MDMSoundConfigurationFormBean.RINGTONE_FILE_SIZE)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Cuts the base name at the last dot to at most 500 characters and keeps the extension whole.
     * A 600-character base plus ".mp3" becomes its first 500 characters plus ".mp3".
     */
    private String validateFileNameLength(String fileName) {
        int extensionIndex = fileName.lastIndexOf('.');
        String extension = "";
        int maxLength = 500;

        if (extensionIndex != -1)
        {
            extension = fileName.substring(extensionIndex);
            // Truncate the filename up to maxLength or the extension, whichever comes first
            fileName = fileName.substring(0, Math.min(maxLength, extensionIndex));
        } else {
            // If there is no extension, simply truncate the filename to the maximum length
            fileName = fileName.substring(0, Math.min(maxLength, fileName.length()));
        }

        // Concatenate the truncated filename with the extension
        return fileName + extension;
    }

    /**
     * getString throws a JSONException if the upload details carry no file_name.
     */
    private String getRingtoneFileName(Long fileId, Long CustomerId)
    {
        JSONObject fileDetails = FileUploadManager.getFileDetails(fileId, CustomerId);
        return validateFileNameLength(fileDetails.getString("file_name"));
    }
}
