/*
 * Builds the JSON strings the plugin sends to Unity and delivers them through
 * UnityPlayer.UnitySendMessage. Each builder sets "type" to status, connection or data, so the
 * Unity side can branch on that field. Connection messages carry the slot id and result, plus
 * optionally one or two uuid and name pairs. Data messages carry x, y, battery and temperature.
 */
package com.drarimex.faveplugin;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Manager Class for sending messages to UNITY.
 *
 */

public class UNITYSendManager {

    public static final String KEY_NAME1 = "name1";
    public static final String KEY_UUID1 = "uuid1";
    public static final String KEY_TYPE = "type";
    public static final String KEY_RESULT = "result";
    public static final String KEY_UUID2 = "uuid2";
    public static final String KEY_NAME2 = "name2";
    public static final String KEY_BAT = "bat";
    public static final String KEY_TEMP = "temp";

    public static final String KEY_X = "x";
    public static final String KEY_Y = "y";

    public static final String KEY_ADDRESS = "address";

    public static final String KEY_ID = "id";

    public static final String TYPE_CONNECTION = "connection";
    public static final String TYPE_DATA = "data";
    public static final String TYPE_STATUS = "status";

    public static final String ID_1P = "1p";
    public static final String ID_2P = "2p";


	// Name of unity game object that will send and receive massges
    private static final String GAME_OBJECT = "AndroidBLE";

	// Name of method on UNITY side which plugin is sending massges to
    private static final String PLUGIN_CALLBACK = "AndroidPluginCallback";

    /**
     * Status message: result is the caller's raw int, such as BluetoothAdapter.STATE_OFF or a scan
     * result code.
     */
    public static String getBLEStatus(int status) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_TYPE, TYPE_STATUS);
        jsonObject.put(KEY_RESULT, status);


        return jsonObject.toString();
    }

    /**
     * id is a slot id such as "1P", and result is a BLEConnectionCallback status.
     */
    public static String getBLEResult(String id ,int result) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_TYPE, TYPE_CONNECTION);
        jsonObject.put(KEY_ID, id);
        jsonObject.put(KEY_RESULT, result);

        return jsonObject.toString();
    }

    /**
     * org.json's put removes the key when the value is null, so a null uuid or name is simply left
     * out of the message.
     */
    public static String getBLEResult2(String id ,int result, String uuid, String name) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_TYPE, TYPE_CONNECTION);
        jsonObject.put(KEY_ID, id);
        jsonObject.put(KEY_RESULT, result);
        jsonObject.put(KEY_UUID1, uuid);
        jsonObject.put(KEY_NAME1, name);

        return jsonObject.toString();
    }

    /**
     * Pair 1 belongs to the first module and pair 2 to the second.
     */
    public static String getBLEResult3(String id ,int result, String uuid1, String uuid2, String name1, String name2) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_TYPE, TYPE_CONNECTION);
        jsonObject.put(KEY_ID, id);
        jsonObject.put(KEY_RESULT, result);
        jsonObject.put(KEY_UUID1, uuid1);
        jsonObject.put(KEY_UUID2, uuid2);
        jsonObject.put(KEY_NAME1, name1);
        jsonObject.put(KEY_NAME2, name2);

        return jsonObject.toString();
    }

    /**
     * PluginManager passes roll as x and pitch as y. put with a NaN or infinite double throws
     * JSONException, which reaches the caller.
     */
    public static String getBLEData(String id,double x, double y, int bat, int temp) throws JSONException{
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_TYPE, TYPE_DATA);
        jsonObject.put(KEY_ID, id);
        jsonObject.put(KEY_X, x);
        jsonObject.put(KEY_Y, y);
        jsonObject.put(KEY_BAT, bat);
        jsonObject.put(KEY_TEMP, temp);

        return jsonObject.toString();
    }

    /**
     * Sending messages to UNITY.
     *
     * @param json JSON Type String who will be sent  to Unity
     *                   .
     */
    public static void sendMessage(String json){
        // The json string is the only argument passed to GAME_OBJECT's PLUGIN_CALLBACK, and
        // nothing comes back from Unity.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, PLUGIN_CALLBACK, json);
    }
}
