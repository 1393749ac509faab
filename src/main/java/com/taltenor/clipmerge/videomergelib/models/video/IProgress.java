/*
 * Callback that receives a progress value as a float.
 */
package com.taltenor.clipmerge.videomergelib.models.video;

public interface IProgress {
    void onMenuProgress(float progress);
}
