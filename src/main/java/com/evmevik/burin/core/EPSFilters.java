package com.evmevik.burin.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The filter layer for the EPS rasterizer: ASCII85, ASCIIHex, RunLength, Flate and LZW
 * decoding, and the extent of DCT (JPEG) data.
 *
 * <p>Where data cannot be decoded, the decoders return null instead of throwing.</p>
 */
final class EPSFilters
{
	private EPSFilters(){}

	/**
	 * A filter name and its decode parameters.
	 *
	 * @param predictor
	 * 		Predictor > 1 means the stream also needs PNG or TIFF unprediction, which is not
	 *        done here -- such an image is not decoded as if it were clean data.
	 * @param earlyChange
	 * 		LZW only: whether the code width grows one code early.
	 */
	record Filter(String name, int predictor, int earlyChange)
	{
		Filter(String name)
		{
			this(name, 1, 1);
		}

		Filter withPredictor(int p)
		{
			return new Filter(name, p, earlyChange);
		}

		Filter withEarlyChange(int e)
		{
			return new Filter(name, predictor, e);
		}
	}

	/**
	 * A decode and the offset after it.
	 */
	record Chunk(byte[] data, int end)
	{
	}

	/**
	 * A filter section read whole.
	 *
	 * @param data
	 * 		The decoded stream, or null when it cannot be decoded.
	 * @param end
	 * 		The offset after the section, or -1 when it is not known.
	 */
	record Read(byte[] data, int end)
	{
	}

	/**
	 * Map an abbreviation to its full name (<i>/Fl</i> means <i>/FlateDecode</i>).
	 */
	static String canonical(String name)
	{
		return switch(name)
		{
			case "A85" -> "ASCII85Decode";
			case "AHx" -> "ASCIIHexDecode";
			case "RL" -> "RunLengthDecode";
			case "Fl" -> "FlateDecode";
			case "LZW" -> "LZWDecode";
			case "DCT" -> "DCTDecode";
			default -> name;
		};
	}

	static boolean isWhite(int c)
	{
		return c == 0 || c == '\t' || c == '\n' || c == '\f' || c == '\r' || c == ' ';
	}

	static int hexValue(int c)
	{
		if(c >= '0' && c <= '9') return c - '0';
		if(c >= 'A' && c <= 'F') return c - 'A' + 10;
		if(c >= 'a' && c <= 'f') return c - 'a' + 10;
		return -1;
	}

	/**
	 * A growable byte buffer whose initial size is capped, so a false length cannot force a
	 * huge allocation up front.
	 */
	static final class Bytes
	{
		byte[] buffer;
		int count;

		Bytes(int capacity)
		{
			// The first allocation stays between 16 bytes and 4 MiB, and the buffer grows by
			// doubling after that.
			buffer = new byte[Math.max(16, Math.min(capacity, 4194304))];
		}

		void ensure(int extra)
		{
			if(count + extra > buffer.length) buffer = Arrays.copyOf(buffer,
				Math.max(count + extra, buffer.length * 2));
		}

		void add(int v)
		{
			ensure(1);
			buffer[count++] = (byte) v;
		}

		void add(byte[] src, int from, int n)
		{
			ensure(n);
			System.arraycopy(src, from, buffer, count, n);
			count += n;
		}

		void repeat(byte v, int n)
		{
			ensure(n);
			Arrays.fill(buffer, count, count + n, v);
			count += n;
		}

		byte[] bytes()
		{
			return Arrays.copyOf(buffer, count);
		}
	}

