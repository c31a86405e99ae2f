package com.me.mdm.server.enrollment.admin;

import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An admin enrollment type whose template has a file to download (the ABM public key, the Apple user
 * enrollment discovery JSON), answered Base64 encoded.
 */
public interface AdminEnrollmentDownloadInterface {

    /** Template types whose handler implements this interface. */
    List<Integer> allowedAdminEnrollmentToFetchFileContent = Collections.unmodifiableList(Arrays.asList(10, 13));

    String getEncodedFileContent(EnrollmentTemplateModel enrollTemplateModel) throws Exception;
}
