/*
 * Metadata of one stored product file: its MD5 hex digest, the version whose storage folder holds
 * the compressed data, and its compressed and unpacked sizes.
 */
package com.alnoro.xjet.product;

import java.io.Serializable;

/**
 * A file entry within a product. Models an entry of the entries.json map.
 *
 * Ex.:
 * <pre>
 * {
 *   "md5sum": "0427b4b647738a756c1ab13f8030eb59",
 *   "version": "3.5.0",
 *   "downloadSize": 2846364,
 *   "diskSize": 2846364
 * }
 * </pre>
 */
public class FileEntry implements Serializable {


    private String md5sum;

    /**
     * For files reused unchanged, the uploader keeps the earlier version here, so it names where
     * the data lives rather than the release listing the file.
     */
    private Version version;

    /** Compressed size of file */
    private long downloadSize;

    /** Uncompressed size of file after unpacking */
    private long diskSize;

    /**
     * The no-argument constructor and setters allow a bean-style JSON mapper to build entries from
     * entries.json.
     */
    public FileEntry() {

    }

    /**
     * Parameter order puts diskSize before downloadSize, the reverse of the field declarations.
     */
    public FileEntry(String md5sum, Version version, long diskSize, long downloadSize) {
        super();
        this.diskSize = diskSize;
        this.downloadSize = downloadSize;
        this.md5sum = md5sum;
        this.version = version;
    }

    @Override
    public String toString() {
        // Numbers are quoted too, so the text resembles the JSON form but is not identical to it.
        StringBuilder sb = new StringBuilder("{ ");
        sb.append("md5sum: \"");
        sb.append(md5sum);

        sb.append("\", version: \"");
        sb.append(version);

        sb.append("\", downloadSize: \"");
        sb.append(downloadSize);

        sb.append("\", diskSize: \"");
        sb.append(diskSize);

        sb.append("\"}");
        return sb.toString();
    }

    public void setMd5sum(String md5sum) {
        this.md5sum = md5sum;
    }

    public String getMd5sum() {
        return md5sum;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public Version getVersion() {
        return version;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public long getDiskSize() {
        return diskSize;
    }

    public void setDiskSize(long diskSize) {
        this.diskSize = diskSize;
    }
}