	/**
	 * <i>ASCII85Decode</i> (base-85 groups, rejecting a group that overflows 32 bits), returning
	 * the data and the offset just past the {@code ~>} end marker.
	 */
	static Chunk ascii85(byte[] b, int start)
	{
		// Five ASCII85 characters encode four bytes, which sizes the first guess.
		Bytes out = new Bytes(Math.max(0, (b.length - start) * 4 / 5));
		int i = start;
		// The "<~" opening marker is optional.
		if(i + 1 < b.length && b[i] == '<' && b[i + 1] == '~') i += 2;
		long group = 0;
		int n = 0;
		while(i < b.length)
		{
			int c = b[i++] & 0xff;
			if(isWhite(c)) continue;
			if(c == '~')
			{
				if(i < b.length && b[i] == '>') i++;
				break;
			}
			// 'z' only abbreviates at a group boundary; inside a group it falls to the range check
			// and is rejected.
			if(c == 'z' && n == 0) // the sole abbreviation: an all-zero group
			{
				out.repeat((byte) 0, 4);
				continue;
			}
			if(c < '!' || c > 'u') return null; // nonsense in an ascii85 stream
			group = group * 85 + (c - '!');
			if(++n == 5)
			{
				// Five base-85 digits reach about 4.4e9, so a group such as "s8W-\"" can exceed 32
				// bits.
				if(group > 0xffffffffL) return null; // overflow, declined
				out.add((int) (group >> 24 & 0xff));
				out.add((int) (group >> 16 & 0xff));
				out.add((int) (group >> 8 & 0xff));
				out.add((int) (group & 0xff));
				group = 0;
				n = 0;
			}
		}
		// A final partial group of n characters yields n-1 bytes; one stray character yields
		// nothing.
		if(n > 1)
		{
			// Padding with the highest digit and keeping only n-1 bytes recovers the truncated
			// bytes exactly.
			for(int k = n; k < 5; k++) group = group * 85 + 84; // pad with 'u'
			int[] bytes = {(int) (group >> 24 & 0xff), (int) (group >> 16 & 0xff),
				(int) (group >> 8 & 0xff), (int) (group & 0xff)};
			for(int k = 0; k < n - 1; k++) out.add(bytes[k]);
		}
		return new Chunk(out.bytes(), i);
	}

	/**
	 * <i>ASCIIHexDecode</i>, returning the data and the offset just past the {@code >} end
	 * marker.
	 */
	static Chunk asciiHex(byte[] b, int start)
	{
		Bytes out = new Bytes(Math.max(0, (b.length - start) / 2));
		int i = start, hi = -1;
		while(i < b.length)
		{
			int c = b[i++] & 0xff;
			if(isWhite(c)) continue;
			if(c == '>') break;
			int v = hexValue(c);
			if(v < 0) return null;
			if(hi >= 0)
			{
				out.add(hi << 4 | v);
				hi = -1;
			}
			else hi = v;
		}
		if(hi >= 0) out.add(hi << 4); // an odd digit pads with 0
		return new Chunk(out.bytes(), i);
	}

	/**
	 * Unfiltered hex data of exactly {@code count} bytes, with no end marker.
	 *
	 * <p>A non-hex byte, or data running out before the count fills, returns null.</p>
	 */
	static Chunk rawHex(byte[] b, int start, long count)
	{
		// Each byte takes two hex digits, so a count larger than the remaining data rejects before
		// the allocation, and the cast below stays in range.
		if(count > Math.max(0, b.length - start) / 2) return null;
		byte[] out = new byte[(int) count];
		int n = 0, i = start, hi = -1;
		while(i < b.length && n < out.length)
		{
			int c = b[i++] & 0xff;
			if(isWhite(c)) continue;
			int v = hexValue(c);
			if(v < 0) return null;
			if(hi >= 0)
			{
				out[n++] = (byte) (hi << 4 | v);
				hi = -1;
			}
			else hi = v;
		}
		return n == out.length ? new Chunk(out, i) : null;
	}

	/**
	 * <i>RunLengthDecode</i>; null when the data is truncated or decodes past the size cap.
	 */
	static Chunk runLength(byte[] b, int start)
	{
		Bytes out = new Bytes(Math.max(0, b.length - start));
		int i = start;
		while(i < b.length)
		{
			int l = b[i++] & 0xff;
			// Length bytes 0..127 copy the next l+1 bytes literally, 129..255 repeat one byte
			// 257-l times (2..128), and 128 ends the data.
			if(l == 128) break; // end of data
			if(l < 128)
			{
				if(i + l + 1 > b.length) return null;
				if((long) out.count + l + 1 > maxDecodedBytes) return null;
				out.add(b, i, l + 1);
				i += l + 1;
			}
			else
			{
				if(i >= b.length) return null;
				if((long) out.count + (257 - l) > maxDecodedBytes) return null;
				out.repeat(b[i], 257 - l);
				i++;
			}
		}
		return new Chunk(out.bytes(), i);
	}

