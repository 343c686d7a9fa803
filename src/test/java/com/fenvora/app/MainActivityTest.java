/*
 * Checks the activity itself: its setup at start, the back button handed to the web app, and text
 * shared into the app. The back test answers the script's callback by hand with JSON-quoted
 * strings, as evaluateJavascript delivers them. The share test advances the main looper, because
 * shared text reaches the web app 400 ms after the intent.
 */
package com.fenvora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1 to 3: the start, the back button and shared text. */
public class MainActivityTest extends AppTest {
  static Intent share(String text) {
    return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
  }

  /**
   * Shared text is recognised by the rfShared call in each recorded script.
   */
  static List<String> shares() {
    List<String> found = new ArrayList<>();
    for (String script : RecordingWebView.scripts) if (script.contains("rfShared")) found.add(script);
    return found;
  }

  @Test
  public void startRegistersThePluginAndKeepsTheScreenOn() {
    start(new Intent(Intent.ACTION_MAIN));

    assertNotNull(activity.getBridge().getPlugin("GarminBridge"));
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    // Media may play in the WebView without a user gesture.
    assertFalse(activity.getBridge().getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
  }

  @Test
  public void backAsksTheWebAppToExitGoToBackgroundOrHandleIt() {
    start(new Intent(Intent.ACTION_MAIN));
    activity.getOnBackPressedDispatcher().onBackPressed();
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    assertEquals("window.rfBack ? window.rfBack() : 'exit'", webView.getLastEvaluatedJavascript());
    ValueCallback<String> answer = webView.getLastEvaluatedJavascriptCallback();

    // Answers are JSON strings, hence the quotes. "handled" and null leave the activity where it
    // is.
    answer.onReceiveValue("\"handled\"");
    answer.onReceiveValue(null);
    assertFalse(activity.isFinishing());
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    answer.onReceiveValue("\"background\"");
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());
    answer.onReceiveValue("\"exit\"");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void sharedTextReachesTheWebAppOncePerShareQuotedSafely() {
    start(share("He said \"hi\"\nbye"));
    // Shared text is sent 400 ms after the intent, not before.
    pass(399);
    assertTrue(shares().isEmpty());
    pass(1);
    // The text is quoted as a JS string. If rfShared is not yet defined, it is kept in
    // rfPendingShare.
    assertEquals(List.of("window.rfShared ? window.rfShared(\"He said \\\"hi\\\"\\nbye\") : "
        + "(window.rfPendingShare = \"He said \\\"hi\\\"\\nbye\")"), shares());

    controller.newIntent(share("https://example.org/ride"));
    pass(400);
    assertEquals(2, shares().size());
    // Slashes are escaped as \/ in the quoted string.
    assertTrue(shares().get(1).contains("rfShared(\"https:\\/\\/example.org\\/ride\")"));

    // An intent that is not ACTION_SEND, and an ACTION_SEND without text, are both ignored.
    controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "not a share"));
    controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
    pass(400);
    assertEquals(2, shares().size());
  }
}
