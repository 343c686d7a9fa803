/*
 * Turns the Android device into a Bluetooth LE GATT peripheral that exposes Cycling Power and
 * Cycling Speed & Cadence services, fed by values the web layer pushes in through update().
 * start() checks permissions, opens a GATT server and queues both services, which are added one at
 * a time from onServiceAdded; once the queue is empty, the adapter is renamed and advertising
 * begins after a short delay. A ticker on the main looper runs about once a second and turns
 * cadence and speed into revolution counters and event times. It then notifies each connected
 * device whose address is in the matching subscription set. The plugin also offers text-to-speech,
 * media-key dispatch, saving and sharing files, opening web links and listing GATT-connected
 * devices, and posts status and log events to JavaScript listeners through the main-thread
 * handler.
 */
package com.fenvora.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.KeyEvent;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Android BLE Bridge.
 *
 * Questo plugin trasforma lo smartphone/tablet Android in un sensore Bluetooth
 * Cycling-Power/Cadence. L'app invia a questo plugin potenza, cadenza e velocità
 * correnti via update(); il plugin pubblica i profili standard
 * BLE GATT (Cycling Power 0x1818 e Cycling Speed & Cadence 0x1816) e li notifica
 * ai dispositivi connessi/sottoscritti.
 */
@CapacitorPlugin(
    name = "GarminBridge",
    permissions = { @Permission(alias = "ble", strings = {
        android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT }) }
)
public class GarminBridgePlugin extends Plugin {

    // Metres travelled per simulated wheel revolution; at 36 km/h (10 m/s) the ticker adds 10 /
    // 2.105 ≈ 4.75 wheel revolutions per second.
    private static final double WHEEL_M = 2.105;

    // --- UUID GATT standard ---
    private static UUID u16(int s) {
        // Expands a 16-bit assigned number into the Bluetooth base UUID; %04x zero-pads and
        // lower-cases, so 0x1818 becomes 00001818-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", s));
    }
    // SENSOR_LOC is used by both services, so the read handler answers it with the same value
    // whichever service the central reads it through.
    private static final UUID CPS = u16(0x1818), CP_MEAS = u16(0x2A63), CP_FEAT = u16(0x2A65),
    SENSOR_LOC = u16(0x2A5D);
    private static final UUID CSC = u16(0x1816), CSC_MEAS = u16(0x2A5B), CSC_FEAT = u16(0x2A5C);
    // Client Characteristic Configuration descriptor; centrals write it to subscribe, and the
    // writes are recorded in cpSubs/cscSubs rather than stored as a descriptor value.
    private static final UUID CCCD = u16(0x2902);

    // Set in doStart and reused by renameAdapter; restoreAdapterName falls back to the system
    // service while this is still null.
    private BluetoothManager manager;
    // Null whenever the bridge is stopped; notifySubscribers and onServiceAdded check it before
    // use.
    private BluetoothGattServer server;
    private BluetoothLeAdvertiser advertiser;
    // Recreated on every doStart; the ticker passes them to notifySubscribers as the
    // characteristics to notify.
    private BluetoothGattCharacteristic cpMeas, cscMeas;

    // Devices currently connected to the GATT server; iterating a synchronizedSet requires holding
    // its lock, which is why notifySubscribers and status loop inside synchronized (connected).
    private final Set<BluetoothDevice> connected = Collections
        .synchronizedSet(new HashSet<BluetoothDevice>());
    // Subscriptions are keyed by address string; a device gets notifications only while it is both
    // in connected and listed here, and both sets are cleared on disconnect or stop.
    private final Set<String> cpSubs = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cscSubs = Collections.synchronizedSet(new HashSet<String>());
    // Services still waiting to be registered; only one is handed to the server per onServiceAdded
    // callback.
    private final ArrayDeque<BluetoothGattService> pendingServices = new ArrayDeque<>();

    // Runs the ticker, the delayed advertising start and every listener notification on the main
    // thread.
    private final Handler handler = new Handler(Looper.getMainLooper());
    // running is set by doStart and cleared by stopAll; advertising is set only by the advertise
    // callback and cleared on failure or stop, so repeated starts are skipped.
    private boolean running = false, advertising = false;
    // Name written to the Bluetooth adapter before advertising, since the advertisement carries
    // the device name rather than a separate field.
    private String deviceName = "Fenvora";

