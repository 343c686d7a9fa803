/*
 * Drives the app's GarminBridge plugin as a Bluetooth LE cycling sensor from both sides. Capacitor
 * calls go in through AppTest's call, and the Bluetooth stack is played by invoking the recorded
 * GATT server's callback by hand for added services, connections, descriptor writes and read
 * requests. Notifications are read back from RecordingGattServer and decoded with field, while
 * pass advances the main looper so the delayed advertising and the one-second ticker run. JUnit
 * runs AppTest's @Before first, then phone, so the adapter is on, permissions are granted and the
 * name is Pixel before any test calls start.
 */
package com.fenvora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 4 to 11: the phone as a cycling power and cadence sensor. */
public class BluetoothSensorTest extends AppTest {
  /**
   * Each id is a 16-bit id in the Bluetooth base UUID. RecordingGattServer records characters 4 to
   * 8 of the UUID string, which are exactly that id, so a notification for CP_MEAS contains " 2a63
   * ".
   */
  static final UUID CPS = uuid("1818"), CP_MEAS = uuid("2a63"), CP_FEAT = uuid("2a65"),
      SENSOR_LOC = uuid("2a5d"), CSC = uuid("1816"), CSC_MEAS = uuid("2a5b"), CSC_FEAT = uuid("2a5c"),
      CCCD = uuid("2902");

  /**
   * The adapter the app uses, switched on and named Pixel for each test.
   */
  BluetoothAdapter adapter;
  /**
   * The store whose original_bt_name entry the app writes when it renames the phone and removes
   * when it restores the name.
   */
  SharedPreferences prefs;

  /**
   * For example, uuid("2a63") gives 00002a63-0000-1000-8000-00805f9b34fb.
   */
  static UUID uuid(String id) {
    return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
  }

  @Before
  public void phone() {
    Context context = RuntimeEnvironment.getApplication();
    // Both permissions are granted up front, so start goes straight to opening the server. The
    // refusal test revokes them itself.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
    adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    shadowOf(adapter).setEnabled(true);
    adapter.setName("Pixel");
    prefs = context.getSharedPreferences("garmin_bridge", Context.MODE_PRIVATE);
  }

  /** Starts the app and the sensor, and answers the stack's calls until it advertises. */
  BluetoothGattServerCallback advertising() throws Exception {
    start(new Intent(Intent.ACTION_MAIN));
    assertTrue(call("start", "{\"name\":\"Bike\"}").getJSONObject("data").getBoolean("running"));
    // The server that start just opened. The services are reported added in order, because the
    // second service is only added once the first is answered.
    BluetoothGattServerCallback stack = RecordingGattServer.last.getGattServerCallback();
    stack.onServiceAdded(0, service(CPS));
    stack.onServiceAdded(0, service(CSC));
    // Advertising begins 600 ms after the second service is added, as the first test checks at 599
    // and 600 ms.
    pass(600);
    return stack;
  }

  BluetoothGattService service(UUID id) {
    // Reads from the real server behind the shadow, so a service not yet added gives null.
    return RecordingGattServer.last.server.getService(id);
  }

  BluetoothGattDescriptor cccd(UUID service, UUID measurement) {
    return service(service).getCharacteristic(measurement).getDescriptor(CCCD);
  }

  JSONObject status() throws Exception {
    return call("getStatus", "{}").getJSONObject("data");
  }

  BluetoothDevice connect(BluetoothGattServerCallback stack, String address) {
    BluetoothDevice device = adapter.getRemoteDevice(address);
    // Settling lets the app handle the connection on its threads before the next step or status
    // call.
    stack.onConnectionStateChange(device, 0, BluetoothProfile.STATE_CONNECTED);
    settle();
    return device;
  }

  /** The notifications sent in the next second, as "address uuid hex". */
  List<String> nextSecond() {
    // Cleared first so that only this second's notifications are returned. The copy keeps the
    // result from changing when the next call clears the list.
    RecordingGattServer.last.notifications.clear();
    pass(1000);
    return new ArrayList<>(RecordingGattServer.last.notifications);
  }

  /**
   * Reads a little-endian unsigned value of the given byte count at a byte offset into the hex
   * part. For example, hex fb00 at offset 0 with 2 bytes: i=1 gives 0x00, then i=0 gives
   * 0*256+0xfb, which is 251.
   */
  static int field(String notification, int offset, int bytes) {
    String hex = notification.split(" ")[2];
    int value = 0;
    for (int i = bytes - 1; i >= 0; i--) {
      value = value * 256 + Integer.parseInt(hex.substring(2 * (offset + i), 2 * (offset + i) + 2), 16);
    }
    return value;
  }

