/*
 * Connects a Cordova app to a Bluetooth pen SDK. It stores the wanted pen number suffixes, scans,
 * connects to devices that match, reports the connection state and opens a drawing activity that
 * returns a saved image path. execute saves the latest CallbackContext in a shared field, so every
 * later reply goes to the most recent JavaScript call, including replies fired from SDK listeners.
 * Connecting runs loadDevices, then scanDevices, then connectDevice for each match. The device
 * field set there is also what openBoard and disconnectPen use.
 */
package com.milera.plugins.digitalpen;

import android.app.Activity;
import android.content.Intent;
import android.util.ArrayMap;
import android.widget.Toast;

import com.minobex.blepenlib.data.BleDevice;
import com.minobex.mydigitalpen.DrawActivity;
import com.minobex.mydigitalpen.PenConnectListener;
import com.minobex.mydigitalpen.PenSdk;
import com.minobex.mydigitalpen.PenScanListener;

import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitalpenPlugin extends CordovaPlugin {

    /**
     * Overwritten by every execute call; sendSuccess and sendError both reply on it, so a listener
     * that fires late answers whichever call came last.
     */
    public CallbackContext callbackContext;
    /**
     * Matched in onActivityResult to pick out the drawing activity's result from any other.
     */
    public static final int REQUEST_CODE_DRAW = 195543258;
    public static final String EDIT_NOTE_ACTION = "com.milera.editNoteBorad";

    /**
     * Maps a package name to an SDK init key; scanDevices refuses to scan when the host app's
     * package name is not a key here.
     */
    private static Map<String, byte[]> appKeys = new ArrayMap<>();

    static {
        appKeys.put("com.minobex.blependemo", new byte[]{});
        appKeys.put("",new byte[]{});
        appKeys.put("",new byte[]{});
        appKeys.put("",new byte[]{});
    }

    private Activity activity;
    /**
     * Becomes true only after PenSdk.init succeeds, so init is retried on later scans until it
     * works and is then never repeated.
     */
    private boolean sdkReady = false;
    /**
     * Cleared at the start of every scan and set by the scan listener on a match; onScanFinished
     * reads null as no match.
     */
    private BleDevice device;
    private boolean connected = false;
    /**
     * Keys are the last five characters of each wanted number with dashes removed; only the keys
     * are looked up.
     */
    private Map<String, String> targetDevices = new ArrayMap<>();

    private void checkConnect() {
        // Both states are sent as success: status 0 means connected, 1 means not connected.
        int status = this.connected ? 0 : 1;
        sendSuccess(status, "", null);
    }

    private void connectDevice() {
        // Replies come from the listener, not from this method: success on onConnected and error
        // -2 on failure. A later disconnect only clears the flag and shows a toast.
        PenSdk.connect(device, new PenConnectListener() {
            @Override
            public void onDisconnected() {
                connected = false;
                Toast.makeText(activity, "设备已断开连接", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConnectFailed() {
                sendError(-2, "");
            }

            @Override
            public void onConnected() {
                sendSuccess(0, "连接设备成功", null);
                connected = true;
            }
        });
    }

    private void scanDevices() {
        String packageName = activity.getPackageName();
        if (!appKeys.containsKey(packageName)) {
            sendError(-1, "");
            return;
        }
        if (!sdkReady) {
            sdkReady = PenSdk.init(activity, appKeys.get(packageName));
        }
        if (!sdkReady) {
            sendError(-1, "");
            return;
        }
        device = null;
        // The scan is started on the UI thread, and its callbacks then drive connectDevice and the
        // reply helpers.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PenSdk.scan(activity, new PenScanListener() {
                    @Override
                    public void onDeviceFound(BleDevice bleDevice) {
                        String deviceNumber = bleDevice.getDeviceNumber().replace("-", "");
                        // Normalised the same way as loadDevices: "AB-12-345" becomes "AB12345",
                        // then "12345". This needs at least five characters once the dashes are
                        // removed.
                        deviceNumber = deviceNumber.substring(deviceNumber.length() - 5);
                        if (targetDevices.containsKey(deviceNumber)) {
                            device = bleDevice;
                            connectDevice();
                        }
                    }

                    @Override
                    public void onScanFinished(List<BleDevice> list) {
                        // A match sets device before the scan ends, so -3 is sent only when no
                        // found device matched.
                        if (device == null) {
                            sendError(-3, "未发现指定设备");
                        }
                    }

                    @Override
                    public void onError(String error) {
                        sendError(-4, "");
                    }
                });
            }
        });
    }

    private void loadDevices(JSONObject json) {
        try {
            JSONArray devices = json.getJSONArray("devices");
            // An empty list replies -3 without scanning and keeps the previous targets.
            if (devices.length() == 0) {
                sendError(-3, "未发现指定设备");
            } else {
                // Replaces the earlier targets so that only this call's list is matched.
                targetDevices.clear();
                for(int i = 0; i < devices.length(); i++) {
                    String deviceNumber = devices.getString(i);
                    deviceNumber = deviceNumber.replace("-", "");
                    deviceNumber = deviceNumber.substring(deviceNumber.length() - 5);
                    targetDevices.put(deviceNumber, deviceNumber);
                }
                // Runs after the map is filled, because onDeviceFound reads it.
                scanDevices();
            }
        } catch (JSONException e) {
            sendError(-3, "未发现指定设备");
        }
    }

    private void disconnectPen() {
        // Disconnect is requested only while the flag is set. The reply is success either way, and
        // this method leaves the flag for onDisconnected to clear.
        if (connected) {
            PenSdk.disconnect(device);
        }
        sendSuccess(0, "", null);
    }

    private void sendError(int status, String msg) {
        JSONObject object = new JSONObject();
        try {
            object.put("status", status);
            object.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends the object even if a put failed, so the caller may get a partial status object.
        callbackContext.error(object);
    }

    private void sendSuccess(int status, String msg, Object data) {
        JSONObject object = new JSONObject();
        try {
            object.put("status", status);
            object.put("msg", msg);
            if (data != null) {
                object.put("data", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(object);
    }
    
    
    private void openBoard(){
        Intent intent = new Intent(cordova.getContext(), DrawActivity.class);
        intent.putExtra("DEVICE_DATA", device);
        intent.putExtra("DEVICE_MODE", 0);
        intent.putExtra("MIN_WIDTH", 150);
        intent.putExtra("MIN_HEIGHT", 100);

       // The result returns through onActivityResult under REQUEST_CODE_DRAW; PenSdk is told after
       // the activity is started.
       cordova.startActivityForResult(this, intent, REQUEST_CODE_DRAW);
        PenSdk.onBoardOpened(cordova.getActivity());
    }


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        activity = cordova.getActivity();
        if (action.equals("connectPen")) {
            try {
                JSONObject json = args.getJSONObject(0);
                loadDevices(json);
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing or non-object first argument gets a plain string error, not the status
                // object used elsewhere.
                this.callbackContext.error("no param");
            }
            return true;
        } else if (action.equals("")) {
            disconnectPen();
            return true;
        } else if (action.equals("checkConnect")) {
            checkConnect();
            return true;
        } else if (action.equals("openBoard")) {

            openBoard();
            return true;
        }
        // Returning false makes Cordova report the action as unknown.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_DRAW) {
            JSONObject json = new JSONObject();
            // A save gives status 0 plus the image path; any other result code gives status 1 and
            // no path.
            if (resultCode == DrawActivity.RESULT_CODE_SAVED) {
                String pagePath = data.getStringExtra("imgaddress");
                System.out.println("image_Save_Path:" + pagePath);
                try {
                    json.put("path", pagePath);
                    json.put("status", 0);
                } catch (Exception e) {
                    // ignored; the partial result is still delivered
                }
            } else {
                try {
                    json.put("status", 1);
                } catch (Exception e) {
                    // ignored; the partial result is still delivered
                }
            }
            // Replies on the stored context, which is the openBoard call's context unless another
            // execute has run since.
            this.callbackContext.success(json);
        }
    }
}
