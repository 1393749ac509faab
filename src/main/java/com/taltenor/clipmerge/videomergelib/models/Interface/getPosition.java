/*
 * Callback that receives a position, passed as a String.
 */
package com.taltenor.clipmerge.videomergelib.models.Interface;

public interface getPosition {
    void getPosition(String postion);
}
