package com.tutk.IOTC;

/**
 * Stand-in for the P2P SDK's byte helpers (see IOTCAPIs).
 */
public class Packet {
    public static byte[] shortToByteArray_Little(short value) {
        return new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)};
    }
}
