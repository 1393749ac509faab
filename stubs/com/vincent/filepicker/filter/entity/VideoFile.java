// Stand-in for the file-picker library's VideoFile (not served by Maven Central): path, name and date only.
package com.vincent.filepicker.filter.entity;

public class VideoFile {
    private String path;
    private String name;
    /** Epoch milliseconds. */
    private long date;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
