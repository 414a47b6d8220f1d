/*
 * Exercises Playlist and AudioItem directly under Robolectric. It builds lists with
 * PlaylistExpander, steps through them under each repeat mode, compares lists and items, expands
 * from resource arrays, parcels an item, and writes and reads a list file with PlaylistLoader. The
 * tracks helper builds numbered asset lists owned by owner.Screen, which is why a saved list reads
 * back with folder Screen. The loader and the expander are also checked in their cancelled state:
 * reading yields no playlist, and building yields an empty list.
 */
package com.mivorio.dev27966.app202103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * The application context supplies resources and the private files the loader writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds count asset tracks named tone_0.wav upward, each file reused as title and
     * description; repeatMode is set on the expander before build and may be null.
     */
    private static Playlist tracks(int count, Playlist.RepeatMode repeatMode)
    {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++)
        {
            files[i] = "tone_" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner.Screen", "Tones");
        expander.repeatMode = repeatMode;
        return expander.addTracks(files, files, files, types).build();
    }

    @Test
    public void shuffleKeepsTheItemsAndTheCurrentTrack()
    {
        // Thirty tracks make it very unlikely that a shuffle keeps the original order, which the
        // not-equals check below relies on.
        Playlist playlist = tracks(30, null);
        playlist.setCurrentIndex(7);
        AudioItem current = playlist.getCurrent();
        List<String> before = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            before.add(playlist.urlAt(i));

        playlist.shuffle();

        List<String> after = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            after.add(playlist.urlAt(i));
        // The same set of URLs before and after shows items were reordered, not lost or
        // duplicated, and the current item follows its track.
        assertEquals(new HashSet<>(before), new HashSet<>(after));
        assertFalse(before.equals(after));
        assertSame(current, playlist.getCurrent());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode()
    {
        // With OFF, advance(null) on a new list lands on index 0, while a manual advance past the
        // last track and previous before the first both fail and leave the index unchanged.
        Playlist off = tracks(3, Playlist.RepeatMode.OFF);
        assertTrue(off.advance(null));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        assertFalse(off.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        // With ONE_TRACK, advance(null) stays put (1 stays 1), while MANUAL moves on from 1 to 2
        // and fails at the end.
        Playlist one = tracks(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.advance(null));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.advance(Playlist.TrackAdvance.MANUAL));

        // ALL_TRACKS wraps both ways: from 2, advance goes to 0, and from 0, previous goes back to
        // 2.
        Playlist all = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.advance(null));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void sameListIsTheSameIdAndSameObjectIsIdentity()
    {
        Playlist a = tracks(2, null);
        Playlist b = tracks(2, null);
        Playlist c = tracks(3, null);
        // matches holds despite 2 versus 3 tracks, isEquivalent separates lists by content, and
        // isSameAs holds only for the same object.
        assertTrue(a.matches(c) && a.isEquivalent(b) && !a.isEquivalent(c));
        assertFalse(a.isSameAs(b) || a.matches(null));
        assertTrue(a.isSameAs(a));
        // areSame is false against an empty item and when either argument is null.
        assertFalse(AudioItem.areSame(a.getItem(0), AudioItem.empty()) || AudioItem.areSame(null, a.getItem(0)));
    }

    @Test
    public void onlyTheListWithAListEntryIsExpandableAndItExpandsOffline()
    {
        assertTrue(Playlist.isExpandable(context, R.array.Audio19342_track_types, R.array.Audio19342_track_files));
        // An unrelated system array, passed as both types and files, is not expandable.
        assertFalse(Playlist.isExpandable(context, android.R.array.phoneTypes, android.R.array.phoneTypes));

        // In each case shown, folder equals the part of the owner string after its last dot, here
        // Audio19342.
        Playlist playlist = new Playlist.PlaylistExpander("com.mivorio.dev27966.app202103.Audio19342", "Tones")
                .expand(context, R.array.Audio19342_track_files, R.array.Audio19342_track_titles,
                        R.array.Audio19342_track_descriptions, R.array.Audio19342_track_types).build();
        List<AudioItem.Source> sources = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            sources.add(playlist.getItem(i).source);
        assertEquals(Arrays.asList(AudioItem.Source.ASSET, AudioItem.Source.ASSET, AudioItem.Source.ASSET,
                AudioItem.Source.WEB, AudioItem.Source.WEB, AudioItem.Source.LIVE_STREAM), sources);
        assertEquals("Tone E4", playlist.getItem(2).title);
        assertEquals("Audio19342", playlist.folder);
        // A WEB item is downloadable; the live stream reports isStream and is not downloadable.
        assertTrue(playlist.getItem(3).isDownloadable() && playlist.getItem(5).isStream() && !playlist.getItem(5).isDownloadable());
    }

    @Test
    public void audioItemSurvivesAParcel()
    {
        // album is left unset, so the round trip shows that a null field stays null.
        AudioItem item = new AudioItem(AudioItem.Source.LIVE_STREAM, "http://localhost:8000/live", "Live", "A stream");
        item.artist = "Artist";
        item.year = "2021";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so reading starts at the item just written.
        parcel.setDataPosition(0);
        // The class loader lets readParcelable find AudioItem's CREATOR.
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertTrue(copy.matches(item) && copy.source.isLiveStream());
        assertEquals(Arrays.asList("Live", "A stream", "Artist", null, "2021"),
                Arrays.asList(copy.title, copy.description, copy.artist, copy.album, copy.year));
    }

    @Test
    public void savedFileReadsBackAndMissingOrCancelledReadsStop() throws Exception
    {
        Playlist playlist = tracks(3, null);
        // Author and one item's album are set, so the file round trip is checked for optional
        // fields too.
        playlist.author = "Author";
        playlist.getItem(1).album = "Album";
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
        // Taken before write, so the stored timestamp must be at or after it and equal to the
        // writer's own.
        long before = System.currentTimeMillis();
        writer.write(context, "saved.json");

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.read(context, "saved.json");
        Playlist copy = reader.getPlaylist(context);
        assertTrue(reader.timestamp >= before && reader.timestamp == writer.timestamp);
        assertTrue(copy.isEquivalent(playlist) && copy.matches(playlist));
        assertEquals(Arrays.asList("Author", "Screen", "Album"), Arrays.asList(copy.author, copy.folder, copy.getItem(1).album));

        // A missing file surfaces as FileNotFoundException from read, not as a null playlist.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().read(context, "missing.json"));
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // Setting CANCELLED before read makes the read leave no playlist to return.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.read(context, "saved.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(context));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner.Screen", "Tones");
        // Cancelled before tracks are added, the expander builds an empty list and reports itself
        // cancelled.
        expander.cancel();
        assertEquals(0, expander.addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {"a"}, new String[] {"asset"}).build().size());
        assertTrue(expander.isCancelled());
    }
}
