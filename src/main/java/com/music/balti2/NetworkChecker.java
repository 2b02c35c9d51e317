/*
 * Inspects only the state of local interfaces, so an up Wi-Fi interface counts even with no route
 * to the internet, while a device with only loopback up answers false.
 */
package com.music.balti2;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network connection: an interface other than loopback is up.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    public static boolean isAvailable() {
        try {
            for(NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if(network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch(SocketException e) {
            // no interface could be read: no network
        }
        return false;
    }
}
