/*
 * Stand-in for the pen SDK's connect listener (the maker's SDK is not served).
 */
package com.minobex.mydigitalpen;

public interface PenConnectListener {

    void onDisconnected();

    void onConnectFailed();

    void onConnected();
}
