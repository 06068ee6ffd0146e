package com.tutk.IOTC;

/**
 * Stand-in for the P2P SDK's session info (see IOTCAPIs).
 */
public class St_SInfo {
    // 0: P2P, 1: relay, 2: LAN.
    public byte Mode;
}
