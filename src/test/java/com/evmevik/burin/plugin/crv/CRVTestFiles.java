/*
 * Writes the two container formats the CRV importers read, each built as one byte array, so the
 * tests need no sample files. compoundFile lays out a version 3 compound document: it sorts
 * streams into the mini stream or whole sectors, sizes the FAT to cover itself and every data
 * sector, chains the sectors, then writes the header, FAT, directory, mini FAT and data at fixed
 * offsets. sqlite writes a first page whose schema leaf lists each table, plus one leaf page per
 * table, with the records built by record and varint. ordered keeps argument order for the stream
 * map.
 */
package com.evmevik.burin.plugin.crv;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds the small files the CRV tests import: an OLE compound file holding named streams, and
 *  an SQLite database whose tables each fit on one leaf page. Written from the published formats. */
final class CRVTestFiles {
    private CRVTestFiles() {}

    // ---- OLE compound file (version 3: 512-byte sectors, 64-byte mini sectors, 4096 cutoff) ----

    private static final long FREE = 0xFFFFFFFFL, END = 0xFFFFFFFEL, FATSECT = 0xFFFFFFFDL;

    static byte[] compoundFile(Map<String, byte[]> streams) {
        List<String> names = new ArrayList<>(streams.keySet());
        // Streams under 4096 bytes go to the mini stream; larger ones get regular sectors.
        ByteArrayOutputStream mini = new ByteArrayOutputStream();
        List<Long> miniFat = new ArrayList<>();
        // The start sector of each stream, indexed like names: counted in mini sectors for small
        // streams and in regular sectors for large ones.
        long[] start = new long[names.size()];
        List<byte[]> big = new ArrayList<>();
        List<Integer> bigIndex = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            byte[] d = streams.get(names.get(i));
            if (d.length >= 4096) { big.add(d); bigIndex.add(i); continue; }
            // Even an empty stream takes one mini sector, and a 100-byte stream takes (100 + 63) /
            // 64 = 2; each link points to the next index and the last to END.
            int sectors = Math.max(1, (d.length + 63) / 64);
            start[i] = miniFat.size();
            for (int k = 0; k < sectors; k++) miniFat.add(k == sectors - 1 ? END : (long) miniFat.size() + 1);
            // Data is zero-padded to whole 64-byte mini sectors, so each stream starts on its own
            // boundary.
            mini.writeBytes(Arrays.copyOf(d, sectors * 64));
        }
        byte[] miniStream = mini.toByteArray();
        // Directory entries are 128 bytes, four per sector, with one for the root plus one per
        // stream; two streams need (2 + 1 + 3) / 4 = 1 sector.
        int dirSectors = (names.size() + 1 + 3) / 4;
        // At least one mini FAT sector is kept even when no stream is small, since the header
        // always names one.
        int miniFatSectors = Math.max(1, (miniFat.size() * 4 + 511) / 512);
        int miniStreamSectors = (miniStream.length + 511) / 512;
        int bigSectors = 0;
        for (byte[] d : big) bigSectors += (d.length + 511) / 512;
        int dataSectors = dirSectors + miniFatSectors + miniStreamSectors + bigSectors;
        // A FAT sector holds 128 entries and must map itself as well: with 200 data sectors, one
        // FAT sector falls short (128 < 201) and two are enough (256 ≥ 202).
        int fatSectors = 1;
        while (fatSectors * 128 < fatSectors + dataSectors) fatSectors++;

        long[] fat = new long[fatSectors * 128];
        // Every slot starts as FREE, the format's free-sector marker; FATSECT and END are its
        // FAT-sector and end-of-chain markers.
        Arrays.fill(fat, FREE);
        int s = 0;
        // The FAT sectors come first, from sector 0 on, which is what the header's list at offset
        // 76 names.
        for (int k = 0; k < fatSectors; k++) fat[s++] = FATSECT;
        // After them, in order, come the directory, the mini FAT, the mini stream and each large
        // stream, each one a contiguous chain.
        int dirStart = s;
        s = chain(fat, s, dirSectors);
        int miniFatStart = s;
        s = chain(fat, s, miniFatSectors);
        int miniStreamStart = s;
        s = chain(fat, s, miniStreamSectors);
        for (int b = 0; b < big.size(); b++) {
            start[bigIndex.get(b)] = s;
            s = chain(fat, s, (big.get(b).length + 511) / 512);
        }

