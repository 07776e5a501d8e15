/*
 * Single-method callback type that hands an untyped result to its receiver.
 */
package com.unity3d.player;

public interface ActionCallback {
    void callback(Object data);
}
