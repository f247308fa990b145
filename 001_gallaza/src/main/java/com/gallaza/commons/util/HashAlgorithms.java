/*
 * Computes a 32-bit FNV-1 hash of a byte array.
 */
package com.gallaza.commons.util;

/**
 * 哈希算法
 */
public class HashAlgorithms {

    /**
     * 32 位 FNV-1 哈希
     */
    public static int fnvHash(byte[] data) {
        int hash = 0x811C9DC5;
        for (byte b : data) {
            // Multiply before XOR is FNV-1's order. int overflow wraps as the algorithm expects,
            // and b & 0xFF treats each byte as unsigned.
            hash = (hash * 0x01000193) ^ (b & 0xFF);
        }
        return hash;
    }

}
