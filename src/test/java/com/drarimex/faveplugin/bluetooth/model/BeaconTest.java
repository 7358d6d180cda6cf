/*
 * Checks that a Beacon written to a Parcel and read back through CREATOR keeps its address,
 * device, signal strength and raw advertisement bytes.
 */
package com.drarimex.faveplugin.bluetooth.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    @Test
    public void aBeaconSurvivesAParcel() {
        Beacon beacon = new Beacon("00:11:22:33:44:01",
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01"), -61, new byte[]{2, 1, 6});
        Parcel parcel = Parcel.obtain();
        beacon.writeToParcel(parcel, 0);
        // Rewinding to the start is needed before reading; without it CREATOR would read from the
        // end of what was written.
        parcel.setDataPosition(0);
        Beacon back = Beacon.CREATOR.createFromParcel(parcel);
        assertEquals("00:11:22:33:44:01", back.getAddr());
        assertEquals("00:11:22:33:44:01", back.getDevice().getAddress());
        assertEquals(-61, back.getRssi());
        assertArrayEquals(new byte[]{2, 1, 6}, back.getRaw());
    }
}
