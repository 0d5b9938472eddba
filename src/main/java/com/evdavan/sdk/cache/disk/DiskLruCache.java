/*
 * open rebuilds the index by scanning the directory once. After that, the in-memory map alone
 * decides which entries exist, and size tracks their total length. A write needs edit and then
 * commit or abort on the returned Editor, which releases the key. Reads go through get and a
 * Snapshot whose streams the caller must close. getFile, get, edit and the Editor's commit and
 * abort all run under the cache's lock.
 */
package com.evdavan.sdk.cache.disk;

import com.evdavan.sdk.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A size-bounded disk cache. Each entry is a key with valueCount values, each kept in the file
 * "key.index" in the directory; an edit writes "key.index.tmp" files that commit renames into place.
 * The least recently used entries are deleted once the total size exceeds maxSize. The use order
 * survives a reopen through the files' modification times.
 */
public final class DiskLruCache {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    /**
     * The sum of the value lengths of all complete entries. It changes with every commit, removal
     * and trim.
     */
    private long size;
    // Access order: the eldest entry is the least recently used.
    private final LinkedHashMap<String, long[]> entries = new LinkedHashMap<String, long[]>(16, 0.75f, true);
    /**
     * Keys with an open Editor. edit refuses a second editor for the same key until commit or
     * abort removes it.
     */
    private final Map<String, Editor> editors = new HashMap<String, Editor>();

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in dir, creating it, and picks up the complete entries already there. The
     * appVersion is kept for callers; entries are not tied to it.
     */
    public static DiskLruCache open(File dir, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be positive");
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        DiskLruCache cache = new DiskLruCache(dir, valueCount, maxSize);
        cache.readDirectory();
        return cache;
    }

