/*
 * Drives PluginManager through the calls Unity makes while FvModule devices answer on the main
 * looper. It then checks the JSON lines captured by PluginTest, the dialogs ShadowDialog saw, the
 * LE scan callbacks still registered and the hex each module received. Nothing happens until the
 * looper runs, so each step is followed by idle. idleFor is used where delayed work matters: the
 * resent pass, the 50-second connect timeout and the scan's 20-minute stop.
 */
package com.drarimex.faveplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.drarimex.faveplugin.example.UnityExample.pick;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarimex.faveplugin.bluetooth.Utils;
import com.drarimex.faveplugin.dialog.DialogList;
import com.drarimex.faveplugin.dialog.DialogProgress;
import com.drarimex.faveplugin.stubs.FvModule;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

public class PluginManagerTest extends PluginTest {
    /**
     * The hex the plugin writes to a module, equal to FvModule.PASS; a module sends no readings
     * until it has received it.
     */
    static final String PASS = "46565f50415353313233360a";
    static final String A1 = "00:11:22:33:44:01";
    static final String A2 = "00:11:22:33:44:02";

    /**
     * Messages are compared as whole strings, so the key order type, id, result must match the
     * plugin's output exactly.
     */
    static String result(String id, int result) {
        return "{\"type\":\"connection\",\"id\":\"" + id + "\",\"result\":" + result + "}";
    }

    BluetoothAdapter adapter() {
        return activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * The shadow scanner lists the registered scan callbacks: one entry means one scan is running,
     * none means it was stopped.
     */
    ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter().getBluetoothLeScanner());
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** initBLE(1), then the player picks the module, which sends one reading. */
    PluginManager linked(FvModule module, String address) {
        PluginManager plugin = PluginManager.getInstance();
        // Queued before the link so the module sends it as soon as it gets the pass. The plugin
        // reports the link (result 2) only after a reading arrives.
        module.send(1500, 800, 90, 25);
        plugin.initBLE(1);
        pick(module, address);
        idle();
        return plugin;
    }

    @Test
    public void bluetoothTurnedOffWhileWatchedStopsTheScan() {
        PluginManager plugin = PluginManager.getInstance();
        plugin.onResume();
        plugin.initBLE(1);
        idle();
        assertEquals(1, scanner().getScanCallbacks().size());
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        activity.sendBroadcast(off);
        idle();
        assertTrue(scanner().getScanCallbacks().isEmpty());
        // Turning Bluetooth off stops the scan and sends status 10.
        assertEquals(List.of("{\"type\":\"status\",\"result\":10}"), messages());

        // After onPause the same broadcast adds no message, so the state receiver only acts
        // between onResume and onPause.
        plugin.onPause();
        activity.sendBroadcast(off);
        idle();
        assertEquals(1, messages().size());
    }

    @Test
    public void initBLE1ListsFvModulesOnceAndLinksThePickedOne() {
        FvModule module = new FvModule("FV3-0001", A1);
        FvModule other = new FvModule("HR-0002", A2);
        PluginManager.getInstance().initBLE(1);
        idle();
        // Two advertisements from one module and one from a device whose name lacks FV leave a
        // single row: the repeat is merged and the other name is filtered out.
        module.advertise();
        module.advertise();
        other.advertise();
        idle();
        Dialog list = ShadowDialog.getLatestDialog();
        assertEquals("1P 모듈 목록", text(list, R.id.title));
        assertEquals(1, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());

        pick(module, A1);
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof DialogProgress && progress.isShowing());
        assertEquals(List.of(PASS), module.written);
        // The pass went out once right after the pick. Two more seconds bring two more copies,
        // because it is resent while no reading has come.
        idleFor(2);
        assertEquals(Collections.nCopies(3, PASS), module.written);
        // A connection that has received the pass is not yet a link, so Unity has been told
        // nothing.
        assertTrue(messages().isEmpty());

