package com.welranix.piano.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects the commands for the piano from any thread; the write thread sends everything
 * collected so far in one write at each flush.
 */
public class SyncByteBuffer {
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** Appends the first len bytes of bytes. */
    public synchronized void write(byte[] bytes, int len) {
        pending.write(bytes, 0, len);
    }

    /**
     * Writes the collected bytes to out and empties the buffer; does nothing when empty. A failed
     * write is logged and its bytes are dropped.
     */
    public void flushTo(OutputStream out) {
        byte[] bytes;
        synchronized (this) {
            if (pending.size() == 0) {
                return;
            }
            bytes = pending.toByteArray();
            pending.reset();
        }
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            SdkLog.logError("flush error: " + e);
        }
    }
}
