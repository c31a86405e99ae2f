/*
 * Mutable carrier for one package download, holding the package id and name, a file name, a
 * download path and a store file path in public fields set by one constructor.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model;

public class RedhatPackageDownloadRequest {
    public Long packageId;
    public String packageName;
    public String fileName;
    public String downloadPath;
    public String storeFilePath;

    public RedhatPackageDownloadRequest(Long packageId, String packageName, String fileName, String downloadPath, String storeFilePath) {
        this.packageId = packageId;
        this.packageName = packageName;
        this.fileName = fileName;
        this.downloadPath = downloadPath;
        this.storeFilePath = storeFilePath;
    }
}