    private void readDirectory() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        // Sorts by oldest modification time first, so keys enter found, and then entries, from
        // least to most recently used.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        Map<String, long[]> found = new LinkedHashMap<String, long[]>();
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            // Takes the text after the last dot. A committed value "abc.1" gives 1, a leftover
            // "abc.0.tmp" gives -1 from "tmp", and a name with no dot gives -1.
            int index = dot < 0 ? -1 : parseIndex(name.substring(dot + 1));
            if (index < 0 || index >= valueCount) {
                // Unfinished edits and foreign files.
                file.delete();
                continue;
            }
            String key = name.substring(0, dot);
            long[] lengths = found.get(key);
            if (lengths == null) {
                lengths = new long[valueCount];
                // -1 marks a value not found, since a real file has length 0 or more.
                Arrays.fill(lengths, -1);
                found.put(key, lengths);
            }
            lengths[index] = file.length();
        }
        List<String> keys = new ArrayList<String>(found.keySet());
        for (String key : keys) {
            long[] lengths = found.get(key);
            boolean complete = true;
            for (long length : lengths) {
                complete &= length >= 0;
            }
            // With valueCount 2, a key that has only "abc.0" keeps length -1 at index 1, so it is
            // incomplete and its files are deleted.
            if (complete) {
                entries.put(key, lengths);
                size += total(lengths);
            } else {
                deleteFiles(key);
            }
        }
        // Trims at once in case the files found add up to more than maxSize, for example after
        // opening with a smaller limit.
        trimToSize();
    }

    private static int parseIndex(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long total(long[] lengths) {
        long sum = 0;
        for (long length : lengths) {
            sum += length;
        }
        return sum;
    }

    private File cleanFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private File dirtyFile(String key, int index) {
        return new File(directory, key + "." + index + ".tmp");
    }

    private void deleteFiles(String key) {
        for (int i = 0; i < valueCount; i++) {
            cleanFile(key, i).delete();
        }
    }

    /**
     * Keys must be file names without dots, e.g. hex digests.
     */
    private static void checkKey(String key) {
        // A dot or path separator is refused, which keeps every file directly in the directory
        // with a name in the key.index form that readDirectory parses.
        if (key == null || key.isEmpty() || key.contains(".") || key.contains(File.separator)) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
    }

    /**
     * The file of value index of a complete entry, or null; counts as a use.
     */
    public synchronized File getFile(String key, int index) {
        checkKey(key);
        // The get on the access-ordered map marks the key as just used, and touch stamps the files
        // so the order also holds after a reopen.
        return entries.get(key) == null ? null : touch(key, cleanFile(key, index));
    }

    private File touch(String key, File file) {
        for (int i = 0; i < valueCount; i++) {
            cleanFile(key, i).setLastModified(System.currentTimeMillis());
        }
        return file;
    }

    /**
     * A snapshot of the entry's values, or null when there is none.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkKey(key);
        if (entries.get(key) == null) {
            return null;
        }
        InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                // All value streams are opened before the snapshot is returned; the caller then
                // owns them and must close the Snapshot.
                ins[i] = new FileInputStream(cleanFile(key, i));
            }
        } catch (FileNotFoundException e) {
            // Deleted behind the cache's back.
            for (InputStream in : ins) {
                closeQuietly(in);
            }
            // Drops the entry and its remaining files, and subtracts its length from size.
            remove(key);
            return null;
        }
        touch(key, null);
        return new Snapshot(ins);
    }

    /**
     * An editor for the entry, or null while another edit of it is open.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkKey(key);
        // Does not require an existing entry; a key with no entry yet starts a new one on commit.
        if (editors.containsKey(key)) {
            return null;
        }
        Editor editor = new Editor(key);
        editors.put(key, editor);
        return editor;
    }

    private void remove(String key) {
        long[] lengths = entries.remove(key);
        if (lengths != null) {
            deleteFiles(key);
            size -= total(lengths);
        }
    }

    private synchronized void complete(Editor editor, boolean success) throws IOException {
        // The editor is released first, so the key can be edited again even when this call throws.
        editors.remove(editor.key);
        String key = editor.key;
        long[] old = entries.get(key);
        if (success && old == null) {
            for (int i = 0; i < valueCount; i++) {
                // A new entry with any value unwritten is refused: its tmp files are deleted and
                // an IllegalStateException is thrown.
                if (!editor.written[i]) {
                    editor.abortFiles();
                    throw new IllegalStateException("a new entry must write value " + i);
                }
            }
        }
        if (!success) {
            editor.abortFiles();
            return;
        }
        // Unwritten values of an existing entry keep their old lengths. For example, old [100, 13]
        // with value 0 rewritten to 150 bytes gives [150, 13], and size grows by 50.
        long[] lengths = old == null ? new long[valueCount] : old.clone();
        for (int i = 0; i < valueCount; i++) {
            if (editor.written[i]) {
                File clean = cleanFile(key, i);
                // The old file is deleted first because File.renameTo is not guaranteed to replace
                // an existing target.
                clean.delete();
                if (!dirtyFile(key, i).renameTo(clean)) {
                    throw new IOException("cannot commit " + clean);
                }
                lengths[i] = clean.length();
            }
        }
        size += total(lengths) - (old == null ? 0 : total(old));
        entries.put(key, lengths);
        touch(key, null);
        trimToSize();
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, long[]>> it = entries.entrySet().iterator();
        // Walks from the eldest entry and stops as soon as size is within maxSize. With maxSize
        // 100 and entries of 60 then 30, committing 40 makes 130 and deletes only the 60.
        while (size > maxSize && it.hasNext()) {
            Map.Entry<String, long[]> eldest = it.next();
            it.remove();
            deleteFiles(eldest.getKey());
            size -= total(eldest.getValue());
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public final class Editor {
        private final String key;
        private final boolean[] written = new boolean[valueCount];

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            // Marked as written before the file opens; the caller must close the stream before
            // commit renames the file.
            written[index] = true;
            return new FileOutputStream(dirtyFile(key, index));
        }

        public void setValue(int index, String value) throws IOException {
            OutputStream out = newOutputStream(index);
            try {
                out.write(value.getBytes(UTF_8));
            } finally {
                out.close();
            }
        }

        /**
         * Publishes the written values; a new entry must have written all of them.
         */
        public void commit() throws IOException {
            complete(this, true);
        }

        public void abort() throws IOException {
            complete(this, false);
        }

        private void abortFiles() {
            for (int i = 0; i < valueCount; i++) {
                // Deletes every tmp file of the key, written or not; delete simply returns false
                // for files that are missing.
                dirtyFile(key, i).delete();
            }
        }
    }

    public final class Snapshot implements java.io.Closeable {
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        public InputStream getInputStream(int index) {
            return ins[index];
        }

        public String getString(int index) throws IOException {
            // Reads the stream to its end, so each value can be read only once per snapshot.
            return new String(IoUtils.readBytes(ins[index]), UTF_8);
        }

        @Override
        public void close() {
            for (InputStream in : ins) {
                closeQuietly(in);
            }
        }
    }
}
