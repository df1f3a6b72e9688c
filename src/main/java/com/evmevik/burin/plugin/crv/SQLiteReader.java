/*
 * Reads rows out of a SQLite database file without any SQLite library. The constructor validates
 * the 100-byte header, builds a map of committed WAL frames when a "-wal" file sits beside the
 * database, and then walks the schema table on page 1 to build a Table for every parsable table
 * definition. After that, scan walks one table's b-tree and decodes each cell into a Row. Every
 * page read goes through page(), which consults the WAL map first and keeps the most recently used
 * pages in a small cache shared by all walks. Rows convert their values to text or numbers with
 * the static SQLite-style helpers at the end of the file.
 */
package com.evmevik.burin.plugin.crv;

import com.evmevik.burin.core.ImportException;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Read-only reader for SQLite database files: the header, the committed
 * frames of a WAL next to the file when there is one, the schema table
 * (table definitions parsed by {@link SQLiteSchema}), table b-trees
 * (interior and leaf pages, overflow chains walked), and the serial-type
 * record format, with SQLite's conversions for values read as numbers
 * or text. Virtual columns have nothing stored, so they read as NULL.
 * <p>
 * WITHOUT ROWID tables are not read. Corruption detectable from the bytes
 * (a page reachable twice, a child or overflow page out of range, a
 * truncated file) throws.
 * <p>
 * Faults surface as {@link ImportException} in the {@link #DOMAIN} domain,
 * with code 1 for opening, 2 for a bad query and 3 for a damaged or
 * unreadable file.
 */
final class SQLiteReader implements AutoCloseable {

    /**
     * Error domain used by every ImportException raised here, including the ones built by
     * damaged().
     */
    static final String DOMAIN = "Burin.SQLite";

    private static final byte[] MAGIC = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
    /**
     * Upper bound, 64 MiB, on a cell's payload and on any single value's length, checked before
     * arrays of that size are allocated.
     */
    static final int MAX_RECORD = 64 << 20;
    /**
     * Most pages kept in the cache; the least recently used page is dropped beyond this.
     */
    private static final int CACHE_PAGES = 256;

    /** A scanned row of a table; columns looked up case-insensitively by name. */
    static final class Row {
        /**
         * Shared with every Row of the same scan; gives the name-to-index map and the reader's
         * text encoding.
         */
        private final Table table;
        private final long rowid;
        /**
         * Indexed like the table's declared columns, not like the stored record, so virtual
         * columns have a null slot here.
         */
        private final Object[] values;

        Row(Table table, long rowid, Object[] values) {
            this.table = table;
            this.rowid = rowid;
            this.values = values;
        }

        long rowid() {
            return rowid;
        }

        /** The decoded SQLite value, null for a stored or default NULL or an unknown column. */
        Object value(String column) {
            Integer i = table.index.get(column.toLowerCase(Locale.ROOT));
            return i == null ? null : values[i];
        }

        String string(String column) {
            return SQLiteReader.text(value(column), table.reader.textEncoding);
        }

        /**
         * Integers widen to double, and text or blobs go through realPrefix on their decoded text,
         * so "3.5kg" gives 3.5 and "abc" gives 0.0 rather than null.
         */
        Double doubleValue(String column) {
            Object v = value(column);
            if (v == null) return null;
            if (v instanceof Long l) return (double) l;
            if (v instanceof Double d) return d;
            return SQLiteReader.realPrefix(v instanceof byte[] b ? new String(b, table.reader.textEncoding) : (String) v);
        }

        /**
         * A REAL truncates toward zero through Java's cast, so 2.9 gives 2 and -2.9 gives -2,
         * while text keeps only its leading integer digits through integerPrefix.
         */
        Long longValue(String column) {
            Object v = value(column);
            if (v == null) return null;
            if (v instanceof Long l) return l;
            if (v instanceof Double d) return (long) (double) d;
            return SQLiteReader.integerPrefix(v instanceof byte[] b ? new String(b, table.reader.textEncoding)
                    : (String) v);
        }

        /**
         * Narrows by a plain cast that keeps the low 32 bits, so 4294967297 comes back as 1.
         */
        Integer intValue(String column) {
            Long v = longValue(column);
            return v == null ? null : (int) (long) v;
        }

        /**
         * Only a value stored as a blob is returned; text is not converted to bytes.
         */
        byte[] blob(String column) {
            return value(column) instanceof byte[] b ? b : null;
        }
    }

    /**
     * Receives one leaf cell at a time as its rowid and fully reassembled payload, overflow pages
     * included.
     */
    private interface CellVisitor {
        void visit(long rowid, byte[] payload);
    }

    private final FileChannel file;
    private final FileChannel wal;
    private final long fileSize;
    private final int pageSize;
    /**
     * Page size minus the reserved bytes at the end of each page; every in-page offset check uses
     * this rather than pageSize.
     */
    private final int usable;
    /**
     * Highest valid page number, taken from the WAL commit size when one exists, otherwise from
     * the header or the file length.
     */
    private final long pageCount;
    private final Charset textEncoding;
    /**
     * Page number to the byte offset of its latest committed image in the WAL; empty when no WAL
     * is used.
     */
    private final Map<Long, Long> walPages;

    /**
     * Access-ordered LinkedHashMap, so get() moves a page to the end and removeEldestEntry evicts
     * the least recently used page once more than CACHE_PAGES are held.
     */
    private final Map<Long, byte[]> cache = new LinkedHashMap<Long, byte[]>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
            return size() > CACHE_PAGES;
        }
    };

    /**
     * Keyed by table name as written in the schema, in schema order; filled once by readSchema
     * during construction.
     */
    private final Map<String, Table> tables = new LinkedHashMap<>();

    SQLiteReader(String path) {
        this(Paths.get(path));
    }

    /**
     * The channels are held in locals until every check passes, so on any failure both catch
     * blocks can close whatever was opened before rethrowing.
     */
    SQLiteReader(Path path) {
        FileChannel f = null, w = null;
        try {
            f = FileChannel.open(path, StandardOpenOption.READ);
            fileSize = f.size();

            // SQLite's database header is always the first 100 bytes; a shorter file or a wrong
            // magic string is reported as code 1, not as damage.
            var h = new byte[100];
            if (fileSize < 100 || readFully(f, ByteBuffer.wrap(h), 0) < h.length
                    || !startsWith(h, MAGIC))
                throw new ImportException(DOMAIN, 1, "Could not open the database: file is not a database");

            int ps = u16(h, 16);
            // The stored size is a 16-bit field, so the value 1 encodes 65536.
            if (ps == 1) ps = 65536;
            if (ps < 512 || ps > 65536 || Integer.bitCount(ps) != 1)
                throw damaged("page size " + ps);
            pageSize = ps;
            // The checked minimum of 480 usable bytes keeps the local-payload formula in
            // localPayload positive; for example a 512-byte page can reserve at most 32 bytes.
            int reserved = h[20] & 0xFF;
            usable = pageSize - reserved;
            if (usable < 480)
                throw damaged("reserved space " + reserved);
            if ((h[21] & 0xFF) != 64 || (h[22] & 0xFF) != 32 || (h[23] & 0xFF) != 32)
                throw damaged("payload fractions");
            // Byte 18 and byte 19 hold the file format numbers; a value above 2 in either refuses
            // the file.
            if ((h[18] & 0xFF) > 2 || (h[19] & 0xFF) > 2)
                throw new ImportException(DOMAIN, 1,
                    "Could not open the database: it needs a newer SQLite (file format " + (h[19] & 0xFF) + ")");

            long enc = u32(h, 56);
            // Encoding 0 is treated as UTF-8 like 1; an unknown value fails as damage, because
            // every text value later depends on this choice.
            textEncoding = switch ((int) enc) {
                case 1, 0 -> StandardCharsets.UTF_8;
                case 2 -> StandardCharsets.UTF_16LE;
                case 3 -> StandardCharsets.UTF_16BE;
                default -> throw damaged("text encoding " + enc);
            };

            long filePages = fileSize / pageSize;
            long headerPages = u32(h, 28);
            // The header's page count is used only when it is nonzero and the two header counters
            // at offsets 24 and 92 match; otherwise the count comes from the file length, so a
            // 40960-byte file with 4096-byte pages gives 10.
            boolean headerCountValid = headerPages > 0 && u32(h, 24) == u32(h, 92);
            long count = headerCountValid ? headerPages : filePages;

            Map<Long, Long> walMap = Map.of();
            // The WAL is looked for as the database file name with "-wal" appended, in the same
            // directory.
            Path walPath = path.resolveSibling(path.getFileName() + "-wal");
            if (Files.isRegularFile(walPath)) {
                try {
                    w = FileChannel.open(walPath, StandardOpenOption.READ);
                } catch (NoSuchFileException ignored) {
                    w = null;
                }
                if (w != null) {
                    long[] committedSize = { 0 };
                    walMap = readWal(w, pageSize, committedSize);
                    // With no committed transaction the WAL adds nothing, so it is closed and all
                    // pages come from the main file; otherwise the commit size replaces the page
                    // count.
                    if (committedSize[0] == 0) {
                        w.close();
                        w = null;
                    } else {
                        count = committedSize[0];
                    }
                }
            }
            walPages = walMap;
            wal = w;
            file = f;
            pageCount = count;
            // The bound also keeps page-number arithmetic and the stack of longs in walkTable
            // within int-sized ranges.
            if (pageCount < 1 || pageCount > Integer.MAX_VALUE)
                throw damaged("page count " + count);

            // Needs every field above, so it must run last; its failures are caught below and
            // close both channels.
            readSchema();
        } catch (IOException e) {
            // I/O errors during opening, WAL reading or the schema walk all become code 1.
            closeQuietly(f);
            closeQuietly(w);
            throw new ImportException(DOMAIN, 1, "Could not open the database: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            closeQuietly(f);
            closeQuietly(w);
            throw e;
        }
    }

    @Override
    public void close() {
        closeQuietly(file);
        closeQuietly(wal);
    }

    List<String> tableNames() {
        // Returns an immutable copy in schema order, so later changes to the map are not visible
        // to callers.
        return List.copyOf(tables.keySet());
    }

    boolean tableExists(String name) {
        // Matches names exactly, unlike table(), which falls back to a case-insensitive match.
        return tables.containsKey(name);
    }

    List<String> columns(String table) {
        return table(table).columns;
    }

    /**
     * Rows reach the consumer in rowid order, one at a time, while the walk is still in progress;
     * a consumer that throws ends the scan.
     */
    void scan(String table, Consumer<Row> body) {
        Table t = table(table);
        if (t.withoutRowid)
            throw new ImportException(DOMAIN, 2,
                "Query failed: " + table + " is a WITHOUT ROWID table, which this reader doesn't read");
        walkTable(t.rootPage, (rowid, payload) ->
            body.accept(new Row(t, rowid, decodeRow(t, rowid, payload))));
    }

    /**
     * Checks names case-insensitively against the same index Row.value uses; throws code 2 on the
     * first missing column.
     */
    void requireColumns(String table, String... columns) {
        Table t = table(table);
        for (String c : columns)
            if (!t.index.containsKey(c.toLowerCase(Locale.ROOT)))
                throw new ImportException(DOMAIN, 2, "Query failed: no such column: " + c);
    }

    /**
     * An exact match wins; otherwise the first table in schema order whose name equals ignoring
     * case is returned.
     */
    private Table table(String name) {
        Table t = tables.get(name);
        if (t == null)
            // SQLite finds tables case-insensitively; so do we
            for (var e : tables.entrySet())
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        if (t == null)
            throw new ImportException(DOMAIN, 2, "Query failed: no such table: " + name);
        return t;
    }

    /**
     * Reads the schema table rooted at page 1 and keeps only rows of type "table" with text name
     * and SQL and an integer root page. Rows are gathered first and parsed after the walk
     * finishes.
     */
    private void readSchema() {
        var rows = new ArrayList<String[]>();
        walkTable(1, (rowid, payload) -> {
            // Only the first five values are decoded: type, name, table name, root page and SQL.
            Object[] v = decodeRecord(payload, 5);
            if (v.length < 5 || !"table".equals(textOrNull(v[0]))) return;
            String name = textOrNull(v[1]);
            String sql = textOrNull(v[4]);
            if (name == null || sql == null || !(v[3] instanceof Long rootPage)) return;
            rows.add(new String[] { name, Long.toString(rootPage), sql });
        });
        for (String[] r : rows) {
            long root = Long.parseLong(r[1]);
            SQLiteSchema.CreateTable def;
            try {
                def = SQLiteSchema.parseCreateTable(r[2]);
            } catch (RuntimeException e) {
                // one table whose DDL outsmarts the parser shouldn't hold
                // the rest of the file hostage
                continue;
            }
            // A table whose root page lies outside the database is dropped silently rather than
            // failing the open.
            if (root >= 1 && root <= pageCount)
                tables.put(r[0], new Table(this, r[0], root, def));
        }
    }

    /**
     * Blob values are decoded with the database's text encoding, so a name stored as a blob still
     * counts as text.
     */
    private String textOrNull(Object v) {
        return v instanceof String s ? s : v instanceof byte[] b ? new String(b, textEncoding) : null;
    }

    /**
     * Depth-first walk with an explicit stack, so leaves are visited in key order: each interior
     * page pushes its cell children left to right and its right-most child last. The seen set is
     * shared with overflow chains, so a page met twice anywhere in one walk throws instead of
     * looping.
     */
    private void walkTable(long root, CellVisitor visit) {
        Set<Long> seen = new HashSet<>();
        // nextChildIndex runs from 0 to cells; the value cells stands for the right-most pointer,
        // and cells + 1 means the page is finished.
        ArrayDeque<long[]> stack = new ArrayDeque<>(); // { page, nextChildIndex }
        stack.push(new long[] { mark(seen, root), 0 });
        while (!stack.isEmpty()) {
            long[] top = stack.peek();
            byte[] p = page(top[0]);
            // Page 1 starts with the 100-byte database header, so its b-tree header is shifted by
            // that much.
            int hdr = top[0] == 1 ? 100 : 0;
            int type = p[hdr] & 0xFF;
            int cells = u16(p, hdr + 3);
            // A table leaf: popped before its cells are read, since a leaf has no children to come
            // back to.
            if (type == 0x0D) {
                stack.pop();
                // The cell pointer array starts 8 bytes after a leaf header and 12 after an
                // interior one; for example 3000 cells need 6008 bytes and fail on a 4096-byte
                // page.
                if (hdr + 8 + 2L * cells > usable)
                    throw damaged("cell count on page " + top[0]);
                for (int i = 0; i < cells; i++)
                    readLeafCell(top[0], p, u16(p, hdr + 8 + 2 * i), seen, visit);
            } else if (type == 0x05) {
                if (hdr + 12 + 2L * cells > usable)
                    throw damaged("cell count on page " + top[0]);
                int i = (int) top[1];
                if (i > cells) {
                    stack.pop();
                    continue;
                }
                top[1] = i + 1;
                long child;
                // Interior cells start with a 4-byte child page number; the right-most child lives
                // at header offset 8 instead.
                if (i < cells) {
                    int off = u16(p, hdr + 12 + 2 * i);
                    if (off < hdr + 12 || off + 4 > usable)
                        throw damaged("cell offset on page " + top[0]);
                    child = u32(p, off);
                } else
                    child = u32(p, hdr + 8);
                // Bounds the depth of the stack, so a damaged tree that keeps nesting fails rather
                // than growing without end.
                if (stack.size() > 64)
                    throw damaged("b-tree too deep");
                stack.push(new long[] { mark(seen, child), 0 });
            } else
                throw damaged("page " + top[0] + " is not a table b-tree page (type " + type + ")");
        }
    }

    /**
     * Rejects page numbers out of range and pages already visited in the same walk.
     */
    private long mark(Set<Long> seen, long page) {
        if (page < 1 || page > pageCount)
            throw damaged("page number " + page + " out of range");
        if (!seen.add(page))
            throw damaged("page " + page + " is used twice");
        return page;
    }

    /**
     * Decodes a leaf cell: payload-size varint, rowid varint, local payload bytes, then a 4-byte
     * first-overflow page number when the payload does not fit in the cell.
     */
    private void readLeafCell(long pageNo, byte[] p, int off, Set<Long> seen, CellVisitor visit) {
        if (off < 8 || off >= usable)
            throw damaged("cell offset on page " + pageNo);
        var vr = new long[2];
        int o = varint(p, off, usable, vr);
        long payloadSize = vr[0];
        o = varint(p, o, usable, vr);
        long rowid = vr[0];
        // The size is bounded before the payload array is allocated, so a damaged size cannot
        // request a huge buffer.
        if (payloadSize < 0 || payloadSize > MAX_RECORD)
            throw damaged("record of " + payloadSize + " bytes on page " + pageNo);
        int size = (int) payloadSize;
        int local = localPayload(size);
        if (o + local > usable)
            throw damaged("cell overflows page " + pageNo);
        var payload = new byte[size];
        System.arraycopy(p, o, payload, 0, local);
        if (local < size) {
            if (o + local + 4 > usable)
                throw damaged("cell overflows page " + pageNo);
            long next = u32(p, o + local);
            int filled = local;
            while (filled < size) {
                // Overflow pages share the walk's seen set, so a cycle in the chain or a page also
                // used by the tree throws.
                if (next < 1 || next > pageCount || !seen.add(next))
                    throw damaged("overflow chain from page " + pageNo);
                byte[] op = page(next);
                // Each overflow page holds a 4-byte next-page number and then up to usable minus 4
                // bytes of payload.
                int n = Math.min(size - filled, usable - 4);
                System.arraycopy(op, 4, payload, filled, n);
                filled += n;
                next = u32(op, 0);
            }
        }
        visit.visit(rowid, payload);
    }

    /**
     * SQLite's rule for how much of a payload stays in the leaf cell. With usable 4096: x is 4061
     * and m is 489, so a 5000-byte payload gives k = 489 + 4511 % 4092 = 908, which fits, leaving
     * 908 bytes local and the rest on overflow pages.
     */
    private int localPayload(int p) {
        int x = usable - 35;
        if (p <= x) return p;
        int m = (usable - 12) * 32 / 255 - 23;
        int k = m + (p - m) % (usable - 4);
        return k <= x ? k : m;
    }

    /**
     * Maps stored record values onto the declared columns: a virtual column reads null, and a
     * record with fewer values than stored columns takes each missing column's declared default.
     */
    private Object[] decodeRow(Table t, long rowid, byte[] payload) {
        Object[] stored = decodeRecord(payload, Integer.MAX_VALUE);
        int n = t.columns.size();
        var out = new Object[n];
        for (int i = 0; i < n; i++) {
            int ri = t.recordIndex[i];
            Object v = ri < 0 ? null : ri < stored.length ? stored[ri] : t.defaults[i];
            // The rowid alias column is stored as NULL in the record, so its value comes from the
            // cell's rowid; REAL-affinity columns turn stored integers into doubles.
            if (i == t.rowidColumn && v == null)
                v = rowid;
            else if (t.realAffinity[i] && v instanceof Long l)
                v = (double) l;
            out[i] = v;
        }
        return out;
    }

    /**
     * Decodes a record: a header-size varint, serial-type varints up to that size, then the values
     * in the same order. max caps how many values are decoded; later ones are skipped.
     */
    private Object[] decodeRecord(byte[] r, int max) {
        var vr = new long[2];
        int hp = varint(r, 0, r.length, vr);
        long headerSize = vr[0];
        if (headerSize < hp || headerSize > r.length)
            throw damaged("record header");
        var types = new ArrayList<Long>();
        // Each serial-type varint is bounded by headerSize, so a type cannot be read from the
        // record body.
        while (hp < headerSize && types.size() < max) {
            hp = varint(r, hp, (int) headerSize, vr);
            types.add(vr[0]);
        }
        var out = new Object[types.size()];
        int bp = (int) headerSize;
        for (int i = 0; i < out.length; i++) {
            long st = types.get(i);
            int len = serialLength(st);
            if (bp + (long) len > r.length)
                throw damaged("record body");
            // Types 1 to 6 are big-endian signed integers, 8 and 9 are the constants 0 and 1, and
            // types 12 and up are blobs when even and text when odd. For example, 19 is 3 bytes of
            // text.
            out[i] = switch ((int) Math.min(st, 13)) {
                case 0 -> null;
                case 1, 2, 3, 4, 5, 6 -> signed(r, bp, len);
                case 7 -> {
                    // A stored NaN decodes as NULL, so a decoded Double is never NaN.
                    double d = Double.longBitsToDouble(signed(r, bp, 8));
                    yield Double.isNaN(d) ? null : Double.valueOf(d);
                }
                case 8 -> 0L;
                case 9 -> 1L;
                default -> (st & 1) == 0 ? Arrays.copyOfRange(r, bp, bp + len)
                        : new String(r, bp, len, textEncoding);
            };
            bp += len;
        }
        return out;
    }

    /**
     * Byte length of a value from its serial type; for example 5 is a 6-byte integer and 18 is a
     * 3-byte blob.
     */
    private static int serialLength(long st) {
        if (st < 0) throw damaged("serial type " + st);
        return switch ((int) Math.min(st, 12)) {
            case 0, 8, 9 -> 0;
            case 1 -> 1;
            case 2 -> 2;
            case 3 -> 3;
            case 4 -> 4;
            case 5 -> 6;
            case 6, 7 -> 8;
            case 10, 11 -> throw damaged("reserved serial type " + st);
            default -> {
                // n is bounded by MAX_RECORD before the int cast, so the cast cannot wrap.
                long n = (st - 12) / 2;
                if (n > MAX_RECORD) throw damaged("value of " + n + " bytes");
                yield (int) n;
            }
        };
    }

    /**
     * Big-endian and sign-extended: the first byte stays a signed Java byte and the rest are
     * masked, so bytes FF FE give -2.
     */
    private static long signed(byte[] b, int p, int len) {
        long v = b[p];
        for (int i = 1; i < len; i++) v = (v << 8) | (b[p + i] & 0xFF);
        return v;
    }

    /** SQLite's varint: seven bits per byte, the ninth byte all eight. */
    private static int varint(byte[] b, int p, int limit, long[] out) {
        // The value grows seven bits per byte while the high bit is set; for example bytes 81 00
        // give 128 and use two bytes. limit also bounds the read, so a varint cannot run past the
        // record header or the usable area.
        long v = 0;
        for (int i = 0; i < 9; i++) {
            if (p + i >= limit || p + i >= b.length) throw damaged("truncated varint");
            int c = b[p + i] & 0xFF;
            if (i == 8) { out[0] = (v << 8) | c; return p + 9; }
            v = (v << 7) | (c & 0x7F);
            if ((c & 0x80) == 0) { out[0] = v; return p + i + 1; }
        }
        throw new AssertionError();
    }

    /** A page through the cache, the writer's WAL consulted first. */
    private byte[] page(long n) {
        if (n < 1 || n > pageCount)
            throw damaged("page number " + n + " out of range");
        // Cached pages are the same arrays handed out earlier, so no caller may change a page's
        // bytes.
        byte[] cached = cache.get(n);
        if (cached != null) return cached;
        var p = new byte[pageSize];
        int got;
        try {
            // A page with a committed WAL image is read from the WAL, overriding the main file.
            Long walOffset = walPages.get(n);
            if (walOffset != null)
                got = readFully(wal, ByteBuffer.wrap(p), walOffset);
            else {
                long at = (n - 1) * pageSize;
                // A page lying past the end of the file reads as 0 bytes and fails as a truncated
                // file below.
                got = at + pageSize <= fileSize ? readFully(file, ByteBuffer.wrap(p), at) : 0;
            }
        } catch (IOException e) {
            throw new ImportException(DOMAIN, 3, "Could not read the database: " + e.getMessage(), e);
        }
        if (got < pageSize)
            throw damaged("the file is truncated (page " + n + ")");
        cache.put(n, p);
        return p;
    }

    /**
     * Keeps reading until the buffer is full or end of file, and returns the byte count so callers
     * can spot a short read.
     */
    private static int readFully(FileChannel ch, ByteBuffer buf, long at) throws IOException {
        int total = 0;
        while (buf.hasRemaining()) {
            int n = ch.read(buf, at + total);
            if (n < 0) break;
            total += n;
        }
        return total;
    }

    /**
     * The committed frames of a WAL: page number to the file offset of its
     * latest committed image, up to the last commit frame. Frames are
     * salt- and checksum-checked, and reading stops at the first frame that
     * doesn't verify. A WAL whose header doesn't match, or whose page size
     * differs from {@code pageSize}, yields an empty map.
     *
     * @param dbSize one-element box, committed database size in pages
     *        (0 = nothing committed)
     */
    static Map<Long, Long> readWal(FileChannel w, int pageSize, long[] dbSize) throws IOException {
        // Needs the full 32-byte WAL header; a missing or short one means the WAL adds nothing.
        long size = w.size();
        if (size < 32) return Map.of();
        var h = new byte[32];
        if (readFully(w, ByteBuffer.wrap(h), 0) < h.length) return Map.of();
        long magic = u32(h, 0);
        if (magic != 931071618L && magic != 931071619L) return Map.of();
        // The two accepted magic values differ only in the low bit, which selects big-endian
        // checksum words when set.
        boolean bigEndian = (magic & 1) == 1;
        if (u32(h, 4) != 3007000L) return Map.of();
        long walPageSize = u32(h, 8);
        if (walPageSize != pageSize) return Map.of();
        // The running checksum starts at zero for the header and is then carried from frame to
        // frame, so each frame's check depends on every earlier frame.
        int[] sum = { 0, 0 };
        checksum(h, 0, 24, bigEndian, sum);
        if (sum[0] != (int) u32(h, 24) || sum[1] != (int) u32(h, 28)) return Map.of();
        long salt1 = u32(h, 16);
        long salt2 = u32(h, 20);

        var pending = new HashMap<Long, Long>();
        var committed = new HashMap<Long, Long>();
        var frame = new byte[24 + pageSize];
        // Each frame is a 24-byte header followed by one page image; the offset stored for a page
        // skips the frame header and points at the image.
        for (long off = 32; off + frame.length <= size; off += frame.length) {
            if (readFully(w, ByteBuffer.wrap(frame), off) < frame.length) break;
            long pageNo = u32(frame, 0);
            long commitSize = u32(frame, 4);
            // A zero page number or salts that differ from the header's end the valid part of the
            // WAL.
            if (pageNo == 0 || u32(frame, 8) != salt1 || u32(frame, 12) != salt2) break;
            checksum(frame, 0, 8, bigEndian, sum);
            checksum(frame, 24, pageSize, bigEndian, sum);
            if (sum[0] != (int) u32(frame, 16) || sum[1] != (int) u32(frame, 20)) break;
            pending.put(pageNo, off + 24);
            // Frames after the last commit frame stay in pending and are dropped, so a transaction
            // that never committed is not seen.
            if (commitSize != 0) { // a commit: the transaction is in
                committed.putAll(pending);
                pending.clear();
                dbSize[0] = commitSize;
            }
        }
        if (dbSize[0] == 0) return Map.of();
        // Pages numbered above the final committed size are dropped from the map.
        committed.keySet().removeIf(p -> p > dbSize[0]); // pages past the committed database size
        return committed;
    }

    /** SQLite's WAL checksum over big- or little-endian word pairs. */
    private static void checksum(byte[] b, int off, int len, boolean bigEndian, int[] s) {
        int s0 = s[0], s1 = s[1], i = off;
        while (i + 8 <= off + len) {
            int x0 = bigEndian ? (int) u32(b, i) : (int) u32le(b, i);
            int x1 = bigEndian ? (int) u32(b, i + 4) : (int) u32le(b, i + 4);
            // Sums wrap in 32-bit int arithmetic, and each half of the pair feeds the other.
            s0 += x0 + s1;
            s1 += x1 + s0;
            i += 8;
        }
        s[0] = s0;
        s[1] = s1;
    }

    /** SQLite's CAST(v AS TEXT) for this reader's value types. */
    static String text(Object v, Charset enc) {
        if (v == null) return null;
        if (v instanceof String s) return s;
        if (v instanceof Long l) return Long.toString(l);
        if (v instanceof Double d) return realText(d);
        return new String((byte[]) v, enc);
    }

    /** A REAL printed the way SQLite's %!.15g does. */
    static String realText(double d) {
        if (Double.isInfinite(d)) return d > 0 ? "Inf" : "-Inf";
        if (d == 0.0) return "0.0";
        // Rounds the exact binary value to 15 significant digits. exp is then the power of ten of
        // the leading digit; for 0.1 it is -1 and for 1e20 it is 20.
        BigDecimal b = new BigDecimal(d).round(new MathContext(15, RoundingMode.HALF_EVEN));
        int exp = b.precision() - b.scale() - 1;
        String digits = b.unscaledValue().abs().toString().replaceAll("0+$", "");
        if (digits.isEmpty()) digits = "0";
        String sign = b.signum() < 0 ? "-" : "";
        // Exponents from -4 to 14 print in plain form with trailing zeros removed and at least one
        // decimal, so 0.1 gives "0.1" and 100 gives "100.0".
        if (exp >= -4 && exp < 15) {
            String plain = b.abs().setScale(Math.max(0, digits.length() - 1 - exp), RoundingMode.HALF_EVEN)
                    .toPlainString();
            if (!plain.contains(".")) plain = plain + ".0";
            return sign + plain;
        }
        // Larger or smaller exponents print as mantissa plus a signed two-digit exponent, so 1e20
        // gives "1.0e+20".
        String mant = digits.substring(0, 1) + "." + (digits.length() > 1 ? digits.substring(1) : "0");
        String e = String.format(Locale.ROOT, "%02d", Math.abs(exp));
        return sign + mant + "e" + (exp < 0 ? "-" : "+") + e;
    }

    /** The double a value converts to, SQLite-style (numeric prefix of text). */
    static double realPrefix(String s) {
        int i = 0, n = s.length();
        while (i < n && Character.isWhitespace(s.charAt(i))) i++;
        int start = i;
        if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
        int digits = 0;
        while (i < n && Character.isDigit(s.charAt(i))) { i++; digits++; }
        if (i < n && s.charAt(i) == '.') {
            i++;
            while (i < n && Character.isDigit(s.charAt(i))) { i++; digits++; }
        }
        // No digits before or after the point means no number, so "abc", "-" or "." give 0.
        if (digits == 0) return 0;
        int end = i;
        if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            int j = i + 1;
            if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) j++;
            int ed = 0;
            while (j < n && Character.isDigit(s.charAt(j))) { j++; ed++; }
            // An "e" without digits after it ends the number before the "e", so "1e" reads as 1.
            if (ed > 0) end = j; // a broken exponent isn't part of the prefix
        }
        String num = s.substring(start, end);
        // Java's parser rejects these spellings, so a trailing point is dropped and a leading one
        // gets a 0, turning "5." into 5 and "-.5" into "-0.5".
        if (num.endsWith(".")) num = num.substring(0, num.length() - 1);
        if (num.startsWith(".") || num.startsWith("-.") || num.startsWith("+."))
            num = num.replaceFirst("\\.", "0.");
        try {
            return Double.parseDouble(num);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The integer a value converts to, SQLite-style (numeric prefix, saturating). */
    static long integerPrefix(String s) {
        int i = 0, n = s.length();
        while (i < n && Character.isWhitespace(s.charAt(i))) i++;
        boolean neg = false;
        if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-')) neg = s.charAt(i++) == '-';
        long v = 0;
        boolean overflow = false;
        while (i < n && Character.isDigit(s.charAt(i))) {
            int d = s.charAt(i++) - '0';
            // Once v*10+d would exceed Long.MAX_VALUE, later digits are skipped and the result
            // saturates, so "-99999999999999999999" gives Long.MIN_VALUE.
            if (v > (Long.MAX_VALUE - d) / 10) overflow = true;
            else v = v * 10 + d;
        }
        if (overflow) return neg ? Long.MIN_VALUE : Long.MAX_VALUE;
        return neg ? -v : v;
    }

    /**
     * Code 3 error for bytes that break the file format.
     */
    static ImportException damaged(String what) {
        return new ImportException(DOMAIN, 3, "The database file is damaged: " + what + ".");
    }

    private static boolean startsWith(byte[] b, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++)
            if (b[i] != prefix[i]) return false;
        return true;
    }

    /**
     * u16 and u32 are big-endian and bounds-checked; an offset past the array fails as a truncated
     * page rather than an index error.
     */
    private static int u16(byte[] b, int p) {
        if (p + 2 > b.length) throw damaged("truncated page");
        return (b[p] & 0xFF) << 8 | (b[p + 1] & 0xFF);
    }

    private static long u32(byte[] b, int p) {
        if (p + 4 > b.length) throw damaged("truncated page");
        return (long) (b[p] & 0xFF) << 24 | (b[p + 1] & 0xFF) << 16
            | (b[p + 2] & 0xFF) << 8 | (b[p + 3] & 0xFF);
    }

    /**
     * Little-endian counterpart used only by the WAL checksum, without a bounds check; checksum
     * keeps its reads inside the array it is given.
     */
    private static long u32le(byte[] b, int p) {
        return (long) (b[p + 3] & 0xFF) << 24 | (b[p + 2] & 0xFF) << 16
            | (b[p + 1] & 0xFF) << 8 | (b[p] & 0xFF);
    }

    private static void closeQuietly(FileChannel c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Column layout of one rowid table, built once from its parsed CREATE TABLE and used by
     * decodeRow and Row lookups.
     */
    static final class Table {
        final SQLiteReader reader;
        final String name;
        final long rootPage;
        final List<String> columns;
        final boolean withoutRowid;
        /** Column holding the rowid (INTEGER PRIMARY KEY alias), or -1. */
        final int rowidColumn;
        /** Column -> record value index, or -1 for a virtual column. */
        final int[] recordIndex;
        /**
         * Declared default of each column, used when a record ends before that column.
         */
        final Object[] defaults;
        /**
         * True for columns whose affinity is REAL, which makes stored integers read as doubles.
         */
        final boolean[] realAffinity;
        /**
         * Lower-cased column name to declared position; with duplicate names, putIfAbsent keeps
         * the first.
         */
        final Map<String, Integer> index = new HashMap<>();

        Table(SQLiteReader reader, String name, long rootPage, SQLiteSchema.CreateTable def) {
            this.reader = reader;
            this.name = name;
            this.rootPage = rootPage;
            this.withoutRowid = def.withoutRowid;
            int n = def.columns.size(), rowidCol = -1, stored = 0;
            var cols = new ArrayList<String>(n);
            recordIndex = new int[n];
            defaults = new Object[n];
            realAffinity = new boolean[n];
            for (int i = 0; i < n; i++) {
                SQLiteSchema.Column c = def.columns.get(i);
                cols.add(c.name);
                index.putIfAbsent(c.name.toLowerCase(Locale.ROOT), i);
                // Only non-virtual columns take a slot in the record, so with columns a, v
                // (virtual), b the record indexes are 0, -1, 1.
                recordIndex[i] = c.virtual ? -1 : stored++;
                defaults[i] = c.defaultValue;
                realAffinity[i] = c.affinity() == 'R';
                // When more than one column is marked as the rowid alias, the last one wins;
                // WITHOUT ROWID tables have none.
                if (c.rowidAlias && !def.withoutRowid) rowidCol = i;
            }
            this.columns = Collections.unmodifiableList(cols);
            this.rowidColumn = rowidCol;
        }
    }
}
