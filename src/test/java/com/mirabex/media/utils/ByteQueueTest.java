/*
 * Tests a bounded byte queue against its capacity: a write accepts only as many bytes as are free,
 * and reads return stored bytes in write order even across the end of the buffer. A saved read
 * position can be restored only while the writer has not reused the bytes behind it. The second
 * test also shows that saving the position waits on the queue's own monitor.
 */
package com.mirabex.media.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteQueueTest {
    /**
     * Returns count bytes counting up from from, so bytes(5, 8) holds 5 to 12 and any slice of a
     * written run can be compared directly.
     */
    private static byte[] bytes(int from, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    @Test
    public void writesOnlyWhatFitsAndReadsAcrossTheWrap() {
        ByteQueue queue = new ByteQueue(8);
        // An empty queue reads -1, not 0.
        assertEquals(-1, queue.read(new byte[4], 0, 4));
        assertEquals(6, queue.write(bytes(0, 6), 0, 6));
        byte[] out = new byte[5];
        assertEquals(5, queue.read(out, 0, 5));
        // Capacity 8 with 6 written and 5 read leaves 1 stored and 7 free, so only 7 of the 10
        // offered bytes are taken and the queue is full.
        assertEquals(7, queue.write(bytes(6, 10), 0, 10));
        assertEquals(8, queue.available());
        assertEquals(0, queue.write(bytes(0, 1), 0, 1));

        out = new byte[8];
        assertEquals(8, queue.read(out, 0, 8));
        // The one byte left from the first write (5) is followed by 6 to 12 from the second, so
        // the read crosses the wrap in write order.
        assertArrayEquals(bytes(5, 8), out);
        assertEquals(0, queue.available());
    }

    @Test
    public void restoreGivesTheSameBytesAgainUntilTheWriterOverwritesThem() throws Exception {
        ByteQueue queue = new ByteQueue(8);
        queue.write(bytes(10, 6), 0, 6);
        queue.saveReadPos();
        byte[] ahead = new byte[4];
        queue.read(ahead, 0, 4);
        assertTrue(queue.restoreReadPos());
        byte[] again = new byte[6];
        assertEquals(6, queue.read(again, 0, 6));
        assertArrayEquals(bytes(10, 6), again);

        queue.write(bytes(0, 6), 0, 6);
        queue.saveReadPos();
        queue.read(ahead, 0, 4);
        // The four bytes just read freed their slots, and writing five bytes reuses space they
        // held, so the saved position can no longer be restored.
        queue.write(bytes(20, 5), 0, 5);
        assertFalse(queue.restoreReadPos());
        // A failed restore leaves the position where the reads left it: skipping the two unread
        // bytes (4 and 5) reaches the first new byte, 20.
        assertEquals(2, queue.skip(2));
        assertEquals(20, queue.read());

        // Saving the position waits for the lock that writers and readers hold.
        Thread saver = new Thread(queue::saveReadPos);
        synchronized (queue) {
            saver.start();
            // Spins until the saver thread is blocked on the monitor this test holds; if it ended
            // instead, the assertion below fails.
            while (saver.isAlive() && saver.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            assertTrue(saver.isAlive());
        }
        // Leaving the synchronized block lets the saver take the monitor and finish, so join
        // returns.
        saver.join();
    }
}
