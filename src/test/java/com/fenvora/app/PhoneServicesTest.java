/*
 * Calls the plugin's phone services through AppTest's call after starting the activity, and reads
 * the results from Robolectric's shadows rather than from the replies alone. Speech is checked on
 * the shadow text-to-speech engine, media keys on the audio manager's dispatched events, saved
 * files through a MediaStore query, and shares and links through the started activities. The
 * shadows' queues are consumed as they are read, so each getNextStartedActivity returns the next
 * intent in order, and null once none is left.
 */
package com.fenvora.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 12 to 16: speech, media keys, saved and shared files, links. */
public class PhoneServicesTest extends AppTest {
  // "ride data" in base64
  static final String DATA = "cmlkZSBkYXRh";

  @Before
  public void startApp() {
    // Each test starts the app before it posts calls.
    start(new Intent(Intent.ACTION_MAIN));
  }

  static String error(JSONObject reply) throws Exception {
    // Error replies carry their text under error.message.
    return reply.getJSONObject("error").getString("message");
  }

  @Test
  public void speakWaitsForTheEngineThenChangesTheLanguageOnlyWhenItDiffers() throws Exception {
    call("speak", "{\"text\":\"Via!\",\"lang\":\"en-GB\"}");
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    ShadowTextToSpeech tts = shadowOf(engine);
    // Nothing is spoken before the engine reports that it is ready. The text waits until then.
    assertNull(tts.getLastSpokenText());
    // Initialising the engine speaks the queued text and applies en-GB as Locale.UK.
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals("Via!", tts.getLastSpokenText());
    assertEquals(Locale.UK, tts.getCurrentLanguage());

    // With a UK voice set, an en-US request shares its language and keeps the current locale. A
    // request with no lang switches to Locale.ITALY.
    engine.setVoice(new Voice("en", Locale.UK, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
    call("speak", "{\"text\":\"Cadence up\",\"lang\":\"en-US\"}");
    assertEquals("Cadence up", tts.getLastSpokenText());
    assertEquals("same language, voice kept", Locale.UK, tts.getCurrentLanguage());
    call("speak", "{\"text\":\"Brava\"}");
    assertEquals(Locale.ITALY, tts.getCurrentLanguage());
    assertEquals(List.of("Via!", "Cadence up", "Brava"), tts.getSpokenTextList());
    // All three calls used one engine, created by the first.
    assertEquals(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  @Test
  public void mediaKeySendsKeyDownThenUp() throws Exception {
    call("mediaKey", "{\"key\":\"next\"}");
    call("mediaKey", "{\"key\":\"previous\"}");
    call("mediaKey", "{\"key\":\"pause\"}");
    List<KeyEvent> sent = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
        .getDispatchedMediaKeyEvents();
    int[] codes = {KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE};
    // Each key gives two events, down then up, so event i belongs to key i/2.
    assertEquals(6, sent.size());
    for (int i = 0; i < 6; i++) {
      assertEquals(codes[i / 2], sent.get(i).getKeyCode());
      assertEquals(i % 2 == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, sent.get(i).getAction());
    }
  }

  @Test
  public void saveDownloadWritesThroughMediaStoreUnderASafeName() throws Exception {
    // Robolectric's MediaStore adds an extension where the MIME type doesn't match the name's: its
    // MIME map knows .fit as image/fits.
    JSONObject saved = call("saveDownload", "{\"name\":\"../rides/my ride?.fit\",\"mime\":\"image/fits\","
        + "\"data\":\"" + DATA + "\"}");
    // Directory parts of the name are dropped, and the space and question mark become underscores.
    assertEquals("Download/Fenvora/my_ride_.fit", saved.getJSONObject("data").getString("path"));
    // A name with nothing left falls back to ride.fit. Without data, the file is saved empty.
    assertEquals("Download/Fenvora/ride.fit", call("saveDownload", "{\"name\":\"/\",\"mime\":\"image/fits\"}")
        .getJSONObject("data").getString("path"));
    // Data that is not valid base64 is rejected with this message.
    assertEquals("dati non validi", error(call("saveDownload", "{\"name\":\"x.fit\",\"data\":\"abcde\"}")));

    ContentResolver resolver = activity.getContentResolver();
    Map<String, String> downloads = new HashMap<>();
    // The saved rows are read back from MediaStore to check both their paths and their contents.
    try (Cursor rows = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[] {
        MediaStore.Downloads._ID, MediaStore.Downloads.RELATIVE_PATH, MediaStore.Downloads.DISPLAY_NAME}, null, null)) {
      while (rows.moveToNext()) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, rows.getLong(0));
        try (InputStream in = resolver.openInputStream(uri)) {
          // The relative path may end with a slash, which is removed before the name is joined.
          downloads.put(rows.getString(1).replaceAll("/$", "") + "/" + rows.getString(2), new String(in.readAllBytes(), "UTF-8"));
        }
      }
    }
    // Only two rows exist, so the rejected call wrote nothing.
    assertEquals(Map.of("Download/Fenvora/my_ride_.fit", "ride data", "Download/Fenvora/ride.fit", ""), downloads);
  }

  @Test
  public void shareFileOffersTheCachedFileThroughTheFileProvider() throws Exception {
    assertTrue(call("shareFile", "{\"name\":\"ride.fit\",\"mime\":\"application/fit\",\"data\":\"" + DATA + "\"}")
        .getBoolean("success"));
    // The file is written into the share folder of the cache before it is offered.
    File cached = new File(activity.getCacheDir(), "share/ride.fit");
    assertArrayEquals("ride data".getBytes("UTF-8"), Files.readAllBytes(cached.toPath()));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("application/fit", send.getType());
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    // The URI comes from the app's file provider authority, under the share path.
    assertEquals("content://com.fenvora.app.fileprovider/share/ride.fit", uri.toString());

    // In view mode the chooser wraps ACTION_VIEW on the same URI, with read permission granted to
    // the app that opens it.
    call("shareFile", "{\"name\":\"ride.fit\",\"mime\":\"application/fit\",\"data\":\"" + DATA + "\",\"mode\":\"view\"}");
    Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(uri, view.getData());
    assertEquals("application/fit", view.getType());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void openUrlOpensOnlyHttpAndHttpsLinks() throws Exception {
    call("openUrl", "{\"url\":\"https://example.org/route\"}");
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://example.org/route", opened.getDataString());
    // The scheme is matched regardless of case, and the link is passed on unchanged.
    call("openUrl", "{\"url\":\"HTTP://example.org\"}");
    assertEquals("HTTP://example.org", shadowOf(activity).getNextStartedActivity().getDataString());

    assertEquals("link non consentito", error(call("openUrl", "{\"url\":\"javascript:alert(1)\"}")));
    // A link without an http or https scheme is refused.
    assertEquals("link non consentito", error(call("openUrl", "{\"url\":\"example.org\"}")));
    // The two accepted links were already taken from the queue, so null shows that the refused
    // links started nothing.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
