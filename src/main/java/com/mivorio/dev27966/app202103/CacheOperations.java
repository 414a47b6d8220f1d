/*
 * Operations on a download cache, each keyed by the track's original name or URL: per-item status,
 * offline flag and progress, queueing and cancelling downloads, deletion, lookups and the cache
 * path.
 */
package com.mivorio.dev27966.app202103;

public interface CacheOperations
{
    void switchTo(String filename);

    void setStatus(String original, CacheItem.CacheItemStatus status);

    void setDownloadedFlag(String original, boolean flag);

    void setProgress(String original, int progress);

    boolean enqueueDownload(String originalFileName);

    void cancelDownload(String original);

    boolean deleteCached(String original);

    CacheItem getCacheItem(String original);

    boolean containsItem(String original);

    boolean isInCache(String original);

    String getCachePath(String original);

    void mergeAndDelete(String filename);
}
