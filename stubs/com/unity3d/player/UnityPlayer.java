/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. UnitySendMessage keeps
 * each message in order, for UnityHost and tests to read, and prints it.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    private static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }

    /** The messages sent so far, oldest first. */
    public static List<String[]> sentMessages() {
        return messages;
    }
}