    // Dati correnti dalla cyclette (aggiornati via update())
    private volatile int power = 0;
    // volatile so values written by update() are visible to the ticker when the two run on
    // different threads.
    private volatile double cadence = 0, speedKmh = 0;
    // Accumulatori
    private double crankAcc = 0, wheelAcc = 0;
    // crankAcc/wheelAcc hold fractional revolutions and are never reset; crankRevs wraps at 16
    // bits and crankTime1024 is the last crank event time in 1/1024 s units, also 16 bits.
    private int crankRevs = 0, crankTime1024 = 0;
    // Cumulative wheel revolutions kept to 32 bits, matching the 4-byte field in both packets.
    private long wheelRevs = 0;
    // Last wheel event time in two resolutions: 1/2048 s for the Cycling Power packet and 1/1024 s
    // for the CSC packet, each masked to 16 bits.
    private int wheelTime2048 = 0, wheelTime1024 = 0;
    // Wall-clock time of the previous tick; doStart resets it so the first interval is near zero.
    private long lastTick = 0;

    // The same instance is passed to stopAdvertising, which is how the advertising set is
    // identified when stopping.
    private final AdvertiseCallback advCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings s) {
            // The flag is only raised here on confirmed success, so startAdvertising and
            // doAdvertise do not start a second advertisement.
            advertising = true;
            emitStatus();
        }
        @Override
        public void onStartFailure(int code) {
            advertising = false;
            // advertising stays false, so a later startAdvertising call can try again; the numeric
            // failure code is forwarded unchanged.
            emit("error", "Advertising non avviato (codice " + code + ")");
        }
    };

    // --- Comandi ---

    @PluginMethod
    public void start(PluginCall call) {
        // Stored before the permission check so it survives the permission round trip and is
        // applied later by renameAdapter.
        deviceName = call.getString("name", "Fenvora");
        // The advertise/connect runtime permissions exist from Android 12 (S); older versions go
        // straight to doStart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("ble") != PermissionState.GRANTED) {
            // The call is kept by the bridge and resumed in permsCallback once the user answers.
            requestPermissionForAlias("ble", call, "permsCallback");
            return;
        }
        doStart(call);
    }

    @PermissionCallback
    private void permsCallback(PluginCall call) {
        // Checked again because the user may have refused the dialog.
        if (getPermissionState("ble") == PermissionState.GRANTED) doStart(call);
        else call.reject("Permesso Bluetooth negato");
    }

    private void doStart(PluginCall call) {
        // A second start while running resolves with the current status and builds no new server.
        if (running) {
            call.resolve(status());
            return;
        }
        manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            call.reject("Bluetooth spento");
            return;
        }
        // Null when the hardware cannot advertise, so the phone cannot act as a peripheral.
        advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            call.reject("Questo telefono non può fare da sensore Bluetooth (advertising non supportato)");
            return;
        }

        try {
            // gattCallback receives every connection, read, write and service-added event of this
            // server.
            server = manager.openGattServer(getContext(), gattCallback);
        } catch (SecurityException e) {
            call.reject("Permesso Bluetooth mancante");
            return;
        }
        if (server == null) {
            call.reject("Impossibile avviare il server Bluetooth");
            return;
        }

        // Cycling Power service: the measurement characteristic only notifies (no read permission)
        // and carries a readable/writable CCCD so centrals can turn notifications on.
        BluetoothGattService cps = new BluetoothGattService(CPS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        cpMeas = new BluetoothGattCharacteristic(CP_MEAS, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        cpMeas.addDescriptor(new BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        cps.addCharacteristic(cpMeas);
        cps.addCharacteristic(new BluetoothGattCharacteristic(CP_FEAT,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        cps.addCharacteristic(new BluetoothGattCharacteristic(SENSOR_LOC,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));

        // Speed & Cadence service built the same way, with its own measurement, feature and
        // sensor-location characteristics.
        BluetoothGattService csc = new BluetoothGattService(CSC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        cscMeas = new BluetoothGattCharacteristic(CSC_MEAS, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        cscMeas.addDescriptor(new BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        csc.addCharacteristic(cscMeas);
        csc.addCharacteristic(new BluetoothGattCharacteristic(CSC_FEAT,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        csc.addCharacteristic(new BluetoothGattCharacteristic(SENSOR_LOC,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));

        // Clears anything left from an earlier start before queuing the two services.
        pendingServices.clear();
        pendingServices.add(cps);
        pendingServices.add(csc);
        // Only the first service is added here; onServiceAdded adds the next and, when the queue
        // is empty, starts advertising.
        server.addService(pendingServices.poll());

        // The ticker starts at once, before services are registered; notifySubscribers sends
        // nothing until a device subscribes.
        running = true;
        lastTick = System.currentTimeMillis();
        handler.post(ticker);
        call.resolve(status());
    }

    // Il nome pubblicizzato è quello del dispositivo Bluetooth del telefono:
    // va cambiato il NOME DEL TELEFONO (nome del dispositivo Bluetooth).
    private void renameAdapter() {
        // Renaming is best effort: a SecurityException leaves the adapter name unchanged without
        // reporting an error.
        try {
            BluetoothAdapter a = manager.getAdapter();
            // PREFS and KEY_ORIG are declared near the end of the class.
            SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String cur = a.getName();
            // salva il vero nome del telefono UNA sola volta
            if (!prefs.contains(KEY_ORIG) && cur != null && !cur.equals(deviceName)) {
                // When the adapter already carries deviceName nothing is saved, so a bridge name
                // left by an earlier run is never recorded as the phone's real name.
                prefs.edit().putString(KEY_ORIG, cur).apply();
            }
            // Applied even when saving was skipped, so the advertised name always matches the
            // requested one.
            a.setName(deviceName);
        } catch (SecurityException ignored) {
        }
    }

    // Puts back the name saved by renameAdapter; called on plugin load and by stopAll.
    private void restoreAdapterName() {
        try {
            SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String orig = prefs.getString(KEY_ORIG, null);
            // No stored name means the adapter was never renamed or has already been restored.
            if (orig == null) return;
            // load() runs before doStart, so manager may still be null here.
            BluetoothManager m = manager != null ? manager
            : (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (m == null || m.getAdapter() == null) return;
            // The key is removed only when setName reports success, so a failed restore is retried
            // on the next load or stop.
            if (m.getAdapter().setName(orig)) {
                prefs.edit().remove(KEY_ORIG).apply();
            }
        } catch (SecurityException ignored) {
        }
    }

    // ripristina il nome originale del telefono al caricamento del plugin
    @Override
    public void load() {
        // On Android 12+ without the permission the restore is skipped and the stored name stays
        // in preferences for a later attempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || getPermissionState("ble") == PermissionState.GRANTED) restoreAdapterName();
    }

    private void startAdvertising() {
        // Does nothing when advertising is unsupported or already active.
        if (advertiser == null || advertising) return;
        renameAdapter();
        // Advertising waits 600 ms after the rename; doAdvertise re-checks running, so a stop
        // during the delay cancels it.
        handler.postDelayed(this::doAdvertise, 600);
    }

    private void doAdvertise() {
        if (!running || advertising) return;
        // Low-latency, high-power and connectable, so centrals can find the phone quickly and open
        // a GATT connection.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setConnectable(true).build();
        // The main packet carries the device name and the Cycling Power UUID; the CSC UUID appears
        // only in the scan response.
        AdvertiseData data = new AdvertiseData.Builder().setIncludeDeviceName(true)
        .addServiceUuid(new ParcelUuid(CPS)).build();
        AdvertiseData scanResp = new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(CSC)).build();
        try {
            // The outcome arrives asynchronously in advCallback.
            advertiser.startAdvertising(settings, data, scanResp, advCallback);
        } catch (SecurityException e) {
            emit("error", "Permesso advertising mancante");
        }
    }

    @PluginMethod
    public void update(PluginCall call) {
        // Each field is optional; an absent one keeps its previous value.
        Double p = call.getDouble("power"), c = call.getDouble("cadence"),
        kmh = call.getDouble("speedKmh");
        // Rounded and clamped to 0..3000 W, e.g. 250.6 becomes 251 and -5 becomes 0.
        if (p != null) power = (int) Math.max(0, Math.min(3000, Math.round(p)));
        // Cadence is clamped to 0..250 rpm and speed on the next line to 0..120 km/h.
        if (c != null) cadence = Math.max(0, Math.min(250, c));
        if (kmh != null) speedKmh = Math.max(0, Math.min(120, kmh));
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Tears everything down and resolves with the resulting status, where running is false.
        stopAll();
        call.resolve(status());
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(status());
    }

    // --- Voce (TTS) ---

    private TextToSpeech tts;
    // Set by the engine's init listener; calls made while the engine is still initialising fall
    // into neither branch and resolve without speaking.
    private boolean ttsReady = false;

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        Locale loc = Locale.forLanguageTag(call.getString("lang", "it-IT"));
        // The first call creates the engine and speaks its text from the init listener once
        // initialisation succeeds.
        if (tts == null) {
            tts = new TextToSpeech(getContext(), st -> {
                ttsReady = (st == TextToSpeech.SUCCESS);
                if (ttsReady) {
                    tts.setLanguage(loc);
                    // QUEUE_FLUSH drops any speech in progress, so the newest message replaces the
                    // old one.
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "rf");
                }
            });
        } else if (ttsReady) {
            // cambio lingua solo se diversa
            Locale cur = tts.getVoice() != null ? tts.getVoice().getLocale() : null;
            // Only the language part is compared, so switching from it-IT to it-CH keeps the
            // current voice.
            if (cur == null || !cur.getLanguage().equals(loc.getLanguage())) tts.setLanguage(loc);
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "rf");
        }
        // Resolves immediately, without waiting for speech to finish.
        call.resolve();
    }

    // --- Comandi media ---
    // Controlla play/pausa/avanti/indietro dell'app musicale attiva via tasti media.
    @PluginMethod
    public void mediaKey(PluginCall call) {
        // Any key other than "next" or "previous" maps to play/pause.
        String key = call.getString("key", "playpause");
        int code = "next".equals(key) ? KeyEvent.KEYCODE_MEDIA_NEXT
            : "previous".equals(key) ? KeyEvent.KEYCODE_MEDIA_PREVIOUS : KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            call.reject("audio non disponibile");
            return;
        }
        // A down/up pair forms one complete press for the active media session.
        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        call.resolve();
    }

    // --- Salvataggio/condivisione FIT ---

    private static String safeName(String n) {
        // getName drops directory parts and other characters become underscores, e.g. "../x/my
        // ride.fit" becomes "my_ride.fit"; null or empty input gives "ride.fit".
        String s = new File(n == null ? "" : n).getName().replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isEmpty() ? "ride.fit" : s;
    }

    // Salva il file in Download/Fenvora (Android 10+) o nella cartella Fenvora dei file esterni dell'app.
    @PluginMethod
    public void saveDownload(PluginCall call) {
        String name = safeName(call.getString("name", "ride.fit"));
        String mime = call.getString("mime", "application/octet-stream");
        byte[] data;
        try {
            // Malformed Base64 throws IllegalArgumentException, which is rejected before anything
            // is written.
            data = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("dati non validi");
            return;
        }
        try {
            String loc;
            // From Android 10 (Q) the file goes through MediaStore into the shared Downloads
            // collection under Fenvora.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                cv.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Fenvora");
                Uri uri = getContext().getContentResolver()
                .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // insert returns null when the row cannot be created.
                if (uri == null) {
                    call.reject("impossibile creare il file");
                    return;
                }
                try (OutputStream os = getContext().getContentResolver().openOutputStream(uri)) {
                    if (os == null) {
                        call.reject("impossibile scrivere");
                        return;
                    }
                    os.write(data);
                }
                // MediaStore renames the file when the name is already taken in the folder, so the
                // stored name is read back.
                try (Cursor c = getContext().getContentResolver()
                    .query(uri, new String[] { MediaStore.Downloads.DISPLAY_NAME }, null, null, null)) {
                    if (c != null && c.moveToFirst()) name = c.getString(0);
                }
                // On this path the returned location is relative to shared storage; the other
                // branch returns an absolute path.
                loc = "Download/Fenvora/" + name;
            } else {
                // Below Android 10 the file goes into the app's own external files directory.
                File dir = new File(getContext().getExternalFilesDir(null), "Fenvora");
                if (!dir.exists() && !dir.mkdirs()) {
                    call.reject("cartella non disponibile");
                    return;
                }
                // A file with the same name is overwritten, since FileOutputStream truncates it.
                File out = new File(dir, name);
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(data);
                }
                loc = out.getAbsolutePath();
            }
            JSObject ret = new JSObject();
            ret.put("path", loc);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("salvataggio non riuscito: " + e.getMessage());
        }
    }

    // Salva in cache e apre il selettore di condivisione.
    // mode "view" = selettore delle app che possono aprire il file.
    @PluginMethod
    public void shareFile(PluginCall call) {
        String name = safeName(call.getString("name", "ride.fit"));
        String mime = call.getString("mime", "application/octet-stream");
        String mode = call.getString("mode", "send");
        try {
            // Decode errors here fall into the generic catch and are reported with the "no app
            // available" message.
            byte[] data = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
            File dir = new File(getContext().getCacheDir(), "share");
            if (!dir.exists() && !dir.mkdirs()) {
                call.reject("cartella non disponibile");
                return;
            }
            // Files are written to cache/share and a file with the same name is overwritten.
            File out = new File(dir, name);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(data);
            }
            // The authority must match a FileProvider declared by the app; getUriForFile throws
            // when no configured path covers the file, which lands in the catch.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", out);
            Intent intent;
            // "view" asks for an app that opens the file; any other mode sends it as an attachment
            // through EXTRA_STREAM.
            if ("view".equals(mode)) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mime);
            } else {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType(mime);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            // Lets the chosen app read the content URI without storage permissions.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, "view".equals(mode) ? "Apri con" : "Condividi");
            // Needed because the chooser is started from getContext() rather than an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("nessuna app disponibile: " + e.getMessage());
        }
    }

    // --- Link esterni (solo http/https) ---
    @PluginMethod
    public void openUrl(PluginCall call) {
        try {
            Uri uri = Uri.parse(call.getString("url", ""));
            String scheme = uri.getScheme();
            // The scheme check is case-insensitive, and strings without a scheme give null, which
            // is also rejected.
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                call.reject("link non consentito");
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // No browser available throws ActivityNotFoundException, caught below.
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("impossibile aprire il link");
        }
    }

    // --- Dispositivi collegati al telefono via GATT ---
    @PluginMethod
    public void connectedDevices(PluginCall call) {
        // Asks the system for every GATT connection of the phone, not only the devices tracked in
        // connected.
        JSObject ret = new JSObject();
        JSArray names = new JSArray();
        try {
            BluetoothManager m = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (m != null) {
                for (BluetoothDevice d : m.getConnectedDevices(BluetoothProfile.GATT)) {
                    String n = null;
                    try {
                        n = d.getName();
                    } catch (SecurityException ignored) {
                    }
                    // Falls back to the address when the name is unknown or unreadable.
                    names.put(n == null ? d.getAddress() : n);
                }
            }
        } catch (SecurityException ignored) {
        }
        ret.put("devices", names);
        call.resolve(ret);
    }

    private void stopAll() {
        // Cleared first so a ticker run or delayed doAdvertise already queued returns without
        // acting.
        running = false;
        handler.removeCallbacks(ticker);
        try {
            // Stopped only if the callback reported success.
            if (advertiser != null && advertising) advertiser.stopAdvertising(advCallback);
        } catch (SecurityException ignored) {
        }
        advertising = false;
        try {
            if (server != null) server.close();
        } catch (SecurityException ignored) {
        }
        // With server null, notifySubscribers and onServiceAdded become no-ops until the next
        // start.
        server = null;
        connected.clear();
        cpSubs.clear();
        cscSubs.clear();
        // Puts back the phone's original Bluetooth name before announcing the new status.
        restoreAdapterName();
        emitStatus();
    }

    @Override
    protected void handleOnDestroy() {
        // Also runs stopAll so the adapter name is restored when the plugin is destroyed, then
        // releases the speech engine.
        stopAll();
        if (tts != null) tts.shutdown();
    }

    // --- Simulatore: incrementa accumulatori secondo cadenza/velocità, notifica ---
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once stopAll has cleared running.
            if (!running) return;
            long now = System.currentTimeMillis();
            // Elapsed seconds, capped at 2 so a stalled main thread cannot produce a burst of
            // revolutions.
            double dt = Math.min(2.0, (now - lastTick) / 1000.0);
            lastTick = now;
            // pedivella
            if (cadence > 1) {
                double prevC = crankAcc;
                // At 90 rpm with dt = 1 s this adds 1.5 revolutions.
                crankAcc += (cadence / 60.0) * dt;
                // Counts the whole revolutions crossed in this tick; going from 0.8 to 2.3 gives 2
                // - 0 = 2.
                int add = (int) Math.floor(crankAcc) - (int) Math.floor(prevC);
                if (add > 0) {
                    // Wraps at 65536, as the 16-bit crank field expects.
                    crankRevs = (crankRevs + add) & 0xFFFF;
                    // tempo (1/1024 s) del giro appena completato
                    long t0 = now - (long) (((crankAcc - Math.floor(crankAcc)) / (cadence / 60.0)) * 1000);
                    // t0 backdates the event to the last whole revolution: with crankAcc = 2.3 at
                    // 90 rpm, 0.3 / 1.5 = 0.2 s, so t0 = now - 200 ms; milliseconds are then
                    // scaled to 1/1024 s and kept to 16 bits, wrapping every 64 s.
                    crankTime1024 = (int) ((t0 * 1024 / 1000) & 0xFFFF);
                }
            }
            // ruota
            double ms = speedKmh / 3.6;
            // Below 0.1 m/s (0.36 km/h) the wheel is treated as stopped and its counters freeze.
            if (ms > 0.1) {
                double prevW = wheelAcc;
                // At 30 km/h, 8.33 m/s / 2.105 ≈ 3.96 wheel revolutions per second.
                wheelAcc += (ms / WHEEL_M) * dt;
                int add = (int) Math.floor(wheelAcc) - (int) Math.floor(prevW);
                if (add > 0) {
                    // Wraps at 2^32, matching the 4-byte field.
                    wheelRevs = (wheelRevs + add) & 0xFFFFFFFFL;
                    // Backdated to the last whole wheel revolution with the same method used for
                    // the crank.
                    long t0 = now - (long) (((wheelAcc - Math.floor(wheelAcc)) / (ms / WHEEL_M)) * 1000);
                    wheelTime2048 = (int) ((t0 * 2048 / 1000) & 0xFFFF);
                    wheelTime1024 = (int) ((t0 * 1024 / 1000) & 0xFFFF);
                }
            }
            // Both packets go out every tick, even when no counter changed.
            notifySubscribers(cpMeas, cpSubs, cpPacket());
            notifySubscribers(cscMeas, cscSubs, cscPacket());
            // Rescheduled with a fixed 1 s delay; drift does not matter because dt is measured
            // from lastTick.
            handler.postDelayed(this, 1000);
        }
    };

    private final BluetoothGattServerCallback gattCallback = new BluetoothGattServerCallback() {
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            // serializza: aggiungi il prossimo, poi avvia l'advertising
            BluetoothGattService next = pendingServices.poll();
            // The status argument is not checked; a stopped server (null) ends the chain.
            if (next != null && server != null) {
                try {
                    server.addService(next);
                } catch (SecurityException ignored) {
                }
            } else {
                // Reached after the last queued service is added, which is what starts
                // advertising.
                startAdvertising();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected.add(device);
                // collega anche il server GATT al dispositivo
                try {
                    if (server != null) server.connect(device, false);
                } catch (SecurityException ignored) {
                }
            } else {
                // Every state other than connected counts as a disconnect, and subscriptions are
                // dropped, so a central must subscribe again after reconnecting.
                connected.remove(device);
                cpSubs.remove(device.getAddress());
                cscSubs.remove(device.getAddress());
            }
            emit("log", (newState == BluetoothProfile.STATE_CONNECTED ? "connesso: " : "disconnesso: ")
                + label(device) + " (stato " + status + ")");
            // Status is re-sent so the UI reflects the new connection count.
            emitStatus();
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            // Only logged; packets are small enough that the MTU is not used.
            emit("log", "MTU " + mtu + " con " + label(device));
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic ch) {
            // The offset is ignored and the whole value is returned in one response.
            UUID id = ch.getUuid();
            byte[] val;
            if (id.equals(CP_FEAT)) {
                // Cycling Power Feature: crank + wheel revolution data (bit ruota e pedivella)
                val = new byte[4];
                put32(val, 0, 0x0000000CL); // bit2 wheel, bit3 crank
            } else if (id.equals(CSC_FEAT)) {
                // CSC Feature bitfield (16 bit): bit0 wheel rev, bit1 crank rev
                val = new byte[2];
                put16(val, 0, 0x0003);
            } else if (id.equals(SENSOR_LOC)) {
                // The same location is answered whichever service the read comes through.
                val = new byte[] { 0x0D }; // Rear Hub
            } else {
                // Any other readable characteristic answers with an empty value.
                val = new byte[0];
            }
            emit("log", "lettura " + shortId(id) + " da " + label(device));
            try {
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, val);
            } catch (SecurityException ignored) {
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattDescriptor d, boolean prep, boolean resp, int offset,
                                             byte[] value) {
            // Bit 0 of the first CCCD byte enables notifications; a value with only the indication
            // bit (0x02) counts as unsubscribe.
            boolean enable = value != null && value.length > 0 && (value[0] & 0x01) != 0;
            UUID charUuid = d.getCharacteristic().getUuid();
            // Any descriptor not under the power measurement is filed under the speed/cadence
            // subscriptions.
            Set<String> subs = charUuid.equals(CP_MEAS) ? cpSubs : cscSubs;
            String addr = device.getAddress();
            if (enable) subs.add(addr);
            else subs.remove(addr);
            emit("log", (enable ? "iscritto a " : "disiscritto da ") + shortId(charUuid) + ": " + label(device));
            // A response is sent only when the central asked for one.
            if (resp) {
                try {
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                } catch (SecurityException ignored) {
                }
            }
            emitStatus();
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattDescriptor d) {
            UUID charUuid = d.getCharacteristic().getUuid();
            Set<String> subs = charUuid.equals(CP_MEAS) ? cpSubs : cscSubs;
            // Reports the state recorded in the subscription set, so a reconnected central reads
            // "disabled" until it subscribes again.
            boolean on = subs.contains(device.getAddress());
            try {
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0,
                    on ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                       : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            } catch (SecurityException ignored) {
            }
        }
    };

    // --- Pacchetti GATT ---

    private byte[] cpPacket() {
        // Cycling Power Measurement, 14 bytes little-endian: flags, power in watts, 32-bit wheel
        // revolutions, wheel time (1/2048 s), crank revolutions, crank time (1/1024 s).
        byte[] b = new byte[14];
        // Bits 4 and 5 announce wheel and crank revolution data, so both blocks follow power in
        // that order.
        int flags = 0x0030; // wheel + crank presenti
        put16(b, 0, flags);
        put16(b, 2, power);
        put32(b, 4, wheelRevs);
        put16(b, 8, wheelTime2048);
        put16(b, 10, crankRevs);
        put16(b, 12, crankTime1024);
        return b;
    }

    private byte[] cscPacket() {
        // CSC Measurement, 11 bytes: one flags byte, then 32-bit wheel revolutions, wheel time
        // (1/1024 s), crank revolutions and crank time.
        byte[] b = new byte[11];
        int flags = 0x03; // wheel + crank presenti
        b[0] = (byte) flags;
        put32(b, 1, wheelRevs);
        put16(b, 5, wheelTime1024);
        put16(b, 7, crankRevs);
        put16(b, 9, crankTime1024);
        return b;
    }

    private static void put16(byte[] b, int o, int v) {
        // Little-endian as GATT requires: 0x1234 is written as 0x34, 0x12.
        b[o] = (byte) (v & 0xFF);
        b[o + 1] = (byte) ((v >> 8) & 0xFF);
    }

    private static void put32(byte[] b, int o, long v) {
        // Writes the low 32 bits least significant byte first, e.g. 300 becomes 0x2C, 0x01, 0x00,
        // 0x00.
        for (int i = 0; i < 4; i++) b[o + i] = (byte) ((v >> (8 * i)) & 0xFF);
    }

    private void notifySubscribers(BluetoothGattCharacteristic ch, Set<String> subs, byte[] data) {
        // Nothing is sent while stopped or before the characteristics exist.
        if (server == null || ch == null) return;
        // The set lock is held for the whole loop so connection callbacks cannot change it
        // mid-iteration.
        synchronized (connected) {
            for (BluetoothDevice d : connected) {
                if (!subs.contains(d.getAddress())) continue;
                try {
                    // From Android 13 (Tiramisu) the value is passed per call; older versions
                    // store it on the shared characteristic first, and false requests a
                    // notification rather than an indication.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        server.notifyCharacteristicChanged(d, ch, false, data);
                    } else {
                        ch.setValue(data);
                        server.notifyCharacteristicChanged(d, ch, false);
                    }
                } catch (SecurityException ignored) {
                }
            }
        }
    }

    // --- Helpers eventi/stato ---

    private JSObject status() {
        // Builds the object returned by start/stop/getStatus and sent with every status event.
        JSObject o = new JSObject();
        o.put("running", running);
        o.put("advertising", advertising);
        o.put("connected", connected.size());
        // Counts subscriptions, so a device subscribed to both measurements counts twice.
        o.put("subscribed", cpSubs.size() + cscSubs.size());
        StringBuilder sb = new StringBuilder();
        synchronized (connected) {
            for (BluetoothDevice d : connected) {
                String n = null;
                try {
                    n = d.getName();
                } catch (SecurityException ignored) {
                }
                if (sb.length() > 0) sb.append(", ");
                sb.append(n == null ? d.getAddress() : n);
            }
        }
        o.put("devices", sb.toString());
        // chi sta monitorando in questo momento (sottoscritto a potenza/cadenza)
        StringBuilder users = new StringBuilder();
        int uc = 0;
        synchronized (connected) {
            for (BluetoothDevice d : connected) {
                // users lists only connected devices subscribed to at least one measurement.
                if (!cpSubs.contains(d.getAddress()) && !cscSubs.contains(d.getAddress())) continue;
                String n = null;
                try {
                    n = d.getName();
                } catch (SecurityException ignored) {
                }
                if (users.length() > 0) users.append(", ");
                users.append(n == null ? d.getAddress() : n);
                uc++;
            }
        }
        o.put("users", users.toString());
        o.put("usersCount", uc);
        return o;
    }

    // chiave preferenze + nome da restaurare
    private static final String PREFS = "garmin_bridge", KEY_ORIG = "original_bt_name";

    // Returns the name followed by the address, or just the address when the name is unknown.
    @SuppressWarnings("MissingPermission")
    private static String label(BluetoothDevice d) {
        String n = null;
        try {
            n = d.getName();
        } catch (SecurityException ignored) {
        }
        return (n != null ? n + " " : "") + d.getAddress();
    }

    // Characters 4 to 8 of the canonical string are the 16-bit part, e.g. 0x2a63.
    private static String shortId(UUID u) {
        String s = u.toString();
        return "0x" + s.substring(4, 8);
    }

    private void emitStatus() {
        // Posted to the main thread, so status() is built there rather than on the caller's
        // thread.
        handler.post(() -> notifyListeners("status", status()));
    }

    // Wraps the text in a message object; this class emits it under the event names "error" and
    // "log".
    private void emit(String event, String message) {
        JSObject o = new JSObject();
        o.put("message", message);
        handler.post(() -> notifyListeners(event, o));
    }
}