  @Test
  public void startOpensBothServicesOneAtATimeThenRenamesAndAdvertises() throws Exception {
    start(new Intent(Intent.ACTION_MAIN));
    JSONObject started = call("start", "{\"name\":\"Bike\"}");
    assertTrue(started.getBoolean("success"));
    assertNotNull(service(CPS));
    // CSC only appears after the stack answers onServiceAdded for CPS.
    assertNull("the second service waits for the first", service(CSC));
    BluetoothGattCharacteristic cp = service(CPS).getCharacteristic(CP_MEAS);
    assertEquals(BluetoothGattCharacteristic.PROPERTY_NOTIFY, cp.getProperties());
    assertNotNull(cp.getDescriptor(CCCD));
    assertNotNull(service(CPS).getCharacteristic(CP_FEAT));
    assertNotNull(service(CPS).getCharacteristic(SENSOR_LOC));

    BluetoothGattServerCallback stack = RecordingGattServer.last.getGattServerCallback();
    stack.onServiceAdded(0, service(CPS));
    assertNotNull(service(CSC).getCharacteristic(CSC_MEAS).getDescriptor(CCCD));
    assertNotNull(service(CSC).getCharacteristic(CSC_FEAT));
    assertNotNull(service(CSC).getCharacteristic(SENSOR_LOC));

    stack.onServiceAdded(0, service(CSC));
    // The rename and the saving of the old name happen only once both services are added.
    assertEquals("Bike", adapter.getName());
    assertEquals("Pixel", prefs.getString("original_bt_name", null));
    // One millisecond short of the 600 ms delay, so no advertising set has been requested yet.
    pass(599);
    assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisingSetRequestCount());
    pass(1);
    assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisingSetRequestCount());
    assertTrue(status().getBoolean("advertising"));
  }

  @Test
  public void startRejectsWhenBluetoothIsOffOrPermissionRefusedAndReportsWhenRunning() throws Exception {
    shadowOf(adapter).setEnabled(false);
    start(new Intent(Intent.ACTION_MAIN));
    // With Bluetooth off, start fails at once and no GATT server is created.
    assertEquals("Bluetooth spento", call("start", "{}").getJSONObject("error").getString("message"));
    assertNull(RecordingGattServer.last);

    shadowOf(RuntimeEnvironment.getApplication())
        .denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
    // With permissions denied, the call is kept open while Android asks, so no reply exists yet.
    // It arrives later under callback id 2, the second post of this test.
    assertNull("the call waits for the answer", call("start", "{}"));
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    // -1 is PackageManager.PERMISSION_DENIED for both permissions.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1, -1});
    settle();
    assertEquals("Permesso Bluetooth negato", replies("2").get(0).getJSONObject("error").getString("message"));

    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
    shadowOf(adapter).setEnabled(true);
    call("start", "{\"name\":\"Bike\"}");
    RecordingGattServer first = RecordingGattServer.last;
    // A second start while running only reports the running state. It opens no new server and
    // ignores the new name.
    JSONObject again = call("start", "{\"name\":\"Other\"}");
    assertTrue(again.getJSONObject("data").getBoolean("running"));
    assertEquals("no second server", first, RecordingGattServer.last);
  }

  @Test
  public void tickerNotifiesEachSubscriberItsMeasurementFromTheClampedValues() throws Exception {
    BluetoothGattServerCallback stack = advertising();
    BluetoothDevice watch = connect(stack, "00:00:00:00:00:01");
    BluetoothDevice computer = connect(stack, "00:00:00:00:00:02");
    // The third device connects but never subscribes, so it gets nothing and exactly two
    // notifications go out.
    connect(stack, "00:00:00:00:00:03");
    stack.onDescriptorWriteRequest(watch, 1, cccd(CPS, CP_MEAS), false, true, 0,
        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    stack.onDescriptorWriteRequest(computer, 2, cccd(CSC, CSC_MEAS), false, false, 0,
        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    assertTrue(call("update", "{\"power\":250.6,\"cadence\":90,\"speedKmh\":36}").getBoolean("success"));

    List<String> sent = nextSecond();
    assertEquals(2, sent.size());
    // The order of the two notifications within a second is not fixed, so each is picked by its
    // address.
    String cp = sent.get(0).startsWith("00:00:00:00:00:01") ? sent.get(0) : sent.get(1);
    String csc = sent.get(0).startsWith("00:00:00:00:00:02") ? sent.get(0) : sent.get(1);
    // 28 hex digits make a 14-byte power measurement. The 22 digits at 324 make an 11-byte cadence
    // measurement.
    assertTrue(cp.contains(" 2a63 ") && cp.split(" ")[2].length() == 28);
    assertTrue(csc.contains(" 2a5b ") && csc.split(" ")[2].length() == 22);
    assertEquals(0x30, field(cp, 0, 2));
    // 250.6 W is rounded to 251.
    assertEquals(251, field(cp, 2, 2));
    assertEquals(0x03, field(csc, 0, 1));
    // 36 km/h is 4.75 wheel revolutions a second, 90 rpm 1.5 crank revolutions.
    assertEquals(4, field(cp, 4, 4));
    assertEquals(4, field(csc, 1, 4));
    // Both measurements carry a crank count of 1 after the first second, in the power one at
    // offset 10 and the cadence one at offset 7.
    assertEquals(1, field(cp, 10, 2));
    assertEquals(1, field(csc, 7, 2));

    // Out-of-range values are clamped: power to 3000, and speed and cadence to the limits used in
    // the comment below.
    call("update", "{\"power\":5000,\"cadence\":400,\"speedKmh\":500}");
    // The wheel count after the first clamped second is read before the loop runs 11 more.
    int wheel = field(nextSecond().get(0), 4, 4), crank = 0;
    for (int s = 0; s < 11; s++) {
      for (String n : nextSecond()) if (n.contains(" 2a63 ")) {
        assertEquals(3000, field(n, 2, 2));
        wheel = field(n, 4, 4);
        crank = field(n, 10, 2);
      }
    }
    // 12 s at 120 km/h and 250 rpm: 190 wheel and 50 crank revolutions beyond the first second's.
    assertEquals(4 + 190, wheel, 1);
    // The tolerance of 1 absorbs the rounding of fractional revolutions.
    assertEquals(1 + 50, crank, 1);

    // Negative power is clamped to 0.
    call("update", "{\"power\":-20}");
    assertEquals(0, field(nextSecond().get(0), 2, 2));
    call("update", "{\"cadence\":60}");
    // An update without power keeps the last power, so fields missing from an update keep their
    // earlier values.
    for (String n : nextSecond()) if (n.contains(" 2a63 ")) assertEquals("power kept", 0, field(n, 2, 2));
  }

  @Test
  public void gattRequestsAnswerFeaturesLocationSubscriptionsAndConnections() throws Exception {
    BluetoothGattServerCallback stack = advertising();
    // Log events arrive under this callback id.
    String log = listen("log");
    BluetoothDevice watch = connect(stack, "00:00:00:00:00:01");
    BluetoothDevice computer = connect(stack, "00:00:00:00:00:02");
    assertEquals(2, status().getInt("connected"));
    // The first log event is the watch's connection.
    assertEquals("connesso: 00:00:00:00:00:01 (stato 0)",
        replies(log).get(0).getJSONObject("data").getString("message"));

    // Cleared so that the six answers counted are only those to the requests below.
    RecordingGattServer.last.clearResponses();
    stack.onCharacteristicReadRequest(watch, 1, 0, service(CPS).getCharacteristic(CP_FEAT));
    stack.onCharacteristicReadRequest(watch, 2, 0, service(CSC).getCharacteristic(CSC_FEAT));
    stack.onCharacteristicReadRequest(watch, 3, 0, service(CSC).getCharacteristic(SENSOR_LOC));
    stack.onDescriptorWriteRequest(watch, 4, cccd(CPS, CP_MEAS), false, true, 0,
        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    stack.onDescriptorReadRequest(watch, 5, 0, cccd(CPS, CP_MEAS));
    stack.onDescriptorReadRequest(computer, 6, 0, cccd(CPS, CP_MEAS));
    // The MTU change gets no response and is only logged, which is why six requests give six
    // answers.
    stack.onMtuChanged(watch, 185);
    settle();
    List<byte[]> answers = RecordingGattServer.last.getResponses();
    assertEquals(6, answers.size());
    // The power feature read answers 4 bytes, the cadence feature 2 bytes and the sensor location
    // 1 value, each checked here by its first byte.
    assertEquals(0x0C, answers.get(0)[0]);
    assertEquals(4, answers.get(0).length);
    assertEquals(2, answers.get(1).length);
    assertEquals(0x03, answers.get(1)[0]);
    assertEquals(0x0D, answers.get(2)[0]);
    // The write asked for a response, and the app answers it with no value.
    assertNull("the CCCD write asked for a response", answers.get(3));
    // The CCCD read answers per device: 1 for the subscribed watch and 0 for the computer on the
    // same descriptor.
    assertEquals(1, answers.get(4)[0]);
    assertEquals(0, answers.get(5)[0]);
    JSONObject both = status();
    assertEquals(1, both.getInt("subscribed"));
    assertEquals(Set.of("00:00:00:00:00:01", "00:00:00:00:00:02"), Set.of(both.getString("devices").split(", ")));
    assertEquals("00:00:00:00:00:01", both.getString("users"));
    assertTrue(replies(log).toString().contains("MTU 185 con 00:00:00:00:00:01"));

    // Turning off the watch's only subscription leaves no users.
    stack.onDescriptorWriteRequest(watch, 7, cccd(CPS, CP_MEAS), false, false, 0,
        BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    assertEquals(0, status().getInt("usersCount"));
    // A subscription to the cadence measurement counts the watch as a user again, even though the
    // write asked for no response.
    stack.onDescriptorWriteRequest(watch, 8, cccd(CSC, CSC_MEAS), false, false, 0,
        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    assertEquals(1, status().getInt("usersCount"));
    // A disconnection removes the device from both the connected and the subscribed sets.
    stack.onConnectionStateChange(watch, 0, BluetoothProfile.STATE_DISCONNECTED);
    JSONObject left = status();
    assertEquals(1, left.getInt("connected"));
    assertEquals(0, left.getInt("subscribed"));
    assertEquals("00:00:00:00:00:02", left.getString("devices"));
    connect(stack, "00:00:00:00:00:01");
    // Reconnecting does not bring the subscription back, so no notifications go out.
    assertTrue("the subscription went with the disconnection", nextSecond().isEmpty());
  }

  @Test
  public void stopAndDestroyCloseTheServerAndRestoreThePhonesName() throws Exception {
    BluetoothGattServerCallback stack = advertising();
    connect(stack, "00:00:00:00:00:01");
    JSONObject stopped = call("stop", "{}").getJSONObject("data");
    assertFalse(stopped.getBoolean("running"));
    assertFalse(stopped.getBoolean("advertising"));
    assertEquals(0, stopped.getInt("connected"));
    // Stopping closes the server, restores the name Pixel and removes the saved original name.
    assertTrue(RecordingGattServer.last.isClosed());
    assertEquals("Pixel", adapter.getName());
    assertFalse(prefs.contains("original_bt_name"));
    // The ticker stops with the server.
    assertTrue(nextSecond().isEmpty());

    // Restarting after stop opens a new server, which last now points to.
    call("start", "{\"name\":\"Bike\"}");
    RecordingGattServer.last.getGattServerCallback().onServiceAdded(0, service(CPS));
    RecordingGattServer.last.getGattServerCallback().onServiceAdded(0, service(CSC));
    assertEquals("Bike", adapter.getName());
    // Destroying the activity closes the server and restores the name without a stop call.
    controller.pause().stop().destroy();
    settle();
    assertTrue(RecordingGattServer.last.isClosed());
    assertEquals("Pixel", adapter.getName());
  }

  @Test
  public void loadRestoresANameThatARunLeftChanged() throws Exception {
    // This is the state a run leaves when it ends without restoring: the phone renamed, with the
    // original name saved.
    adapter.setName("Bike");
    prefs.edit().putString("original_bt_name", "Pixel").apply();
    start(new Intent(Intent.ACTION_MAIN));
    assertEquals("Pixel", adapter.getName());
    assertFalse(prefs.contains("original_bt_name"));
  }

  @Test
  public void connectedDevicesListsThePhonesGattConnectionsByNameOrAddress() throws Exception {
    BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothDevice edge = adapter.getRemoteDevice("00:00:00:00:00:0A");
    shadowOf(edge).setName("Edge 540");
    shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, edge);
    shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
        adapter.getRemoteDevice("00:00:00:00:00:0B"));
    start(new Intent(Intent.ACTION_MAIN));
    // Devices are listed in the manager's order, by name when they have one and by address
    // otherwise.
    assertEquals("[\"Edge 540\",\"00:00:00:00:00:0B\"]",
        call("connectedDevices", "{}").getJSONObject("data").getJSONArray("devices").toString());
  }
}
