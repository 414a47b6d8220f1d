/*
 * Hands out process-wide int ids from an atomic counter, starting at 1; concurrent callers never
 * get the same value.
 */
package com.mivorio.dev27966.app202103;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator
{
    private static final AtomicInteger counter = new AtomicInteger();

    private IdGenerator()
    {
    }

    public static int next()
    {
        return counter.incrementAndGet();
    }
}
