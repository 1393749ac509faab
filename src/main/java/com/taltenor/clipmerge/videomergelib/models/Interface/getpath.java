/*
 * Callback that receives a selected path as a String.
 */
package com.taltenor.clipmerge.videomergelib.models.Interface;

public interface getpath {
    void getSelectedPath(String path);
}