        // The header fills the first 512 bytes, so sector n begins at 512 × (n + 1).
        ByteBuffer out = ByteBuffer.allocate(512 * (1 + fatSectors + dataSectors)).order(ByteOrder.LITTLE_ENDIAN);
        out.put(new byte[] { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1 });
        // Header fields: the minor and major versions, the byte-order mark, sector and mini-sector
        // shifts of 9 and 6 (512 and 64 bytes), the FAT sector count, the directory start, the
        // 4096 mini cutoff, the mini FAT start and count, and no DIFAT sectors.
        out.putShort(24, (short) 0x3E).putShort(26, (short) 3).putShort(28, (short) 0xFFFE)
           .putShort(30, (short) 9).putShort(32, (short) 6)
           .putInt(44, fatSectors).putInt(48, dirStart).putInt(56, 4096)
           .putInt(60, miniFatStart).putInt(64, miniFatSectors)
           .putInt(68, (int) END).putInt(72, 0);
        // The header holds 109 FAT sector numbers and no DIFAT sector is written, so this builder
        // covers at most 109 FAT sectors.
        for (int k = 0; k < 109; k++) out.putInt(76 + 4 * k, k < fatSectors ? k : (int) FREE);
        for (int k = 0; k < fat.length; k++) out.putInt(512 + 4 * k, (int) fat[k]);

        int dir = 512 * (1 + dirStart);
        // The root entry (type 5) owns the mini stream; its child is entry 1, or none when there
        // are no streams.
        entry(out, dir, "Root Entry", 5, names.isEmpty() ? -1 : 1, -1,
                miniStream.length == 0 ? END : miniStreamStart, miniStream.length);
        // Stream entries (type 2) are linked as right siblings: entry i+1 points to i+2 and the
        // last points to -1.
        for (int i = 0; i < names.size(); i++)
            entry(out, dir + 128 * (i + 1), names.get(i), 2, -1, i + 2 < names.size() + 1 ? i + 2 : -1,
                    start[i], streams.get(names.get(i)).length);
        // Unused slots in the last directory sector are filled as empty entries with a FREE start.
        for (int i = names.size() + 1; i < dirSectors * 4; i++) entry(out, dir + 128 * i, "", 0, -1, -1, FREE, 0);

