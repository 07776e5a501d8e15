package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part and no more: starts the activity (-Dactivity, the launcher by default), calls
 * the methods that -Dcalls names, a JSON array of [name, args...] (a string, number or boolean
 * each, or {"file": path} for the bytes of a file), lets the main looper run after each, and
 * prints each return value; UnityPlayer prints each UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        Class<? extends Activity> type = Class.forName(System.getProperty("activity", "com.unity3d.player.MainActivity")).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            Method method = find(type, call.getString(0), call.length() - 1);
            Object[] args = new Object[call.length() - 1];
            for (int a = 0; a < args.length; a++) {
                args[a] = argument(method.getParameterTypes()[a], call.get(a + 1));
            }
            Object result = method.invoke(activity, args);
            shadowOf(Looper.getMainLooper()).idle();
            if (method.getReturnType() != void.class) {
                System.out.println(call.getString(0) + " returned " + result);
            }
        }
    }

    private static Method find(Class<?> type, String name, int count) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count) {
                return method;
            }
        }
        throw new NoSuchMethodException(name + " with " + count + " arguments");
    }

    private static Object argument(Class<?> type, Object value) throws Exception {
        if (type == byte[].class) {
            return Files.readAllBytes(Paths.get(((JSONObject) value).getString("file")));
        }
        if (type == int.class) {
            return ((Number) value).intValue();
        }
        return type == String.class ? String.valueOf(value) : value;
    }
}
