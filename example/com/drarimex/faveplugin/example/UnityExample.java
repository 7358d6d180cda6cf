/*
 * Unity's part, and no more, with two FV module stand-ins: an activity as UnityPlayer.currentActivity
 * with Bluetooth and location on and the permissions granted as a user would, then the calls that
 * Unity's C# side makes, a player's pick in each list, a few readings, a disconnect, a message and
 * the pause. Every message that Unity receives is printed. It runs under Robolectric:
 *
 *     mvn -B -q test -Dtest=UnityExample
 */
package com.drarimex.faveplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarimex.faveplugin.PluginManager;
import com.drarimex.faveplugin.R;
import com.drarimex.faveplugin.bluetooth.Utils;
import com.drarimex.faveplugin.stubs.FvModule;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() {
        startHost();
        FvModule first = new FvModule("FV1-0042", "00:11:22:33:44:01");
        FvModule second = new FvModule("FV2-0077", "00:11:22:33:44:02");
        first.send(1500, 800, 90, 25);
        second.send(1000, 1250, 80, 24);

        PluginManager plugin = PluginManager.getInstance();
        plugin.onResume();
        plugin.initBLE(2);
        pick(first, "00:11:22:33:44:01");
        pick(second, "00:11:22:33:44:02");
        first.send(1100, 900, 90, 25);
        second.send(950, 1020, 80, 24);
        idle();
        plugin.disconnect("1P");
        plugin.showMessageDialog("FV", "1P 연결이 끊어졌습니다.");
        plugin.onPause();
    }

    /** The activity that Unity runs in, with Bluetooth and location on and the permissions granted. */
    public static Activity startHost() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        shadowOf(activity.getApplication()).grantPermissions(Utils.permissions);
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /** Waits for the list, lets the module advertise and picks its row as a player would; the module answers later. */
    public static void pick(FvModule module, String address) {
        idle();
        module.advertise();
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (address.equals(((TextView) row.findViewById(R.id.sub)).getText().toString())) {
                list.performItemClick(row, i, i);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
