package com.me.mdm.files;

import com.adventnet.persistence.Row;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.mdm.core.security.MDMSecurityException;
import com.me.mdm.files.security.SecureFile;
import com.me.mdm.files.security.SecureFileValidationRule;
import com.me.mdm.files.security.SingleDirectoryValidationRule;
import com.me.mdm.files.security.WhitelistedDirectoryValidationRule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.tika.Tika;
import org.json.JSONObject;

/**
 * The files MDM keeps: checks of the paths it is given, copies and deletes, and the files added through the
 * API, which are kept under the API download folder and registered (module MDM) in the product's file
 * register.
 */
public class FileFacade {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    public static final List<String> CONTENT_TYPE_ZIPS = Arrays.asList("application/zip", "application/x-zip-compressed");

    private static final String MODULE_NAME = "MDM";

    private static final FileFacade INSTANCE = new FileFacade();

    public static FileFacade getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the path is free of traversal: true when no element of it is "..", false for a null path.
     */
    public boolean testForPathTraversal(String path) {
        if (path == null || path.indexOf('\0') >= 0) {
            return false;
        }
        for (String element : path.split("[/\\\\]")) {
            if ("..".equals(element.trim())) {
                return false;
            }
        }
        return true;
    }

    public void throwExceptionIfPathTraversalDetected(String path, String caller) throws MDMSecurityException {
        if (!testForPathTraversal(path)) {
            throw new MDMSecurityException(MDMSecurityException.PATH_TRAVERSAL, caller);
        }
    }

    /**
     * Whether the path may be deleted: free of traversal and inside one of the folders MDM keeps files in.
     */
    public boolean isSafePathToDelete(String path) {
        if (!testForPathTraversal(path)) {
            return false;
        }
        try {
            new SecureFile(path, SecureFileValidationRule.getWhiteListedDirectoryValidationRule(WhitelistedDirectoryValidationRule.ALL_ALLOWED));
            return true;
        } catch (IllegalArgumentException ex) {
            LOGGER.log(Level.WARNING, "Refusing to delete {0}: outside the MDM folders", path);
            return false;
        }
    }

    /**
     * Deletes the file, or the folder with all it holds. Returns whether it is gone.
     */
    public boolean deleteFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        boolean deleted = FileUtils.deleteQuietly(file);
        if (!deleted) {
            LOGGER.log(Level.WARNING, "Cannot delete {0}", path);
        }
        return deleted;
    }

    /**
     * Where the file registered under the id lies on disk; null when no file has the id.
     */
    public String getLocalPathForFileID(Long fileID) throws Exception {
        return FileAccess.getFilePath(fileID);
    }

    /**
     * Copies the file at the source path to the destination, when the source's content is of one of the types.
     */
    public void writeFile(SecureFile destination, String sourcePath, List contentTypes) throws Exception {
        File source = new File(sourcePath);
        String contentType = new Tika().detect(source);
        if (contentTypes == null || !(contentTypes.contains(contentType) || contentTypes.contains(baseType(contentType)))) {
            LOGGER.log(Level.WARNING, "Content type {0} of {1} is not allowed", new Object[]{contentType, sourcePath});
            throw new MDMSecurityException(MDMSecurityException.SECURITY_EXCEPTION, "FileFacade.writeFile");
        }
        makeParent(destination);
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void writeFile(SecureFile destination, byte[] content) throws IOException {
        makeParent(destination);
        Files.write(destination.toPath(), content);
    }

    /**
     * Keeps the stream's content as a new file of the request's customer (msg_header.filters.customer_id) and
     * answers its file_id, file_name, content_type and content_length. The request gives file_name and
     * content_type.
     */
    public JSONObject addFile(JSONObject request, InputStream content) throws Exception {
        String fileName = new File(request.optString("file_name", "file")).getName();
        if (fileName.isEmpty() || !testForPathTraversal(fileName)) {
            throw new MDMSecurityException(MDMSecurityException.VULNERABLE_FILENAME, "FileFacade.addFile");
        }
        JSONObject header = request.optJSONObject("msg_header");
        JSONObject filters = header == null ? null : header.optJSONObject("filters");
        Long customerID = filters != null && filters.has("customer_id") ? filters.getLong("customer_id") : null;
        String folder = SecureFileValidationRule.getSingleDirectoryValidationRule(SingleDirectoryValidationRule.API_TEMP_DOWNLOADS_V1)
                .getAuthorizedPaths().get(0) + File.separator + UUID.randomUUID();
        SecureFile file = new SecureFile(folder + File.separator + fileName,
                SecureFileValidationRule.getSingleDirectoryValidationRule(SingleDirectoryValidationRule.API_TEMP_DOWNLOADS_V1));
        makeParent(file);
        try (InputStream in = content) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String contentType = request.optString("content_type", new Tika().detect(file));
        FileAccess fileAccess = new FileAccess();
        Row row = fileAccess.constructFileDetailsRow(fileName, file.getPath(), contentType, file.length(), "--", customerID, null, MODULE_NAME);
        Long fileID = fileAccess.addOrUpdateDMFiles(row, null);
        JSONObject response = new JSONObject();
        response.put("file_id", fileID);
        response.put("file_name", fileName);
        response.put("content_type", contentType);
        response.put("content_length", file.length());
        return response;
    }

    private static void makeParent(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create the folder " + parent);
        }
    }

    private static String baseType(String contentType) {
        int parameters = contentType.indexOf(';');
        return (parameters < 0 ? contentType : contentType.substring(0, parameters)).trim();
    }
}
