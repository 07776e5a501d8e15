// Stand-in for the Facebook SDK's com.facebook.GraphRequest: the Graph API's "me" request, answered
// through the main looper from the profiles a test's own call gave (testOnlySetProfile).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback { void onCompleted(JSONObject object, GraphResponse response); }

    private static final Map<String, String[]> profiles = new HashMap<>();

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    /** Test-only: the user's Graph profile; a null name forgets it. */
    public static synchronized void testOnlySetProfile(String userId, String name, String pictureUrl) {
        if (name == null) profiles.remove(userId);
        else profiles.put(userId, new String[] {name, pictureUrl});
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) { this.parameters = parameters != null ? parameters : new Bundle(); }

    /**
     * The answer is built on the caller's thread and only the callback is posted, and nothing is
     * returned; the SDK does the request off the calling thread and returns a
     * GraphRequestAsyncTask.
     */
    public void executeAsync() {
        GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response.getJSONObject(), response));
    }

    private GraphResponse execute() {
        if (token == null) return error(104, "An access token is required to request this resource.");
        if (token.isExpired()) return error(190, "Error validating access token: Session has expired");
        String[] profile;
        synchronized (GraphRequest.class) { profile = profiles.get(token.getUserId()); }
        if (profile == null) return error(803, "(#803) Some of the aliases you requested do not exist: " + token.getUserId());
        JSONObject object = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                field = field.trim();
                if (field.equals("id")) object.put("id", token.getUserId());
                if (field.equals("name")) object.put("name", profile[0]);
                if (field.equals("picture")) object.put("picture", new JSONObject().put("data", new JSONObject().put("url", profile[1])));
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage(), e);
        }
        return new GraphResponse(object, null);
    }

    private static GraphResponse error(int code, String message) {
        return new GraphResponse(null, new FacebookRequestError(code, message));
    }
}
