/*
 * Code uses ordinal() as the number of quarter turns, so reordering these constants changes every
 * picture's turn.
 */
package com.zentenia.gpuimage;

/**
 * A clockwise turn of the picture on screen, in steps of 90 degrees in declaration order.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
