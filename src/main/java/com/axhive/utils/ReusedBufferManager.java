package com.axhive.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps large buffers by id, so they are made once and reused.
 */
public class ReusedBufferManager {
    public static class Buffer {
        private final byte[] buffer;

        Buffer(int size) {
            buffer = new byte[size];
        }

        public byte[] getBuffer() {
            return buffer;
        }
    }

    private static final ReusedBufferManager instance = new ReusedBufferManager();
    private final Map<Integer, Buffer> buffers = new HashMap<Integer, Buffer>();

    public static ReusedBufferManager get() {
        return instance;
    }

    /**
     * The buffer kept under id, made anew when it is smaller than size, or, unless allowLarger,
     * of another size.
     */
    public synchronized Buffer getOrCreateOrUpdateBuffer(int id, int size, boolean allowLarger) {
        Buffer buffer = buffers.get(id);
        int length = buffer == null ? -1 : buffer.getBuffer().length;
        if (length < size || (!allowLarger && length != size)) {
            buffer = new Buffer(size);
            buffers.put(id, buffer);
        }
        return buffer;
    }
}
