/*
 * Stand-in for the Unity engine's UnityPlayerActivity, which is not rebuilt here: an Activity that
 * shows a plain game view.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View gameView = new View(this);
        gameView.setBackgroundColor(Color.rgb(24, 64, 40));
        setContentView(gameView);
    }
}
