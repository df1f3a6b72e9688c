/*
 * Parses an in-memory OLE compound document once, in the constructor, into the tables needed to
 * pull streams out of it. The constructor checks the size and signature, reads header fields and
 * gathers FAT sector numbers from the header and the DIFAT chain. It then loads the FAT, reads the
 * directory into Entry records and loads the mini stream and the mini-FAT. contents walks either
 * the mini-FAT through the mini stream or the FAT through the file sectors, chosen by the entry's
 * size against the cutoff. Walks stop at out-of-range offsets or indexes and after a fixed step
 * count, and readChain throws CompoundFileError on a chain longer than the file's sector count.
 */
package com.evmevik.burin.plugin.crv;

import com.evmevik.burin.core.BurinException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reader for the OLE / CFBF container a CRV project is wrapped in — the FAT, the mini-FAT, the
 * directory and the stream contents. Read-only.
 */
final class CompoundFile {

	/**
	 * Thrown for data under 512 bytes, a signature mismatch, or a chain that readChain finds too
	 * long; the message is always the same.
	 */
	static final class CompoundFileError extends BurinException {
	private static final long serialVersionUID = 1L;

		CompoundFileError() {
			super("This is not a CRV project file (expected an OLE compound document).");
		}
	}

	/**
	 * One 128-byte directory record: type is its raw type byte (stream lookups accept 2), start
	 * the first sector of its chain, size its length in bytes.
	 */
	record Entry(String name, int type, long start, long size) {}

	/**
	 * Compared with the first eight bytes of the data.
	 */
	private static final byte[] magic = CRVBytes.bytes(0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1);

	/**
	 * Chain markers kept as unsigned 32-bit values in longs, matching what u32 returns.
	 */
	private static final long freeSector = 0xFFFFFFFFL;
	private static final long endOfChain = 0xFFFFFFFEL;

	private final byte[] data;

	private final int sectorSize;
	private final int miniSectorSize;
	/**
	 * Streams whose size is below this value are read from the mini stream rather than from file
	 * sectors.
	 */
	private final long miniCutoff;
	private final long[] fat;
	private final long[] miniFAT;
	private final byte[] miniStream;

	final List<Entry> entries;


	CompoundFile(byte[] data) {
		if (data.length < 512 || !Arrays.equals(data, 0, 8, magic, 0, 8)) {
			throw new CompoundFileError();
		}
		// Sizes are stored as powers of two, e.g. a field of 9 gives 1 << 9 = 512 bytes.
		int sectorBytes = 1 << u16(data, 30);
		int miniSectorBytes = 1 << u16(data, 32);
		long numFAT = u32(data, 44);
		long dirStart = u32(data, 48);
		long cutoff = u32(data, 56);
		long miniFATStart = u32(data, 60);
		long difatStart = u32(data, 68);
		long difatCount = u32(data, 72);

		// Gather the FAT sectors: the 109 in the header, then any in the DIFAT sectors.
		List<Long> difat = new ArrayList<>();
		for (int i = 0; i < 109; i++) {
			difat.add(u32(data, 76 + i * 4));
		}
		long next = difatStart;
		int seen = 0;
		// At most difatCount DIFAT sectors are followed. The last 4-byte slot of each sector links
		// to the next one and the rest hold FAT sector numbers, so 512-byte sectors give 127
		// numbers and one link.
		while (next != endOfChain && next != freeSector && seen < difatCount) {
			// Sector s starts at (s + 1) * sectorBytes because the header fills the first
			// sector-sized slot, e.g. sector 0 sits at offset 512 with 512-byte sectors.
			long off = (next + 1) * sectorBytes;
			if (off + sectorBytes > data.length) {
				break;
			}
			int n = sectorBytes / 4;
			for (int i = 0; i < n - 1; i++) {
				difat.add(u32(data, (int) off + i * 4));
			}
			next = u32(data, (int) off + (n - 1) * 4);
			seen++;
		}

		List<Long> fatTable = new ArrayList<>();
		// Only the first numFAT listed sectors are used, and free, end-of-chain or out-of-file
		// ones are skipped, so the FAT can come out shorter than declared.
		for (int k = 0; k < (int) Math.min(numFAT, difat.size()); k++) {
			long s = difat.get(k);
			if (s == freeSector || s == endOfChain) {
				continue;
			}
			long off = (s + 1) * sectorBytes;
			if (off + sectorBytes > data.length) {
				continue;
			}
			for (int i = 0; i < sectorBytes / 4; i++) {
				fatTable.add(u32(data, (int) off + i * 4));
			}
		}
		long[] fatArray = toArray(fatTable);

		// The directory.
		byte[] dir = readChain(data, sectorBytes, fatArray, dirStart);
		List<Entry> list = new ArrayList<>();
		for (int i = 0; i + 128 <= dir.length; i += 128) {
			int nameLen = (dir[i + 64] & 0xFF) | ((dir[i + 65] & 0xFF) << 8);
			// The stated name length loses its last 2 bytes and is capped at 64, e.g. 12 gives 10
			// bytes, five UTF-16 characters; 0 or 1 give an empty name.
			int nameBytes = Math.max(0, Math.min(64, nameLen) - 2);
			String name = CRVBytes.utf16le(dir, i, i + nameBytes);
			long size = 0;
			// The size is read as 8 little-endian bytes.
			for (int k = 0; k < 8; k++) {
				size |= (dir[i + 120 + k] & 0xFFL) << (8 * k);
			}
			list.add(new Entry(name, dir[i + 66] & 0xFF, u32(dir, i + 116), size));
		}

		// The mini stream (where small streams are kept), then the mini-FAT.
		byte[] mini = new byte[0];
		// The first directory entry's chain is taken as the mini stream; start values of
		// 0xFFFFFFFA and above are not followed.
		if (!list.isEmpty() && list.get(0).start() < 0xFFFFFFFAL) {
			mini = readChain(data, sectorBytes, fatArray, list.get(0).start());
		}
		List<Long> miniTable = new ArrayList<>();
		if (miniFATStart < 0xFFFFFFFAL) {
			byte[] m = readChain(data, sectorBytes, fatArray, miniFATStart);
			for (int k = 0; k < m.length / 4; k++) {
				miniTable.add(u32(m, k * 4));
			}
		}

		this.data = data;
		this.sectorSize = sectorBytes;
		this.miniSectorSize = miniSectorBytes;
		this.miniCutoff = cutoff;
		this.fat = fatArray;
		this.miniFAT = toArray(miniTable);
		this.miniStream = mini;
		this.entries = List.copyOf(list);
	}


