/*
 * Describes a track as a Parcelable with public fields. Identity comes from source and URL only,
 * so titles and tags never affect matching. Parceling writes the fields in a fixed order, with the
 * source as its enum name.
 */
package com.mivorio.dev27966.app202103;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a file in the app's assets, a file on the web or a live stream.
 */
public class AudioItem implements Parcelable
{
    public enum Source
    {
        ASSET, WEB, LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String url;
    public Source source;

    public AudioItem(Source source, String url, String title, String description)
    {
        this.source = source;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two must change
     * together. valueOf throws IllegalArgumentException for a name the enum lacks.
     */
    private AudioItem(Parcel in)
    {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        url = in.readString();
        String sourceName = in.readString();
        source = sourceName != null ? Source.valueOf(sourceName) : null;
    }

    /**
     * WEB and LIVE_STREAM both stream, but only WEB is downloadable, so live streams are never
     * cached.
     */
    public boolean isStream()
    {
        return source == Source.WEB || source == Source.LIVE_STREAM;
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    public boolean isDownloadable()
    {
        return source == Source.WEB;
    }

    public boolean matches(AudioItem other)
    {
        // Title and tags are ignored. Two items with no source and equal URLs do match each other.
        return other != null && source == other.source && TextUtils.equals(url, other.url);
    }

    /**
     * The stand-in for "no item": it has no source, so it matches no real item.
     */
    public static AudioItem empty()
    {
        return new AudioItem(null, "", "", "");
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls are the same; a null and an item never are, since matches rejects a null
        // argument.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(url);
        // A null source travels as a null string and comes back null.
        dest.writeString(source != null ? source.name() : null);
    }

    /**
     * Android finds the parcel factory through this public static field named CREATOR.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
