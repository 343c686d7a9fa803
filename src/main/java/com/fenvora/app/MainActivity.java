package com.fenvora.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which builds the Capacitor bridge.
    registerPlugin(GarminBridgePlugin.class);
    super.onCreate(savedInstanceState);
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Allow media to play without a user gesture
    if (getBridge() != null && getBridge().getWebView() != null) {
      getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
    // Handle back button - let the web app decide whether to exit, go to background, or handle it itself
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        if (getBridge() != null && getBridge().getWebView() != null) {
          getBridge().getWebView().evaluateJavascript(
            "window.rfBack ? window.rfBack() : 'exit'",
            result -> {
              if (result == null) return;
              // The callback gets the JavaScript result JSON-encoded, with quotes around strings,
              // so contains() is used instead of equals(). Any other result leaves the web app to
              // handle back itself.
              if (result.contains("exit")) {
                finish();
              } else if (result.contains("background")) {
                moveTaskToBack(true);
              }
            }
          );
        } else {
          moveTaskToBack(true);
        }
      }
    });
  }

  // BridgeActivity's load() passes the launch intent here too, so a share at launch is handled once.
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleShare(intent);
  }

  private void handleShare(Intent intent) {
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
    if (text == null || getBridge() == null) return;
    // quote() makes the text a JavaScript string literal. If rfShared is not defined yet, the text
    // is kept in rfPendingShare.
    String js = "window.rfShared ? window.rfShared(" + JSONObject.quote(text)
        + ") : (window.rfPendingShare = " + JSONObject.quote(text) + ")";
    getBridge().getWebView().postDelayed(() -> getBridge().getWebView().evaluateJavascript(js, null), 400);
  }
}
