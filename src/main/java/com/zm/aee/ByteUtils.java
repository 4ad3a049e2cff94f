/*
 * Keeps a growable byte buffer with a fill count, appending at the end and cutting ranges out of
 * the middle, with no locking. getBuffer returns the live internal array, which is valid only up
 * to getSize.
 */
package com.zm.aee;

import java.util.Arrays;

public class ByteUtils {

    private final int kBufferSizeIncrease = 50 * 1024;
    private final int kDefaultBufferSize = 50 * 1024;

    private byte[] buffer;
    private int size;

    public ByteUtils() {
        buffer = new byte[kDefaultBufferSize];
        size = 0;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public long getSize() {
        return size;
    }

    public ByteUtils append(byte[] arr, final int len) {

        int oldSize = size;

        if ((oldSize + len) > buffer.length) {
            // The buffer grows by at least 50 KB, or by exactly enough when the append is larger.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length + kBufferSizeIncrease, oldSize + len));
        }

        System.arraycopy(arr, 0, buffer, oldSize, len);
        size += len;
        return this;
    }

    public void clear() {
        buffer = new byte[kDefaultBufferSize];
        size = 0;
    }

    public void erase(int start, int len) {

        // A range that reaches past the end truncates the data at start; otherwise the tail is
        // shifted left over the range.
        if (start + len > this.size) {
            this.size = start;
        } else {
            System.arraycopy(buffer, start + len, buffer, start, this.size - start - len);
            this.size -= len;
        }
    }

    public static void main(String[] args) {
        ByteUtils utils = new ByteUtils();
        byte[] arr = new byte[32];

        Arrays.fill(arr, (byte) 1);
        utils.append(arr, arr.length);

        arr = new byte[1024];
        Arrays.fill(arr, (byte) 2);
        utils.append(arr, arr.length);

        System.out.println(utils.getSize());

        // The 1056 bytes become 1026 here, then erase(4, 50) leaves 976; index 1 still holds a 1
        // and index 2 a 2.
        utils.erase(0, 30);

        System.out.println(utils.getSize());

        utils.erase(4, 50);

        System.out.println(utils.getSize());

        System.out.println(utils.getBuffer()[2]);

        System.out.println(utils.getBuffer()[1]);
    }
}
