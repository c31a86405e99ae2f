package com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.utils;

/**
 * One metadata file listed in a repository's signed Release file: its path in the repository,
 * size and checksum (OfflineMetaChecksumDetails). Rows read back also carry their id and the
 * repository (OS_REPO) of the release file.
 */
public class MetaDetails {

    private Long id;
    private final Long releaseFileId;
    private String repoName;
    private final String filePath;
    private final Long fileSize;
    private final String checksum;
    private final String checksumType;

    public MetaDetails(Long releaseFileId, String filePath, Long fileSize, String checksum, String checksumType) {
        this.releaseFileId = releaseFileId;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.checksum = checksum;
        this.checksumType = checksumType;
    }

    public MetaDetails(Long id, Long releaseFileId, String repoName, String filePath, Long fileSize, String checksum, String checksumType) {
        this(releaseFileId, filePath, fileSize, checksum, checksumType);
        this.id = id;
        this.repoName = repoName;
    }

    public Long getReleaseFileId() {
        return releaseFileId;
    }

    public String getRepoName() {
        return repoName;
    }

    public String getFilePath() {
        return filePath;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getChecksumType() {
        return checksumType;
    }
}