	/**
	 * <i>FlateDecode</i> with the JDK inflater; null when the stream is not zlib data, is
	 * truncated, needs a dictionary, or decodes past the size cap.
	 */
	static Chunk flate(byte[] b, int start)
	{
		if(start + 2 > b.length) return null;
		// Zlib header rules: method 8 in the low nibble, the big-endian pair divisible by 31, and
		// no preset dictionary flag.
		if((b[start] & 0xf) != 8 || (((b[start] & 0xff) << 8 | b[start + 1] & 0xff) % 31) != 0
			|| (b[start + 1] & 0x20) != 0) return null;
		// The two-byte zlib header was checked above and is skipped, so inflate raw.
		Inflater inflater = new Inflater(true);
		try
		{
			int from = start + 2, length = b.length - from;
			inflater.setInput(b, from, length);
			Bytes out = new Bytes(Math.min(maxDecodedBytes, Math.max(1024, length * 4)));
			byte[] buf = new byte[65536];
			while(!inflater.finished())
			{
				int got = inflater.inflate(buf);
				if(got == 0)
				{
					if(inflater.finished()) break;
					// No output and no end of stream means the input was truncated or needs a
					// dictionary, which counts as undecodable.
					if(inflater.needsInput() || inflater.needsDictionary()) return null;
					continue;
				}
				if((long) out.count + got > maxDecodedBytes) return null; // a decompression bomb
				out.add(buf, 0, got);
			}
			int used = length - inflater.getRemaining();
			// The raw inflater does not consume the 4-byte Adler-32 trailer, so the end offset
			// skips it by hand, capped at the data length.
			return new Chunk(out.bytes(), Math.min(b.length, from + used + 4)); // past the adler-32
		}
		catch(DataFormatException e)
		{
			return null;
		}
		finally
		{
			inflater.end();
		}
	}

	/**
	 * <i>LZWDecode</i>, MSB-first with growing codes up to 12 bits.
	 *
	 * <p>The table stops growing at 4096 entries. A code past the table end that is not the
	 * next free slot is corrupt data, and declines.</p>
	 */
	static Chunk lzw(byte[] b, int start, int earlyChange)
	{
		Bytes out = new Bytes(Math.max(0, b.length - start));
		List<byte[]> table = new ArrayList<>(4096);
		for(int k = 0; k < 256; k++) table.add(new byte[]{(byte) k});
		table.add(new byte[0]); // clear
		table.add(new byte[0]); // end
		int width = 9;
		byte[] prev = null;
		// Bit positions are long so that length*8 cannot overflow for large inputs.
		long bitPos = (long) start * 8, bitEnd = (long) b.length * 8;
		while(bitPos + width <= bitEnd)
		{
			int code = 0;
			for(int k = 0; k < width; k++)
			{
				code = code << 1 | (b[(int) (bitPos >> 3)] & 0xff) >> (7 - (int) (bitPos & 7)) & 1;
				bitPos++;
			}
			if(code == 256)
			{
				while(table.size() > 258) table.remove(table.size() - 1);
				width = 9;
				prev = null;
				continue;
			}
			if(code == 257) break;
			byte[] entry;
			if(code < table.size()) entry = table.get(code);
			else if(code == table.size() && prev != null)
			{
				entry = Arrays.copyOf(prev, prev.length + 1);
				entry[prev.length] = prev[0];
			}
			else return null; // corrupt data
			out.add(entry, 0, entry.length);
			if(prev != null && table.size() < 4096)
			{
				byte[] next = Arrays.copyOf(prev, prev.length + 1);
				next[prev.length] = entry[0];
				table.add(next);
			}
			prev = entry;
			// With earlyChange 1 the width grows when the table reaches 511 entries, not 512,
			// because the encoder widens one code early; 0 waits for 512.
			if(table.size() + earlyChange >= (1 << width) && width < 12) width++;
			if(out.count > maxDecodedBytes) return null;
		}
		// The end offset is rounded up to the next whole byte.
		return new Chunk(out.bytes(), (int) ((bitPos + 7) / 8));
	}

	/**
	 * LZW with the default early change of 1.
	 */
	static Chunk lzw(byte[] b, int start)
	{
		return lzw(b, start, 1);
	}

	/**
	 * <i>DCTDecode</i> data: the JPEG bytes from the start-of-image marker through the
	 * end-of-image marker, or null when either is missing.
	 */
	static Chunk dctExtent(byte[] b, int start)
	{
		if(start + 2 > b.length || (b[start] & 0xff) != 0xff || (b[start + 1] & 0xff) != 0xd8)
			return null;
		for(int i = start + 2; i + 1 < b.length; i++)
		{
			// The first FF D9 closes the image; such a pair inside the scan data would end the
			// extent early.
			if((b[i] & 0xff) == 0xff && (b[i + 1] & 0xff) == 0xd9)
			{
				return new Chunk(Arrays.copyOfRange(b, start, i + 2), i + 2);
			}
		}
		return null;
	}

