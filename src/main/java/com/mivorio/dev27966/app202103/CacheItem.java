package com.mivorio.dev27966.app202103;

public class CacheItem
{
    public enum CacheItemStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheItemStatus status = CacheItemStatus.NONE;
    // The downloaded flag: the file in the cache directory is kept for offline play.
    public boolean keepOffline;
    public String fileName = "";
    int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.status = status;
        item.keepOffline = keepOffline;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