        module.send(1500, 800, 90, 25);
        idle();
        // The first reading completes the link. The message adds the slot's address as uuid1 and
        // its name as name1, and the progress dialog closes.
        assertEquals("{\"type\":\"connection\",\"id\":\"1P\",\"result\":2,\"uuid1\":\"" + A1 + "\",\"name1\":\"FV3-0001\"}",
                messages().get(0));
        assertFalse(progress.isShowing());
        // Once linked, the pass is no longer resent: the count stays at three writes.
        idleFor(2);
        assertEquals(3, module.written.size());
    }

    @Test
    public void initBLE2LinksAModuleForEachPlayer() {
        FvModule first = new FvModule("FV1-0001", A1);
        FvModule second = new FvModule("FV2-0002", A2);
        first.send(1500, 800, 90, 25);
        second.send(1500, 800, 90, 25);
        PluginManager plugin = PluginManager.getInstance();
        plugin.initBLE(2);
        pick(first, A1);
        idle();
        // Picking the first module opens a second list, titled for 2P. The final message then
        // carries both addresses and both names.
        assertEquals("2P 모듈 목록", text(ShadowDialog.getLatestDialog(), R.id.title));
        pick(second, A2);
        idle();
        assertTrue(messages().contains("{\"type\":\"connection\",\"id\":\"2P\",\"result\":2,\"uuid1\":\"" + A1
                + "\",\"uuid2\":\"" + A2 + "\",\"name1\":\"FV1-0001\",\"name2\":\"FV2-0002\"}"));

        // Both slots linked: no scan, the last slot is reported.
        out.reset();
        Dialog last = ShadowDialog.getLatestDialog();
        plugin.initBLE(2);
        idle();
        assertEquals(List.of(result("2P", 2)), messages());
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void notificationsBecomeDataAndAnythingElseIsDropped() {
        FvModule module = new FvModule("FV1-0001", A1);
        PluginManager plugin = linked(module, A1);
        out.reset();
        module.send(1250, 750, 88, 31);
        idle();
        // Roll 1250 and pitch 750 arrive as x 0.25 and y -0.25, while battery and temp pass
        // through unchanged.
        assertEquals(List.of("{\"type\":\"data\",\"id\":\"1P\",\"x\":0.25,\"y\":-0.25,\"bat\":88,\"temp\":31}"), messages());

        out.reset();
        // Feeds malformed lines straight into the plugin's callback, bypassing the module. Each is
        // wrong in one way: a field short, no name prefix, an extra underscore in the prefix, or a
        // non-digit in a number. None of them yields a message.
        plugin.bleConnectionCallback.onDataReceived("1P", "FV1_1250/750/88");
        plugin.bleConnectionCallback.onDataReceived("1P", "1250/750/88/31");
        plugin.bleConnectionCallback.onDataReceived("1P", "FV_1_1250/750/88/31");
        plugin.bleConnectionCallback.onDataReceived("1P", "FV1_12x0/750/88/31");
        assertTrue(messages().isEmpty());
    }

    @Test
    public void aModuleThatNeverNotifiesTimesOutAfter50Seconds() {
        FvModule module = new FvModule("FV1-0001", A1);
        PluginManager.getInstance().initBLE(1);
        pick(module, A1);
        // For 49 seconds after the pick nothing is reported; the 50th second brings -1, then -2,
        // for the slot that never linked.
        idleFor(49);
        assertTrue(messages().isEmpty());
        idleFor(1);
        assertEquals(List.of(result("1P", -1), result("1P", -2)), messages());
        // After the timeout the pass is no longer resent.
        int writes = module.written.size();
        idleFor(3);
        assertEquals(writes, module.written.size());
    }

    @Test
    public void aModuleWithoutTheServiceIsReported3() {
        FvModule module = new FvModule("FV1-0001", A1);
        // Serving 180f instead of fff0 leaves the plugin without its service. This is reported as
        // 3 followed by -1, and the progress dialog closes.
        module.service = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        PluginManager.getInstance().initBLE(1);
        pick(module, A1);
        idle();
        assertEquals(List.of(result("1P", 3), result("1P", -1)), messages());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aModuleThatDropsIsReportedByWhetherItWasLinked() {
        FvModule module = new FvModule("FV1-0001", A1);
        PluginManager plugin = linked(module, A1);
        out.reset();
        // A linked module that drops is reported as -1 twice. One that drops right after the pick,
        // below, is reported as -1 then -2, the same pair as the timeout.
        module.drop();
        idle();
        assertEquals(List.of(result("1P", -1), result("1P", -1)), messages());

        out.reset();
        plugin.initBLE(1);
        pick(module, A1);
        module.drop();
        idle();
        assertEquals(List.of(result("1P", -1), result("1P", -2)), messages());
    }

    @Test
    public void disconnectClosesTheLinkAndReportsMinusOne() {
        FvModule module = new FvModule("FV1-0001", A1);
        PluginManager plugin = linked(module, A1);
        out.reset();
        plugin.disconnect("1P");
        // A reading sent after the disconnect produces no data message. Disconnecting slot 3P,
        // which was never used, still reports -1.
        module.send(1500, 800, 90, 25);
        idle();
        plugin.disconnect("3P");
        assertEquals(List.of(result("1P", -1), result("3P", -1)), messages());
    }

    @Test
    public void showMessageDialogIgnoresASecondCallWhileOneShows() {
        PluginManager plugin = PluginManager.getInstance();
        plugin.showMessageDialog("FV", "first");
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("first", text(shown, R.id.message));
        // While the first message shows, a second call is ignored; once OK dismisses it, the same
        // call shows a new dialog.
        plugin.showMessageDialog("FV", "second");
        assertSame(shown, ShadowDialog.getLatestDialog());

        shown.findViewById(R.id.ok).performClick();
        plugin.showMessageDialog("FV", "second");
        assertEquals("second", text(ShadowDialog.getLatestDialog(), R.id.message));
    }

    @Test
    public void theListShowsDiscoveryAndItsCancelStopsTheScan() {
        PluginManager.getInstance().initBLE(1);
        idle();
        Dialog list = ShadowDialog.getLatestDialog();
        View progress = list.findViewById(R.id.progress);
        // The discovery started and finished broadcasts switch the list's progress indicator
        // between visible and gone.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(View.GONE, progress.getVisibility());

        // Cancel closes the list and stops the scan without sending Unity anything.
        list.findViewById(R.id.cancel).performClick();
        assertFalse(list.isShowing());
        assertTrue(scanner().getScanCallbacks().isEmpty());
        assertTrue(messages().isEmpty());

        // The first scan's 20-minute stop must not end a scan started after it.
        idleFor(600);
        PluginManager.getInstance().initBLE(1);
        idleFor(660);
        assertEquals(1, scanner().getScanCallbacks().size());
    }

    @Test
    public void aDeniedScanIsReportedAndClosesTheList() {
        PluginManager.getInstance().initBLE(1);
        // Permissions are taken away after initBLE but before the looper runs. The scan then
        // fails: status 10 is sent and the list, still the latest dialog, is closed.
        shadowOf(activity.getApplication()).denyPermissions(Utils.permissions);
        idle();
        assertEquals(List.of("{\"type\":\"status\",\"result\":10}"), messages());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogList);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void initBLEStopsAtTheFirstMissingCondition() {
        PluginManager plugin = PluginManager.getInstance();
        // Missing even one permission makes initBLE request them with code 200 and open no dialog.
        shadowOf(activity.getApplication()).denyPermissions(Utils.permissions[0]);
        plugin.initBLE(1);
        idle();
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(activity.getApplication()).grantPermissions(Utils.permissions);
        // With permissions back but Bluetooth off, a message asks the user to turn Bluetooth on.
        shadowOf(adapter()).setEnabled(false);
        plugin.initBLE(1);
        idle();
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm), text(message, R.id.title));
        assertEquals(activity.getString(R.string.turn_on), text(message, R.id.message));

        shadowOf(adapter()).setEnabled(true);
        // With GPS off, the message asks for location instead and no scan is started.
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        plugin.initBLE(1);
        idle();
        assertEquals(activity.getString(R.string.turn_on_gps), text(ShadowDialog.getLatestDialog(), R.id.message));
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }
}
