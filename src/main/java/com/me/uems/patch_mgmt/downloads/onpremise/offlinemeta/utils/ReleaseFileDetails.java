/*
 * Mutable holder for one release file record: its ID, repository, flavor ID, file path and last
 * modified time. All five are set by the constructor and can be changed through setters.
 */
package com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.utils;

public class ReleaseFileDetails {
    /**
     * Every field is a boxed type, so any of them may be null; the getters return whatever the
     * constructor or a setter stored, with no checks.
     */
    private Long releaseFileId;
    private String osRepo;
    private Integer flavorId;
    private String filePath;
    /**
     * Stored as a Long whose unit this class does not fix; callers set and compare it.
     */
    private Long lastModifiedTime;

    public ReleaseFileDetails(Long releaseFileId, String osRepo, Integer flavorId, String filePath, Long lastModifiedTime) {
        this.releaseFileId = releaseFileId;
        this.osRepo = osRepo;
        this.flavorId = flavorId;
        this.filePath = filePath;
        this.lastModifiedTime = lastModifiedTime;
    }

    public Long getReleaseFileId() {
        return releaseFileId;
    }

    public void setReleaseFileId(Long releaseFileId) {
        this.releaseFileId = releaseFileId;
    }

    public String getOsRepo() {
        return osRepo;
    }

    public void setOsRepo(String osRepo) {
        this.osRepo = osRepo;
    }

    public Integer getFlavorId() {
        return flavorId;
    }

    public void setFlavorId(Integer flavorId) {
        this.flavorId = flavorId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(Long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }
}
