package com.fenvora.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android does, and talks to it as the web app does: Capacitor messages posted to
 * the WebView's androidBridge interface, replies read from the scripts that the bridge evaluates.
 */
@RunWith(RobolectricTestRunner.class)
// The app's own classes are instrumented too, so that their System.currentTimeMillis() follows the
// same clock as the main looper's delays, as on a phone.
@Config(shadows = {AppTest.RecordingWebView.class, AppTest.RecordingGattServer.class},
    instrumentedPackages = "com.fenvora.app")
public abstract class AppTest {
  /** Robolectric's WebView, keeping every script evaluated on it rather than the last alone. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** Robolectric's GATT server, keeping the notifications sent, as "address uuid hex". */
  @Implements(BluetoothGattServer.class)
  public static class RecordingGattServer extends ShadowBluetoothGattServer {
    static RecordingGattServer last;
    @RealObject BluetoothGattServer server;
    final List<String> notifications = new ArrayList<>();

    {
      last = this;
    }

    @Implementation
    protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic ch,
                                              boolean confirm, byte[] value) {
      StringBuilder hex = new StringBuilder();
      for (byte b : value) hex.append(String.format("%02x", b));
      notifications.add(device.getAddress() + " " + ch.getUuid().toString().substring(4, 8) + " " + hex);
      return BluetoothStatusCodes.SUCCESS;
    }
  }

  ActivityController<MainActivity> controller;
  MainActivity activity;
  private int callbackId;

  @Before
  public void installWebView() {
    RecordingWebView.scripts.clear();
    RecordingGattServer.last = null;
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  MainActivity start(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    return activity;
  }

  /** Posts a call as the web app does; answers the last reply to it, with success, data or error. */
  JSONObject call(String method, String options) throws Exception {
    String id = post(method, options);
    List<JSONObject> replies = replies(id);
    return replies.isEmpty() ? null : replies.get(replies.size() - 1);
  }

  /** Adds a listener as the web app does; answers its callback id, under which events arrive. */
  String listen(String event) throws Exception {
    return post("addListener", "{\"eventName\":\"" + event + "\"}");
  }

  private String post(String method, String options) throws Exception {
    String id = String.valueOf(++callbackId);
    MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
        .getJavascriptInterface("androidBridge");
    bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"GarminBridge\","
        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    settle();
    return id;
  }

  /** Runs what the plugins' thread and the main thread have due. */
  static void settle() {
    for (int i = 0; i < 3; i++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Lets time pass on the main thread, running what falls due. */
  static void pass(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    settle();
  }

  /** The replies and events that reached the web app under a callback id, oldest first. */
  static List<JSONObject> replies(String id) throws Exception {
    List<JSONObject> found = new ArrayList<>();
    String prefix = "window.Capacitor.fromNative(";
    for (String script : RecordingWebView.scripts) {
      if (!script.startsWith(prefix)) continue;
      JSONObject reply = new JSONObject(script.substring(prefix.length(), script.length() - 1));
      if (id.equals(reply.getString("callbackId"))) found.add(reply);
    }
    return found;
  }
}
