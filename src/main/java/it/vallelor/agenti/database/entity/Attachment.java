/*
 * Holds one attachment row from the local database: its column names, stored sizes, server-side
 * name and timestamps. Article.setImages combines serverName with getWebpExtension to build the
 * local image and thumbnail file paths.
 */
package it.vallelor.agenti.database.entity;

import java.util.Date;

public class Attachment {

    private int id;
    private String name;
    private int type;
    private int toDownload;
    private String extension;
    private int normalSize;
    private int thumb400size;
    private int normalSizeWebp;
    private int thumb400sizeWebp;
    private String serverName;
    private Date insertDate;
    private Date updateDate;

    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_TODOWNLOAD = "to_download";
    public static final String FIELD_EXTENSION = "extension";
    public static final String FIELD_NORMALSIZE = "normal_size";
    public static final String FIELD_THUMB400SIZE = "thumb400_size";
    public static final String FIELD_NORMALSIZEWEBP = "normal_size_webp";
    public static final String FIELD_THUMB400SIZEWEBP = "thumb400_size_webp";
    public static final String FIELD_SERVERNAME = "server_name";
    public static final String FIELD_INSERTDATE = "insert_date";
    public static final String FIELD_UPDATEDATE = "update_date";
    /**
     * Collects all twelve column-name constants above, in declaration order.
     */
    public static final String[] FIELDS = new String[] {FIELD_ID, FIELD_NAME, FIELD_TYPE, FIELD_TODOWNLOAD, FIELD_EXTENSION, FIELD_NORMALSIZE, FIELD_THUMB400SIZE, FIELD_NORMALSIZEWEBP, FIELD_THUMB400SIZEWEBP, FIELD_SERVERNAME, FIELD_INSERTDATE, FIELD_UPDATEDATE};

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getToDownload() {
        return toDownload;
    }

    public void setToDownload(int toDownload) {
        this.toDownload = toDownload;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Appends ".webp" to the stored extension rather than replacing it, so "png" becomes
     * "png.webp"; a null extension yields "null.webp" through Java string concatenation.
     */
    public String getWebpExtension() {
        return extension + ".webp";
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public int getNormalSize() {
        return normalSize;
    }

    public void setNormalSize(int normalSize) {
        this.normalSize = normalSize;
    }

    public int getThumb400size() {
        return thumb400size;
    }

    public void setThumb400size(int thumb400size) {
        this.thumb400size = thumb400size;
    }

    public int getNormalSizeWebp() {
        return normalSizeWebp;
    }

    public void setNormalSizeWebp(int normalSizeWebp) {
        this.normalSizeWebp = normalSizeWebp;
    }

    public int getThumb400sizeWebp() {
        return thumb400sizeWebp;
    }

    public void setThumb400sizeWebp(int thumb400sizeWebp) {
        this.thumb400sizeWebp = thumb400sizeWebp;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public Date getInsertDate() {
        return insertDate;
    }

    public void setInsertDate(Date insertDate) {
        this.insertDate = insertDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

}
