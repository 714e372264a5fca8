// Stand-in for the cloud-storage upload SDK's upload source: bytes in memory.
package com.qiniu.utils;

public class InputStreamAt {
    private final byte[] bytes;

    public InputStreamAt(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