        int mf = 512 * (1 + miniFatStart);
        for (int k = 0; k < miniFatSectors * 128; k++)
            out.putInt(mf + 4 * k, k < miniFat.size() ? (int) (long) miniFat.get(k) : (int) FREE);
        out.put(512 * (1 + miniStreamStart), miniStream);
        // Each large stream is copied to the regular sector where its chain starts.
        for (int b = 0; b < big.size(); b++) out.put(512 * (1 + (int) start[bigIndex.get(b)]), big.get(b));
        return out.array();
    }

    /**
     * Links count consecutive sectors starting at from, ends the last with END, and returns the
     * next free sector; a count of 0 writes nothing and returns from unchanged.
     */
    private static int chain(long[] fat, int from, int count) {
        for (int k = 0; k < count; k++) fat[from + k] = k == count - 1 ? END : from + k + 1;
        return from + count;
    }

    /**
     * The name is written in UTF-16LE, with its byte length plus the two-byte terminator at offset
     * 64, so names must fit in 31 characters; the colour byte at 67 is 1, the left sibling is -1,
     * and the start sector and 64-bit size sit at 116 and 120.
     */
    private static void entry(ByteBuffer out, int at, String name, int type, int child, int right, long start, long size) {
        byte[] n = name.getBytes(StandardCharsets.UTF_16LE);
        out.put(at, n);
        out.putShort(at + 64, (short) (name.isEmpty() ? 0 : n.length + 2));
        out.put(at + 66, (byte) type).put(at + 67, (byte) 1);
        out.putInt(at + 68, -1).putInt(at + 72, right).putInt(at + 76, child);
        out.putInt(at + 116, (int) start).putLong(at + 120, size);
    }

    // ---- SQLite (format 3, 4096-byte pages, one leaf page per table) ----

    /** A table: its CREATE statement and its rows (Long, Double, String, byte[] or null values). */
    record Table(String name, String sql, List<Object[]> rows) {}

    static byte[] sqlite(List<Table> tables) {
        // Page 1 holds the 100-byte file header and the schema; table t goes on page t + 2, the
        // root page recorded in its schema row.
        int pageSize = 4096, pages = 1 + tables.size();
        byte[] file = new byte[pageSize * pages];
        // ByteBuffer.wrap is big-endian by default, which is the byte order SQLite uses
        // throughout.
        ByteBuffer h = ByteBuffer.wrap(file);
        h.put("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII));
        // Header fields: page size, write and read versions, no reserved bytes, the fixed payload
        // fractions 64, 32 and 32, change counter, page count, schema cookie, schema format 4,
        // UTF-8 text encoding, and the two version fields at 92 and 96.
        h.putShort(16, (short) pageSize).put(18, (byte) 1).put(19, (byte) 1).put(20, (byte) 0)
         .put(21, (byte) 64).put(22, (byte) 32).put(23, (byte) 32)
         .putInt(24, 1).putInt(28, pages).putInt(40, 1).putInt(44, 4).putInt(56, 1)
         .putInt(92, 1).putInt(96, 3045000);
        List<Object[]> schema = new ArrayList<>();
        for (int t = 0; t < tables.size(); t++) {
            Table tb = tables.get(t);
            // Schema rows follow sqlite_master's columns: type, name, table name, root page and
            // SQL.
            schema.add(new Object[] { "table", tb.name(), tb.name(), (long) (t + 2), tb.sql() });
            leaf(file, (t + 1) * pageSize, 0, pageSize, tb.rows());
        }
        // On page 1 the b-tree header starts after the 100-byte file header, so hdr is 100 there
        // and 0 on every other page.
        leaf(file, 0, 100, pageSize, schema);
        return file;
    }

    /**
     * Writes a table leaf page with cells packed down from the page end, each holding the payload
     * size, a rowid and the record, with rowids 1 to n; all rows plus the pointer array must fit
     * in one page, since no overflow pages are written.
     */
    private static void leaf(byte[] file, int page, int hdr, int pageSize, List<Object[]> rows) {
        ByteBuffer b = ByteBuffer.wrap(file);
        int content = pageSize;
        for (int r = 0; r < rows.size(); r++) {
            byte[] payload = record(rows.get(r));
            ByteArrayOutputStream cell = new ByteArrayOutputStream();
            cell.writeBytes(varint(payload.length));
            cell.writeBytes(varint(r + 1));
            cell.writeBytes(payload);
            byte[] c = cell.toByteArray();
            content -= c.length;
            System.arraycopy(c, 0, file, page + content, c.length);
            // The cell pointer array follows the 8-byte leaf header, with one two-byte offset per
            // cell.
            b.putShort(page + hdr + 8 + 2 * r, (short) content);
        }
        // 0x0D marks a table leaf; the cell count and the start of the content area complete the
        // header.
        b.put(page + hdr, (byte) 0x0D).putShort(page + hdr + 3, (short) rows.size())
         .putShort(page + hdr + 5, (short) content);
    }

    private static byte[] record(Object[] values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        for (Object v : values) {
            // Serial types: 0 for null, 6 for a 64-bit integer, 7 for a double, 2n + 13 for n
            // bytes of text and 2n + 12 for an n-byte blob; numbers are big-endian.
            if (v == null) types.writeBytes(varint(0));
            else if (v instanceof Long l) { types.writeBytes(varint(6)); body.writeBytes(ByteBuffer.allocate(8).putLong(l).array()); }
            else if (v instanceof Double d) { types.writeBytes(varint(7)); body.writeBytes(ByteBuffer.allocate(8).putDouble(d).array()); }
            else if (v instanceof String s) {
                byte[] t = s.getBytes(StandardCharsets.UTF_8);
                types.writeBytes(varint(2L * t.length + 13)); body.writeBytes(t);
            } else {
                byte[] t = (byte[]) v;
                types.writeBytes(varint(2L * t.length + 12)); body.writeBytes(t);
            }
        }
        byte[] ty = types.toByteArray();
        // The header size counts itself; it stays one byte for the small records written here.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(varint(ty.length + 1));
        out.writeBytes(ty);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    /**
     * SQLite varint: 7-bit groups, most significant first, with the high bit set on every byte but
     * the last, so 300 becomes 0x82 0x2C; values above 56 bits are refused, so the nine-byte form,
     * whose last byte holds 8 bits, is never needed.
     */
    private static byte[] varint(long v) {
        if (v < 0 || v > 0x00FFFFFFFFFFFFFFL) throw new IllegalArgumentException();
        byte[] tmp = new byte[9];
        int n = 0;
        do { tmp[n++] = (byte) (v & 0x7F); v >>>= 7; } while (v != 0);
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) out[i] = (byte) (tmp[n - 1 - i] | (i < n - 1 ? 0x80 : 0));
        return out;
    }

    /**
     * Alternating keys and values go into a LinkedHashMap, so compoundFile sees streams in
     * argument order; a repeated key keeps its first position but takes the later value, and an
     * odd number of arguments throws.
     */
    static <K, V> Map<K, V> ordered(Object... kv) {
        Map<K, V> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            @SuppressWarnings("unchecked") K k = (K) kv[i];
            @SuppressWarnings("unchecked") V v = (V) kv[i + 1];
            m.put(k, v);
        }
        return m;
    }
}
