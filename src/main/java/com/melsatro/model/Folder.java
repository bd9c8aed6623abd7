package com.melsatro.model;

/**
 * One folder holding songs. rootFolderPath is the parent path and ends with "/", so the full path
 * of the folder is rootFolderPath + rootFolderName.
 */
public class Folder {
    private String rootFolderName;
    private String rootFolderPath;
    private int count;

    public Folder(String rootFolderName, String rootFolderPath, int count) {
        this.rootFolderName = rootFolderName;
        this.rootFolderPath = rootFolderPath;
        this.count = count;
    }

    public String getRootFolderName() {
        return this.rootFolderName;
    }

    public String getRootFolderPath() {
        return this.rootFolderPath;
    }

    public int getCount() {
        return this.count;
    }
}