	/** Names of every stream in the file. */
	List<String> streamNames() {
		List<String> out = new ArrayList<>();
		for (Entry e : entries) {
			if (e.type() == 2) {
				out.add(e.name());
			}
		}
		return out;
	}


	/** The bytes of the stream called {@code named}, or {@code null} if there is none. */
	byte[] stream(String named) {
		for (Entry e : entries) {
			if (e.type() == 2 && e.name().equals(named)) {
				return contents(e);
			}
		}
		return null;
	}


	byte[] contents(Entry e) {
		// The size is capped at the file length, and the unsigned compare treats a size with the
		// top bit set as huge rather than negative.
		int size = (int) (Long.compareUnsigned(e.size(), data.length) < 0 ? e.size() : data.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long s = e.start();
		int n = 0;
		// Small streams are in the mini stream, where sector n starts at n * miniSectorSize with
		// no header offset; larger ones use file sectors offset by one, as in readChain.
		if (Long.compareUnsigned(e.size(), miniCutoff) < 0) {
			// The walk stops at a marker, after 4,000,000 sectors, once size bytes are gathered,
			// or at an index outside the stream or table, so a broken chain yields fewer than size
			// bytes.
			while (s < 0xFFFFFFFAL && n++ < 4_000_000 && out.size() < size) {
				long off = s * miniSectorSize;
				if (off + miniSectorSize > miniStream.length) {
					break;
				}
				out.write(miniStream, (int) off, miniSectorSize);
				if (s >= miniFAT.length) {
					break;
				}
				s = miniFAT[(int) s];
			}
		} else {
			while (s < 0xFFFFFFFAL && n++ < 4_000_000 && out.size() < size) {
				long off = (s + 1) * sectorSize;
				if (off + sectorSize > data.length) {
					break;
				}
				out.write(data, (int) off, sectorSize);
				if (s >= fat.length) {
					break;
				}
				s = fat[(int) s];
			}
		}
		byte[] bytes = out.toByteArray();
		// Whole sectors are copied, so the result is trimmed, e.g. a 700-byte stream in 64-byte
		// mini sectors reads 11 sectors, 704 bytes, and returns 700.
		return bytes.length > size ? Arrays.copyOf(bytes, size) : bytes;
	}


	private static byte[] readChain(byte[] data, int sectorBytes, long[] fatTable, long start) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long s = start;
		int n = 0;
		while (s < 0xFFFFFFFAL && n++ < 4_000_000) {
			// A chain longer than the file has sectors must loop back on itself.
			if (n > data.length / sectorBytes) {
				throw new CompoundFileError();
			}
			long off = (s + 1) * sectorBytes;
			if (off + sectorBytes > data.length) {
				break;
			}
			out.write(data, (int) off, sectorBytes);
			if (s >= fatTable.length) {
				break;
			}
			s = fatTable[(int) s];
		}
		return out.toByteArray();
	}


	/**
	 * Little-endian unsigned 16-bit value from two bytes.
	 */
	private static int u16(byte[] bytes, int offset) {
		return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
	}


	private static long u32(byte[] bytes, int offset) {
		return CRVBytes.u32(bytes, offset);
	}


	private static long[] toArray(List<Long> values) {
		long[] array = new long[values.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = values.get(i);
		}
		return array;
	}
}
