/*
 * Receives a cache item's new status, keyed by its URI string.
 */
package com.mivorio.dev27966.app202103;

public interface CacheStatusListener
{
    void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
}
