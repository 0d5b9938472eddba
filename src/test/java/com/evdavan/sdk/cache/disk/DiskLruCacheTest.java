/*
 * Exercises DiskLruCache with two values per entry and a 110-byte limit. put writes an image
 * string and a fixed second value, then commits. read returns value 0, or null when the entry is
 * gone. The test shows that a read refreshes an entry's recency, that the least recently used
 * entry is evicted once the size is exceeded, and that a reopened cache still finds the surviving
 * entries.
 */
package com.evdavan.sdk.cache.disk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;

public class DiskLruCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void put(DiskLruCache cache, String key, String image) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        editor.setValue(0, image);
        editor.setValue(1, "1700000000000");
        editor.commit();
    }

    private static String read(DiskLruCache cache, String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        if (snapshot == null) {
            return null;
        }
        try {
            return snapshot.getString(0);
        } finally {
            // The snapshot is closed in finally whether or not getString throws.
            snapshot.close();
        }
    }

    @Test
    public void evictsTheLeastRecentlyUsedEntryOverItsSize() throws IOException {
        File dir = folder.newFolder("cache");
        // Each entry takes 40 + 13 bytes, so two fit in 110 and a third does not.
        DiskLruCache cache = DiskLruCache.open(dir, 1, 2, 110);
        String image = "0123456789012345678901234567890123456789";
        put(cache, "a", image);
        put(cache, "b", image);
        // Reading "a" makes it the most recently used, so "b" is now the oldest.
        assertEquals(image, read(cache, "a"));
        // Three entries come to 159 bytes, over 110, so "b" is evicted and 106 bytes remain.
        put(cache, "c", image);

        assertNull(read(cache, "b"));
        // The evicted entry has no value file left either.
        assertNull(cache.getFile("b", 0));
        assertNotNull(cache.getFile("a", 0));
        assertEquals(image, read(cache, "c"));
        assertEquals(4, dir.list().length);

        // A reopened cache finds the entries that survived.
        DiskLruCache reopened = DiskLruCache.open(dir, 1, 2, 110);
        // Opening the same directory again rebuilds the entries from what is on disk.
        assertEquals(image, read(reopened, "a"));
        assertEquals(image, read(reopened, "c"));
    }
}
