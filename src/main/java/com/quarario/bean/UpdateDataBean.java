/*
 * Update information: version number and download address as strings, plus description text.
 */
package com.quarario.bean;

public class UpdateDataBean {

    private String versionNo;
    private String downloadUrl;
    private String description;

    public String getVersionNo() {
        return versionNo;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDescription() {
        return description;
    }
}
