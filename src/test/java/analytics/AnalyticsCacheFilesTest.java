/*
 * Robolectric test that writes one event cache and one legacy cache under file names marked as
 * another process's, merges both kinds, and then reads back this process's files, whose names are
 * KeyProvider's key plus the same suffix.
 */
package analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import app.event.EventRecord;
import app.events.SimplifyEvent;
import app.util.CacheFiles;
import app.util.KeyProvider;

import static org.junit.Assert.assertEquals;

/** Debug start merges other processes' event caches into this process's files, and readers find them. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsCacheFilesTest {

    @Test
    public void otherProcessCachesAreMergedIntoOwnFiles() {
        EventRecord event = new EventRecord();
        event.setEN(4242);
        // The cache name's "other" prefix stands for another process, so the merge has to move
        // this entry into the key-named file.
        CacheFiles.writeCache(Collections.singletonList(event), "other_pb_el_v1");
        CacheFiles.writeLegacyCache(Collections.singletonList(new SimplifyEvent(7, "v", 1L)), "other_ad_sn_v1");

        CacheFiles.mergeCacheFiles();
        CacheFiles.mergeLegacyFiles();

        List events = CacheFiles.readCache(KeyProvider.getKey() + "_pb_el_v1");
        // Checks the last entry because the file may already hold events from earlier activity;
        // the merged event is expected at the end.
        assertEquals(4242, ((EventRecord) events.get(events.size() - 1)).getEN());
        List simplified = CacheFiles.readLegacyCache(KeyProvider.getKey() + "_ad_sn_v1");
        assertEquals(7, ((SimplifyEvent) simplified.get(simplified.size() - 1)).eventId);
    }
}
