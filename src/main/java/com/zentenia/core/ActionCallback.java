/*
 * A callback with one method that receives a value of type T.
 */
package com.zentenia.core;

public interface ActionCallback<T> {
    void onAction(T value);
}
