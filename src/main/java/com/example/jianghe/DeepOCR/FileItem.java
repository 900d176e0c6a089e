/*
 * Holds a file's display name, full path and icon drawable id for the file list rows and their
 * click handlers.
 */
package com.example.jianghe.DeepOCR;

public class FileItem {
    private String _name;
    private String _path;
    private int _img_id;
    public FileItem(String name, String path, int imgID) {
        _name = name;
        _path = path;
        _img_id = imgID;
    }
    public String getName() {
        return _name;
    }
    public int getImageID() {
        return _img_id;
    }
    public String getPath() {
        return _path;
    }
}
