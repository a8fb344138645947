/*
 * Hands out process-wide integer IDs from a shared atomic counter that starts at 1 and cycles
 * through 1 to 16777215.
 */
package com.belribex.anycam;

import java.util.concurrent.atomic.AtomicInteger;

public final class SequenceIds {
    private static final AtomicInteger counter = new AtomicInteger(1);

    public static int nextId() {
        int current;
        int next;
        do {
            current = counter.get();
            next = current + 1;
            // The counter wraps after the largest 24-bit value, so 0 is never issued: with the
            // counter at 16777215 the call returns 16777215 and stores 1.
            if (next > 16777215) {
                next = 1;
            }
        } while (!counter.compareAndSet(current, next));
        return current;
    }
}