	/**
	 * Read a filtered stream section whole, applying the filters in order.
	 *
	 * <p>A predictor the layer cannot undo declines as null rather than decoding as if
	 * clean.</p>
	 */
	static Read read(byte[] b, int start, List<Filter> filters, long rawCount, boolean hex)
	{
		if(filters.isEmpty())
		{
			if(hex)
			{
				Chunk r = rawHex(b, start, rawCount);
				return r == null ? new Read(null, -1) : new Read(r.data, r.end);
			}
			// The declared extent can run past the data.
			if(start + rawCount > b.length) return new Read(null, -1);
			return new Read(Arrays.copyOfRange(b, start, start + (int) rawCount),
				start + (int) rawCount);
		}
		Filter first = filters.get(0);
		byte[] data = null;
		int end = -1;
		switch(first.name)
		{
			case "ASCII85Decode" ->
			{
				Chunk r = ascii85(b, start);
				if(r != null)
				{
					data = r.data;
					end = r.end;
				}
				else
				{
					// When decoding fails the end marker is still located, so the caller can skip
					// the section with null data.
					int f = find(b, "~>", start);
					end = f < 0 ? -1 : f + 2;
				}
			}
			case "ASCIIHexDecode" ->
			{
				Chunk r = asciiHex(b, start);
				if(r != null)
				{
					data = r.data;
					end = r.end;
				}
				else
				{
					int f = find(b, ">", start);
					end = f < 0 ? -1 : f + 1;
				}
			}
			case "RunLengthDecode" ->
			{
				Chunk r = runLength(b, start);
				if(r != null)
				{
					data = r.data;
					end = r.end;
				}
			}
			case "FlateDecode" ->
			{
				Chunk r = flate(b, start);
				if(r != null)
				{
					data = r.data;
					end = r.end;
				}
			}
			case "LZWDecode" ->
			{
				Chunk r = lzw(b, start, first.earlyChange);
				if(r != null)
				{
					data = r.data;
					end = r.end;
				}
			}
			case "DCTDecode" ->
			{
				Chunk r = dctExtent(b, start);
				if(r != null)
				{
					data = r.data;
					end = r.end;
				}
			}
			default ->
			{
				return new Read(null, -1);
			}
		}
		// The end offset stays set while the data is dropped, so the stream can still be skipped.
		if(first.predictor > 1) data = null; // predictors are not undone
		// Later filters decode the section in memory, and a predictor anywhere in the chain
		// has the same exit.
		for(int k = 1; k < filters.size(); k++)
		{
			Filter f = filters.get(k);
			if(data == null) break;
			if(f.predictor > 1)
			{
				data = null;
				break;
			}
			switch(f.name)
			{
				case "ASCII85Decode" -> data = dataOf(ascii85(data, 0));
				case "ASCIIHexDecode" -> data = dataOf(asciiHex(data, 0));
				case "RunLengthDecode" -> data = dataOf(runLength(data, 0));
				case "FlateDecode" -> data = dataOf(flate(data, 0));
				case "LZWDecode" -> data = dataOf(lzw(data, 0, f.earlyChange));
				case "DCTDecode" ->
					data = data.length >= 2 && (data[0] & 0xff) == 0xff
							&& (data[1] & 0xff) == 0xd8 ? data : null; // kept only if it starts as a JPEG
				default -> data = null;
			}
		}
		return new Read(data, end);
	}

	private static byte[] dataOf(Chunk c)
	{
		return c == null ? null : c.data;
	}

	/**
	 * Find a byte string from {@code from}, -1 when it is not there.
	 */
	static int find(byte[] b, String needle, int from)
	{
		return find(b, b.length, needle, from);
	}

	/**
	 * Find a byte string from {@code from} within {@code [0, limit)}, -1 when it is not there.
	 */
	static int find(byte[] b, int limit, String needle, int from)
	{
		byte[] n = needle.getBytes(StandardCharsets.UTF_8);
		int count = Math.min(limit, b.length);
		// An empty needle, a negative start or a limit shorter than the needle all give -1.
		if(n.length == 0 || from < 0 || count < n.length) return -1;
		for(int i = from; i + n.length <= count; i++)
		{
			if(b[i] != n[0]) continue;
			int k = 1;
			while(k < n.length && b[i + k] == n[k]) k++;
			if(k == n.length) return i;
		}
		return -1;
	}

	/**
	 * The decompression-bomb cap: a decoded stream above this declines.
	 */
	static final int maxDecodedBytes = 400 * 1024 * 1024;
}
