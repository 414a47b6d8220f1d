package com.mivorio.dev27966.app202103;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: API only, bodies to be written.
public class AudioItem implements Parcelable
{
    public enum Source
    {
        ASSET, WEB, LIVE_STREAM;

        public boolean isLiveStream() { return this == LIVE_STREAM; }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String url;
    public Source source;

    public boolean isStream() { return false; }
    public boolean isAsset() { return false; }
    public boolean isDownloadable() { return false; }
    public boolean matches(AudioItem other) { return false; }
    public static AudioItem empty() { return null; }
    public static boolean areSame(AudioItem a, AudioItem b) { return false; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
