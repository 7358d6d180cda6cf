/*
 * Checks the hex helpers in both directions, and getUUID on hand-built advertisements. Each is a
 * flags and a name structure followed by an iBeacon frame, by zero padding, or by a frame with a
 * different company byte.
 */
package com.drarimex.faveplugin.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void hexGoesBothWays() {
        byte[] pass = Utils.hexStringToByteArray("46565f50415353313233360a");
        assertArrayEquals("FV_PASS1236\n".getBytes(), pass);
        assertEquals("46565f50415353313233360a", Utils.byteArrayToHex(pass));
        // Signed bytes are masked first: -1 becomes ff and -128 becomes 80, and 0 keeps its
        // leading zero as 00.
        assertEquals("00ff80", Utils.byteArrayToHex(new byte[]{0, -1, -128}));
    }

    @Test
    public void getUUIDReadsTheIBeaconFrameOnly() {
        byte[] flags = {0x02, 0x01, 0x06};
        byte[] name = {0x04, 0x09, 'F', 'V', '1'};
        byte[] beacon = Utils.hexStringToByteArray("1aff4c000215" + "cf85cf408ee52b3cb15fc7104c0d389b" + "00010002c5");
        assertEquals("CF85CF40-8EE5-2B3C-B15F-C7104C0D389B", Utils.getUUID(concat(flags, name, beacon, new byte[4])));
        // With zeros after the name, the zero length byte stops the structure walk and no frame is
        // found.
        assertEquals("", Utils.getUUID(concat(flags, name, new byte[10])));
        // Manufacturer data of another company is no iBeacon frame.
        byte[] other = beacon.clone();
        // Index 2 is the frame's first company byte, 4C; changing it to 4D breaks the marker
        // match.
        other[2] = 0x4D;
        assertEquals("", Utils.getUUID(concat(flags, other)));
    }

    static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
