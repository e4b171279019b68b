/*
 * Builds the Audio18058 screen's playlist from its resource arrays and checks each track's kind,
 * which array sets can expand, and the order in which shuffle plays. audio18058Playlist is shared
 * with the other tests, so changing its folder or arrays changes what they expect.
 */
package net.mivorio.dev24266.app186185;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The playlist the Audio18058 screen builds from its arrays. */
    static Playlist audio18058Playlist(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The built playlist's id comes out equal to this folder.
        builder.folder = "Audio18058/playlist_3";
        return builder.addTracks(context, R.array.Audio18058_track_files, R.array.Audio18058_track_titles,
                R.array.Audio18058_track_descriptions, R.array.Audio18058_track_types).build();
    }

    @Test
    public void aScreensArraysMakeItsPlaylistOfAssetsRemoteFilesAndLiveStreams() throws Exception {
        Playlist playlist = audio18058Playlist(context);

        assertEquals(4, playlist.size());
        assertEquals("Audio18058/playlist_3", playlist.id);
        for (int i = 0; i < 2; i++) {
            AudioItem asset = playlist.getItem(i);
            assertTrue(asset.isAsset() && !asset.isDownloadable() && !asset.hasShareableLink());
            // openFd throws if no asset exists at folder/uri, so this checks that each asset
            // track's file is packaged.
            context.getAssets().openFd(playlist.folder + "/" + asset.uri).close();
        }
        AudioItem remote = playlist.getItem(2);
        assertTrue(remote.isDownloadable() && !remote.source.isLive() && remote.hasShareableLink());
        AudioItem live = playlist.getItem(3);
        assertTrue(live.source.isLive() && !live.isDownloadable() && live.hasShareableLink());
        assertEquals("Mivorio Live", live.title);

        assertFalse(Playlist.isExpandable(context, R.array.Audio18058_track_types, R.array.Audio18058_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio295981_track_types, R.array.Audio295981_track_files));
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenTheListEnds() {
        Playlist playlist = audio18058Playlist(context);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Integer[] played = new Integer[4];
        // Four manual advances under shuffle must cover indexes 0 to 3 once each; the set
        // comparison ignores their order.
        for (int i = 0; i < 4; i++) played[i] = playlist.advance(Playlist.AdvanceReason.MANUAL);

        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(Arrays.asList(played)));
        // With all four played and the repeat mode left as built, a completion returns -1 to end
        // the list.
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        // previous steps back to the track played before the current one, played[2].
        assertEquals((int) played[2], playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(played[3]);
        // Under ALL_TRACKS, completing the last shuffled track starts again at the first track of
        // the same order, played[0].
        assertEquals((int) played[0], playlist.advance(Playlist.AdvanceReason.COMPLETED));
    }
}
