/*
 * Turns the bytes of an EPS file into vector paths in millimetres, placed greyscale pictures,
 * import notes and a PNG preview, by running its PostScript through a small stack interpreter.
 * importEPS finds the PostScript section and checks that it starts with "%!". It then builds an
 * Interpreter, whose Scanner hands over one object at a time to execute; names resolve through a
 * dictionary stack that Operators.install fills. Path operators add device-space subpaths to the
 * current GState, painting operators pass them to paint, and Images decodes sample data that
 * follows an image operator in the file. After the run, result maps everything from device points
 * to millimetres, measured from the bounding-box corner, and rasterizes the recorded paint
 * operations into the preview.
 */
package com.evmevik.burin.core;

import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;
import com.evmevik.burin.core.extensions.ImportNote;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.imageio.ImageIO;

/**
 * An Encapsulated PostScript reader. The PostScript is run by a small interpreter: the
 * operand, dictionary and graphics-state stacks, arithmetic, control flow, procedures and
 * definitions (so prologs that abbreviate operators work), path construction under the current
 * matrix, and painting. Every filled or stroked path becomes a vector path in millimetres,
 * measured from the bounding box's lower-left corner; sampled images read from the file (raw,
 * hex or through the {@link EPSFilters} decoders) become placed pictures framed by their
 * outline. A grey preview of the picture is rasterized from the same paint operations.
 */
public final class EPSImporter {
    /**
     * Not instantiated: importEPS is the only public entry point, and the nested classes hold all
     * the state of one import.
     */
    private EPSImporter() {}

    /**
     * Error domain given to every ImportException thrown here, paired with codes 1 (empty input),
     * 2 (not PostScript) and 3 (header points past the end).
     */
    static final String domain = "Burin.EPS";
    /**
     * One point is 1/72 inch and an inch is 25.4 mm, so each point is about 0.3528 mm; for
     * example, 72 points give exactly 25.4 mm.
     */
    static final double mmPerPoint = 25.4 / 72;
    /** The preview's longer side in pixels. */
    static final int previewSize = 512;
    /** Work limit, in executed objects, so a program that never ends can't hang the import. */
    static final long maxSteps = 20_000_000L;

    /**
     * What importEPS returns. paths holds the shapes and also one closed frame path for each
     * picture, and images link to those frames by id. previewPNG is null when nothing was painted
     * or the page has no area.
     */
    public static final class Result {
        public final List<VectorPath> paths;
        public final byte[] previewPNG;
        public final List<ImportNote> notes;
        public final List<PlacedImage> images;

        Result(List<VectorPath> paths, byte[] previewPNG, List<ImportNote> notes, List<PlacedImage> images) {
            this.paths = paths;
            this.previewPNG = previewPNG;
            this.notes = notes;
            this.images = images;
        }
    }

    /**
     * Throws only for input that cannot be PostScript at all. Errors raised while running the
     * program (as PSError, exit or stop) are counted inside run and reported as a note, so a
     * partly broken file still yields whatever it painted before and after the failures.
     */
    public static Result importEPS(byte[] data, String name) {
        if (data == null || data.length == 0) throw new ImportException(domain, 1, "The EPS file is empty.");
        byte[] ps = postScript(data);
        // Leading white space is skipped, so a file that starts with a blank line still passes the
        // "%!" test.
        int start = 0;
        while (start < ps.length && EPSFilters.isWhite(ps[start] & 0xFF)) start++;
        // The test needs two bytes after the white space, so input that is only white space, or a
        // lone '%', is rejected here with code 2.
        if (start + 1 >= ps.length || ps[start] != '%' || ps[start + 1] != '!') {
            throw new ImportException(domain, 2, "The file isn't an EPS picture: it doesn't start as PostScript.");
        }
        // The constructor reads the bounding-box comments and installs the operators. run then
        // executes until the end of input, quit, or the step limit.
        Interpreter in = new Interpreter(ps);
        in.run();
        // A null or empty name falls back to "EPS picture", which also labels the placed pictures
        // and the "no shapes" note.
        return in.result(name == null || name.isEmpty() ? "EPS picture" : name);
    }

    /** The PostScript section: a DOS EPS binary header points at it, otherwise it is the file. */
    static byte[] postScript(byte[] data) {
        // A binary header is recognised by four fixed leading bytes, compared as they stand.
        // Inputs shorter than 30 bytes are always treated as plain PostScript.
        if (data.length >= 30 && (data[0] & 0xFF) == 0xC5 && (data[1] & 0xFF) == 0xD0
                && (data[2] & 0xFF) == 0xD3 && (data[3] & 0xFF) == 0xC6) {
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // The offset (bytes 4 to 7) and the length (bytes 8 to 11) are little-endian 32-bit
            // values read as unsigned. Masking them into longs keeps values above 2^31 positive,
            // so the sum below cannot wrap. Example: offset 30 and length 1000 need at least 1030
            // bytes.
            long offset = b.getInt(4) & 0xFFFFFFFFL, length = b.getInt(8) & 0xFFFFFFFFL;
            // Once offset + length is known to be no more than data.length, both values fit in an
            // int for the copy.
            if (offset + length > data.length) throw new ImportException(domain, 3, "The EPS file is cut short.");
            return Arrays.copyOfRange(data, (int) offset, (int) (offset + length));
        }
        // With no header, the input array itself is returned, not a copy.
        return data;
    }

    // MARK: - Values

    record Name(String name, boolean literal) {}

    /**
     * A mutable string: put and putinterval write into bytes in place, so every reference to the
     * same PSString sees the change.
     */
    static final class PSString {
        byte[] bytes;

        PSString(byte[] bytes) { this.bytes = bytes; }

        /**
         * ISO-8859-1 maps each byte to one char and back without loss. key, cvs and the name
         * comparisons rely on this.
         */
        String text() { return new String(bytes, StandardCharsets.ISO_8859_1); }
    }

    /**
     * Serves both as a literal array and as a procedure; only executable decides whether call runs
     * it or pushes it. cvx and cvlit wrap the same items list, so a put through one wrapper shows
     * in the other.
     */
    static final class PSArray {
        final List<Object> items;
        boolean executable;

        PSArray(List<Object> items, boolean executable) {
            this.items = items;
            this.executable = executable;
        }
    }

    /**
     * Keys are the strings made by Interpreter.key, so a name and a string with the same text
     * share one entry.
     */
    static final class PSDict {
        final Map<String, Object> map = new HashMap<>();
    }

    /** A data source: the file being read, through filters. */
    record PSFile(List<EPSFilters.Filter> filters) {}

    record Mark() {}

    /**
     * Holds the gstack size right after save pushed its copy. restore pops back down to that size
     * and then pops once more into gs. Example: save at size 1 gives depth 2; after two gsaves the
     * size is 4; restore pops two, then installs the copy that save made, leaving size 1.
     */
    record Save(int depth) {}

    /**
     * The body of a built-in operator. It takes its operands from the interpreter's operand stack
     * and pushes its results there.
     */
    interface Op {
        void run(Interpreter in);
    }

    /**
     * The name is kept so that bind, uses and type can recognise an operator after bind has put it
     * straight into a procedure.
     */
    record Operator(String name, Op op) {}

    /**
     * The one mark object. "[", "<<" and mark push it, and toMark, counttomark and cleartomark
     * find it by identity.
     */
    static final Object mark = new Mark();
    /**
     * PostScript null. A distinct object is needed because a Java null from a map means "not
     * defined" to lookup and get. array fills new slots with it.
     */
    static final Object nullValue = new Object();

    /**
     * A PostScript error whose message is the error name. The four-argument constructor turns off
     * suppression and the writable stack trace, so no trace is filled in. run and stopped only
     * count or catch it.
     */
    static final class PSError extends RuntimeException {
        PSError(String what) { super(what, null, false, false); }
    }

    /**
     * Thrown by exit. for, repeat, loop and forall catch it to leave their loop; one that reaches
     * the top-level run is counted as an error.
     */
    static final class Exit extends RuntimeException {
        Exit() { super(null, null, false, false); }
    }

    /**
     * Thrown by stop and caught by stopped, which then pushes true. If no stopped encloses it, run
     * counts it as an error.
     */
    static final class Stop extends RuntimeException {
        Stop() { super(null, null, false, false); }
    }

    /**
     * Ends run quietly. It is thrown by quit, and by execute once the step limit is passed.
     */
    static final class Quit extends RuntimeException {
        Quit() { super(null, null, false, false); }
    }

    // MARK: - Graphics state

    static final class Subpath {
        /**
         * The curve's points are already in device space: path operators pass every coordinate
         * through device or relative before it gets here.
         */
        final PathCurve curve;
        /**
         * Set only by closePath. open starts a fresh subpath rather than append to a closed one,
         * and result always emits a closed subpath as closed.
         */
        boolean closed;

        Subpath(Vec2 start) { curve = new PathCurve(start, List.of()); }

        /**
         * The copy gets its own segment list, so segments added later to the original don't appear
         * in the copy. The segment objects themselves are the same ones.
         */
        Subpath copy() {
            Subpath s = new Subpath(curve.start);
            s.curve.segments.addAll(curve.segments);
            s.closed = closed;
            return s;
        }
    }

    /**
     * The state that gsave, save and rectfill copy and that grestore and restore put back. gray
     * and lineWidth affect only the preview.
     */
    static final class GState {
        Transform2D ctm = Transform2D.identity;
        List<Subpath> path = new ArrayList<>();
        Vec2 point;
        /**
         * Stamped afresh by changed on every path edit. A copy carries its stamp, so a path
         * painted, restored and painted again keeps the same version, and paint keeps it for
         * output only once.
         */
        long version;
        double gray = 0;
        double lineWidth = 1;
        /** Components setcolor takes in the current colour space. */
        int colorComponents = 1;

        /**
         * Subpaths are copied one by one, so edits to the path after gsave leave the saved state
         * as it was. The version travels with the copy.
         */
        GState copy() {
            GState g = new GState();
            g.colorComponents = colorComponents;
            g.ctm = ctm;
            for (Subpath s : path) g.path.add(s.copy());
            g.point = point;
            g.version = version;
            g.gray = gray;
            g.lineWidth = lineWidth;
            return g;
        }
    }

    /** A paint operation kept for the preview: polygons in device space with a fill rule
     *  and grey, or an image with its unit-square-to-device map. */
    record Paint(List<List<Vec2>> polygons, boolean evenOdd, double gray, Transform2D image,
                 int width, int height, byte[] pixels) {}

    // MARK: - Scanner

    static final class Scanner {
        /**
         * The whole PostScript section. pos is shared with readline and with image data reading,
         * which move it past inline bytes so that scanning resumes after them.
         */
        final byte[] b;
        int pos;

        Scanner(byte[] b) { this.b = b; }

        /**
         * Characters that end a token even with no white space before them. For example, "/a/b"
         * scans as two literal names, and "1(x)" as a number and a string.
         */
        static boolean delimiter(int c) {
            return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']'
                    || c == '{' || c == '}' || c == '/' || c == '%';
        }

        /** The next object, procedures read whole; null at the end. */
        Object next(Interpreter in) {
            // The loop repeats only after a comment, which is skipped up to the next CR or LF;
            // every other branch returns a value or throws.
            while (true) {
                while (pos < b.length && EPSFilters.isWhite(b[pos] & 0xFF)) pos++;
                if (pos >= b.length) return null;
                int c = b[pos] & 0xFF;
                if (c == '%') {
                    while (pos < b.length && b[pos] != '\n' && b[pos] != '\r') pos++;
                    continue;
                }
                // A procedure is read whole by calling next recursively until the matching '}'.
                // Nested braces become nested executable arrays, and nothing inside is executed at
                // scan time, apart from the lookup of "//" names. If the input ends before '}',
                // the result is a syntaxerror.
                if (c == '{') {
                    pos++;
                    List<Object> items = new ArrayList<>();
                    while (true) {
                        while (pos < b.length && EPSFilters.isWhite(b[pos] & 0xFF)) pos++;
                        if (pos >= b.length) throw new PSError("syntaxerror");
                        if (b[pos] == '}') {
                            pos++;
                            break;
                        }
                        Object o = next(in);
                        if (o == null) throw new PSError("syntaxerror");
                        items.add(o);
                    }
                    return new PSArray(items, true);
                }
                // A stray '}' or ')' is consumed before the error is raised, so the retry in run
                // doesn't meet the same byte again.
                if (c == '}' || c == ')') {
                    pos++;
                    throw new PSError("syntaxerror");
                }
                if (c == '(') return literalString();
                // "<<" becomes an executable name that execute turns into a mark. "<~" is ASCII85
                // and a plain "<" is hex, both decoded by EPSFilters, with the chunk's end giving
                // the position to resume from. When decoding fails, only the opening characters
                // are skipped.
                if (c == '<') {
                    if (pos + 1 < b.length && b[pos + 1] == '<') {
                        pos += 2;
                        return new Name("<<", false);
                    }
                    if (pos + 1 < b.length && b[pos + 1] == '~') {
                        EPSFilters.Chunk ch = EPSFilters.ascii85(b, pos);
                        if (ch == null) {
                            pos += 2;
                            throw new PSError("syntaxerror");
                        }
                        pos = ch.end();
                        return new PSString(ch.data());
                    }
                    EPSFilters.Chunk ch = EPSFilters.asciiHex(b, pos + 1);
                    if (ch == null) {
                        pos++;
                        throw new PSError("syntaxerror");
                    }
                    pos = ch.end();
                    return new PSString(ch.data());
                }
                // ">>" becomes an executable name bound to the dictionary-building operator. A
                // lone '>' is a syntax error.
                if (c == '>') {
                    pos++;
                    if (pos < b.length && b[pos] == '>') {
                        pos++;
                        return new Name(">>", false);
                    }
                    throw new PSError("syntaxerror");
                }
                // "[" and "]" come back as executable names. execute turns "[" into a mark, and
                // "]" is an operator that collects the items down to the mark.
                if (c == '[' || c == ']') {
                    pos++;
                    return new Name(String.valueOf((char) c), false);
                }
                // "/name" gives a literal name. "//name" is immediate: it is replaced by its
                // current value at scan time, or left as an executable name if nothing defines it
                // yet.
                boolean literal = false, immediate = false;
                if (c == '/') {
                    pos++;
                    literal = true;
                    if (pos < b.length && b[pos] == '/') {
                        pos++;
                        literal = false;
                        immediate = true;
                    }
                }
                int s = pos;
                while (pos < b.length && !EPSFilters.isWhite(b[pos] & 0xFF) && !delimiter(b[pos] & 0xFF)) pos++;
                String token = new String(b, s, pos - s, StandardCharsets.ISO_8859_1);
                // The scanner takes the one white-space character that ends a token.
                if (pos < b.length && EPSFilters.isWhite(b[pos] & 0xFF)) {
                    // A CR LF pair counts as the single ending character. This matters for data
                    // right after an image operator: after "image" and CR LF, sample reading
                    // starts at the byte that follows the LF.
                    if (b[pos] == '\r' && pos + 1 < b.length && b[pos + 1] == '\n') pos++;
                    pos++;
                }
                // Only plain tokens are tried as numbers, so "/12" stays a literal name and is
                // never turned into 12.
                if (!literal && !immediate) {
                    Double v = number(token);
                    if (v != null) return v;
                }
                if (immediate) {
                    Object v = in.lookup(token);
                    return v != null ? v : new Name(token, false);
                }
                return new Name(token, literal);
            }
        }

        /**
         * Parentheses nest: "(a(b)c)" yields a(b)c, and only the outer pair is dropped. A
         * backslash before a line end (CR, LF or CR LF) writes nothing. Up to three octal digits
         * form one byte, e.g. \101 gives 65. Any other escaped character is written as itself. At
         * the end of input, the bytes read so far are returned.
         */
        private PSString literalString() {
            pos++;
            int depth = 1;
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            while (pos < b.length) {
                int c = b[pos++] & 0xFF;
                if (c == '\\' && pos < b.length) {
                    int e = b[pos++] & 0xFF;
                    switch (e) {
                        case 'n' -> out.write('\n');
                        case 'r' -> out.write('\r');
                        case 't' -> out.write('\t');
                        case 'b' -> out.write('\b');
                        case 'f' -> out.write('\f');
                        case '\r' -> {
                            if (pos < b.length && b[pos] == '\n') pos++;
                        }
                        case '\n' -> { }
                        default -> {
                            if (e >= '0' && e <= '7') {
                                int v = e - '0';
                                // Octal values above 255 keep only their low 8 bits, so the result
                                // is always one byte.
                                for (int k = 0; k < 2 && pos < b.length && b[pos] >= '0' && b[pos] <= '7'; k++) v = v * 8 + (b[pos++] - '0');
                                out.write(v & 0xFF);
                            } else {
                                out.write(e);
                            }
                        }
                    }
                    continue;
                }
                if (c == '(') depth++;
                if (c == ')' && --depth == 0) break;
                out.write(c);
            }
            return new PSString(out.toByteArray());
        }

        /**
         * Returns null for anything that isn't a number, and the caller then makes it a name. The
         * regex accepts forms such as "3", "-.5", "2." and "1e3". A radix form such as "16#FF"
         * gives 255. A radix outside 2 to 36, or digits that are bad for the radix, give null.
         */
        static Double number(String t) {
            if (t.isEmpty()) return null;
            char c = t.charAt(0);
            // This cheap first-character test rejects most names before the regex runs.
            if (!(Character.isDigit(c) || c == '-' || c == '+' || c == '.')) return null;
            if (t.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) {
                try {
                    return Double.parseDouble(t);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            int hash = t.indexOf('#');
            if (hash > 0 && t.substring(0, hash).matches("\\d+")) {
                try {
                    int radix = Integer.parseInt(t.substring(0, hash));
                    if (radix >= 2 && radix <= 36) return (double) Long.parseLong(t.substring(hash + 1), radix);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }
    }

    // MARK: - Interpreter

    static final class Interpreter {
        final Scanner scanner;
        /**
         * Operand stack. ArrayDeque pushes and pops at its head, so iteration runs from the top
         * down; copy, index and counttomark rely on that order.
         */
        final Deque<Object> stack = new ArrayDeque<>();
        /**
         * Dictionary stack with the bottom at index 0. systemdict and userdict are always the
         * first two, lookup searches from the end, and end won't pop below them.
         */
        final List<PSDict> dicts = new ArrayList<>();
        final PSDict systemdict = new PSDict(), userdict = new PSDict();
        GState gs = new GState();
        /**
         * States saved by gsave and save. grestore and restore replace gs with a popped copy.
         */
        final Deque<GState> gstack = new ArrayDeque<>();
        /**
         * Counts every object executed, nested ones included, so a runaway loop also reaches
         * maxSteps.
         */
        long steps;
        /**
         * Starts at 1, so the version 0 of a fresh GState never equals a stamp given by changed.
         */
        long nextVersion = 1;
        /**
         * Procedure nesting depth, capped by run(PSArray). It is put back by stopped after a
         * caught error and set to 0 by the top-level loop.
         */
        int depth;

        // What came out.
        record Painted(List<Subpath> subpaths, boolean fill) {}
        /**
         * Paths kept for output, in the order they were painted. paintedVersions makes sure each
         * path version is kept at most once.
         */
        final List<Painted> painted = new ArrayList<>();
        final Set<Long> paintedVersions = new HashSet<>();
        /**
         * Every fill, stroke and image, in order, for drawing the preview and measuring the
         * painted bounds.
         */
        final List<Paint> paints = new ArrayList<>();
        record Picture(byte[] png, List<Vec2> frame) {}
        /**
         * Decoded pictures as grey PNGs, each with the four device-space corners of its frame.
         */
        final List<Picture> pictures = new ArrayList<>();
        /**
         * Counts reported in the import notes: text shows, caught errors, and images that couldn't
         * be decoded.
         */
        int texts, errors, undecodedImages;
        boolean ranTooLong;
        /**
         * Bounding box as x0, y0, x1, y1 in points from the DSC comments, or null.
         */
        double[] bbox;

        /**
         * The bounding box is read before anything runs. systemdict goes in first and userdict
         * second, so def writes into userdict and user definitions shadow the built-in operators.
         */
        Interpreter(byte[] ps) {
            scanner = new Scanner(ps);
            bbox = boundingBox(ps);
            dicts.add(systemdict);
            dicts.add(userdict);
            Operators.install(this);
        }

        /**
         * Runs the program object by object. A scan error is counted and scanning resumes at the
         * scanner's new position. An execution error is counted, and the operand and dictionary
         * stacks are left as they were. Effects of the objects already run stay in place.
         */
        void run() {
            try {
                while (true) {
                    Object o;
                    try {
                        o = scanner.next(this);
                    } catch (PSError e) {
                        errors++;
                        continue;
                    }
                    if (o == null) break;
                    try {
                        execute(o);
                    } catch (PSError | Exit | Stop e) {
                        errors++;
                        // The next top-level object starts with a nesting depth of 0.
                        depth = 0;
                    }
                }
            } catch (Quit q) {
                // quit, or the work limit.
            }
        }

        // MARK: Stack

        void push(Object o) { stack.push(o); }

        /**
         * An empty stack raises the PostScript stackunderflow error, which run and stopped handle
         * like any other PSError.
         */
        Object pop() {
            if (stack.isEmpty()) throw new PSError("stackunderflow");
            return stack.pop();
        }

        /**
         * Every number is a Double, because the scanner and all the operators produce only
         * Doubles, so this one check covers both integers and reals.
         */
        double num() {
            Object o = pop();
            if (o instanceof Double d) return d;
            throw new PSError("typecheck");
        }

        /**
         * Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
         */
        int integer() { return (int) num(); }

        boolean bool() {
            Object o = pop();
            if (o instanceof Boolean b) return b;
            throw new PSError("typecheck");
        }

        PSArray array() {
            Object o = pop();
            if (o instanceof PSArray a) return a;
            throw new PSError("typecheck");
        }

        /**
         * Names and strings share one key space. Numbers and booleans get a "#" prefix, so 1
         * becomes "#1.0" and true becomes "#true"; 1 and 1.0 give the same key. Any other type is
         * a typecheck.
         */
        String key(Object o) {
            if (o instanceof Name n) return n.name();
            if (o instanceof PSString s) return s.text();
            if (o instanceof Double d) return "#" + d;
            if (o instanceof Boolean b) return "#" + b;
            throw new PSError("typecheck");
        }

        // MARK: Execution

        Object lookup(String name) {
            // Searches from the top of the dictionary stack and returns the first value found.
            // Java null means undefined, which is why PostScript null is stored as nullValue.
            for (int i = dicts.size() - 1; i >= 0; i--) {
                Object v = dicts.get(i).map.get(name);
                if (v != null) return v;
            }
            return null;
        }

        /**
         * Uses containsKey, and returns the topmost dictionary that defines the name. store and
         * the where operator rely on it.
         */
        PSDict where(String name) {
            for (int i = dicts.size() - 1; i >= 0; i--) if (dicts.get(i).map.containsKey(name)) return dicts.get(i);
            return null;
        }

        /** Runs one object: executable names look up and run, procedures met directly are
         *  pushed (they run only when called). */
        void execute(Object o) {
            // Each executed object counts one step. Passing maxSteps flags ranTooLong, which
            // result reports instead of the general error note.
            if (++steps > maxSteps) {
                ranTooLong = true;
                throw new Quit();
            }
            if (o instanceof Name n && !n.literal()) {
                // "[" and "<<" push a mark at once, without a lookup, whether they come from the
                // scanner or from inside a procedure.
                if (n.name().equals("[") || n.name().equals("<<")) {
                    push(mark);
                    return;
                }
                Object v = lookup(n.name());
                if (v == null) {
                    // Abbreviations are tried only when no dictionary defines the name, so a
                    // prolog that defines its own "m" or "f" is run as written.
                    if (Operators.abbreviation(this, n.name())) return;
                    throw new PSError("undefined " + n.name());
                }
                call(v);
            } else if (o instanceof Operator op) {
                // Operators appear directly in procedures after bind has replaced their names.
                op.op().run(this);
            } else {
                // Everything else is pushed, including a procedure met directly, which stays data
                // until if, exec or another operator runs it.
                push(o);
            }
        }

        /** The value a name stands for, or any executable thing (procedure, operator or name), run. */
        void call(Object v) {
            // Operators run, executable arrays run as procedures, and executable names are
            // executed again, which costs one more step. Anything else, including a literal array
            // or a dictionary, is pushed.
            if (v instanceof Operator op) op.op().run(this);
            else if (v instanceof PSArray a && a.executable) run(a);
            else if (v instanceof Name n && !n.literal()) execute(n);
            else push(v);
        }

        void run(PSArray proc) {
            // The cap of 400 nested procedures turns runaway recursion into a PostScript error
            // that run and stopped can handle.
            if (++depth > 400) {
                depth--;
                throw new PSError("execstackoverflow");
            }
            // The finally block gives depth back on every exit, including Exit and Stop, so loops
            // that catch Exit keep an accurate count.
            try {
                for (Object item : proc.items) execute(item);
            } finally {
                depth--;
            }
        }

        // MARK: Paths

        Vec2 device(double x, double y) { return gs.ctm.apply(new Vec2(x, y)); }

        /**
         * Stamps the current path with a new version. Every path edit calls it, and paint uses the
         * stamp to spot repeated paintings of one path.
         */
        void changed() { gs.version = nextVersion++; }

        /**
         * A trailing subpath that has no segments is dropped first. For example, "0 0 moveto 5 5
         * moveto" leaves a single subpath starting at the second point.
         */
        void moveTo(Vec2 p) {
            if (!gs.path.isEmpty() && gs.path.get(gs.path.size() - 1).curve.segments.isEmpty()) {
                gs.path.remove(gs.path.size() - 1);
            }
            gs.path.add(new Subpath(p));
            gs.point = p;
            changed();
        }

        /**
         * Returns the subpath to append to. With no subpath, or a closed one, it starts a new
         * subpath at the current point, so a lineto after closepath begins a new figure at the
         * closed one's start. It raises nocurrentpoint when no point is set.
         */
        Subpath open() {
            if (gs.point == null) throw new PSError("nocurrentpoint");
            Subpath s = gs.path.isEmpty() ? null : gs.path.get(gs.path.size() - 1);
            if (s == null || s.closed) {
                s = new Subpath(gs.point);
                gs.path.add(s);
            }
            return s;
        }

        void lineTo(Vec2 p) {
            open().curve.segments.add(PathSegment.line(p));
            gs.point = p;
            changed();
        }

        void curveTo(Vec2 c1, Vec2 c2, Vec2 p) {
            open().curve.segments.add(PathSegment.cubic(c1, c2, p));
            gs.point = p;
            changed();
        }

        /**
         * A closing line is added only when the end is more than 1e-9 away from the start, so a
         * figure that already returns to its start gets no zero-length segment. Calling it again
         * on a closed subpath changes nothing, not even the version.
         */
        void closePath() {
            if (gs.path.isEmpty()) return;
            Subpath s = gs.path.get(gs.path.size() - 1);
            if (s.closed) return;
            if (!s.curve.segments.isEmpty() && s.curve.end().distance(s.curve.start) > 1e-9) {
                s.curve.segments.add(PathSegment.line(s.curve.start));
            }
            s.closed = true;
            // After closing, the current point returns to the subpath's start, and a following
            // lineto starts from there.
            gs.point = s.curve.start;
            changed();
        }

        /**
         * Replaces the list instead of clearing it. The current point becomes null, so a lineto
         * now raises nocurrentpoint until the next moveto.
         */
        void newPath() {
            gs.path = new ArrayList<>();
            gs.point = null;
            changed();
        }

        /** An arc in user space as cubic pieces, joined to the current point by a line. */
        void arc(double cx, double cy, double r, double a1, double a2, boolean clockwise) {
            // Angles are in degrees. The end angle is shifted by whole turns until it lies on the
            // requested side of the start. For example, arc from 0 to 270 sweeps +270, while arcn
            // from 0 to 90 moves the end to -270 and sweeps -270.
            double s = Math.toRadians(a1), e = Math.toRadians(a2);
            if (clockwise) {
                while (e > s) e -= 2 * Math.PI;
            } else {
                while (e < s) e += 2 * Math.PI;
            }
            // Points are computed in user space and mapped through the CTM one by one, so a
            // non-uniform scale turns the circle into an ellipse.
            Vec2 first = device(cx + r * DetMath.cos(s), cy + r * DetMath.sin(s));
            // With no current point the arc opens a new subpath. Otherwise a straight line joins
            // the current point to the arc's start, as PostScript arc does.
            if (gs.point == null) moveTo(first);
            else lineTo(first);
            double sweep = e - s;
            // The arc is split into pieces of at most 90 degrees each; 270 degrees gives 3 pieces.
            // Subtracting 1e-9 keeps an exact 90 degrees at one piece instead of two. A zero sweep
            // still makes one piece of zero length.
            int n = Math.max(1, (int) Math.ceil(Math.abs(sweep) / (Math.PI / 2) - 1e-9));
            // k is the handle length, for a unit radius, of a cubic that matches a circular arc of
            // angle d: 4/3 tan(d/4), about 0.5523 for 90 degrees. The handles lie along the
            // tangents at both ends of each piece.
            double d = sweep / n, k = 4.0 / 3.0 * DetMath.tan(d / 4);
            for (int i = 0; i < n; i++) {
                double t0 = s + d * i, t1 = s + d * (i + 1);
                double x0 = cx + r * DetMath.cos(t0), y0 = cy + r * DetMath.sin(t0);
                double x1 = cx + r * DetMath.cos(t1), y1 = cy + r * DetMath.sin(t1);
                curveTo(device(x0 - k * r * DetMath.sin(t0), y0 + k * r * DetMath.cos(t0)),
                        device(x1 + k * r * DetMath.sin(t1), y1 - k * r * DetMath.cos(t1)), device(x1, y1));
            }
        }

        /** fill, eofill or stroke: the path is kept (once) and drawn into the preview. */
        void paint(boolean fill, boolean evenOdd) {
            // Subpaths without segments, such as a lone moveto, are left out of both the output
            // and the preview.
            List<Subpath> subs = new ArrayList<>();
            for (Subpath s : gs.path) if (!s.curve.segments.isEmpty()) subs.add(s.copy());
            if (!subs.isEmpty()) {
                // The first painting of a given path version is the one kept. With "b", the path
                // is filled, the state is restored, and the same path is stroked; the output gets
                // one fill-marked path, while the preview still gets both paints.
                if (paintedVersions.add(gs.version)) painted.add(new Painted(subs, fill));
                List<List<Vec2>> polys = new ArrayList<>();
                if (fill) {
                    for (Subpath s : subs) polys.add(s.curve.flattened(true, 0.25));
                } else {
                    // Stroke width in device units is the line width times the CTM's approximate
                    // scale, with a floor of 0.1, so a zero-width hairline still shows in the
                    // preview.
                    double w = Math.max(gs.lineWidth * gs.ctm.approximateScale(), 0.1);
                    for (Subpath s : subs) strokePolygons(s.curve.flattened(false, 0.25), s.closed, w, polys);
                }
                // The fill rule matters only for fills. Stroke quads always use non-zero winding,
                // so overlapping pieces don't cancel each other out.
                paints.add(new Paint(polys, fill && evenOdd, gs.gray, null, 0, 0, null));
            }
            // Every painting clears the path and the current point, as PostScript fill and stroke
            // do.
            newPath();
        }

        /**
         * Each segment of the flattened polyline becomes a quad of the given width centred on it.
         * A closed outline adds the last-to-first segment, and zero-length segments are skipped.
         * Joins and caps are not drawn. Example: from (0,0) to (10,0) at width 2, the offset is
         * (0,1), giving (0,1), (10,1), (10,-1), (0,-1).
         */
        static void strokePolygons(List<Vec2> pts, boolean closed, double width, List<List<Vec2>> out) {
            int n = pts.size();
            for (int i = 0; i + 1 < n + (closed ? 1 : 0); i++) {
                Vec2 a = pts.get(i % n), b = pts.get((i + 1) % n);
                Vec2 d = b.minus(a);
                double len = d.length();
                if (!(len > 0)) continue;
                Vec2 off = new Vec2(-d.y(), d.x()).times(width / 2 / len);
                out.add(List.of(a.plus(off), b.plus(off), b.minus(off), a.minus(off)));
            }
        }

        // MARK: Result

        Result result(String name) {
            // Page points to millimetres from the bounding box corner.
            double ox = 0, oy = 0;
            // Painted bounds in device points. They give the origin when the file has no bounding
            // box, and they are the preview's page in that case too.
            Rect2 bounds = paintedBounds();
            if (bbox != null) {
                ox = bbox[0];
                oy = bbox[1];
            } else if (!bounds.isEmpty()) {
                ox = bounds.minX();
                oy = bounds.minY();
            }
            // Shifts by the origin, then scales points to millimetres. With a box corner at (72,
            // 72), the device point (144, 72) maps to (25.4, 0) mm.
            Transform2D toMM = Transform2D.scale(mmPerPoint, mmPerPoint).concatenating(Transform2D.translation(-ox, -oy));
            List<VectorPath> paths = new ArrayList<>();
            for (Painted p : painted) {
                for (Subpath s : p.subpaths()) {
                    // A subpath counts as closed if closepath ended it, if it was filled and has
                    // more than one segment (a fill implicitly closes), or if its end meets its
                    // start within 1e-9. A filled single line stays open.
                    boolean closed = s.closed || (p.fill() && s.curve.segments.size() > 1)
                            || s.curve.end().distance(s.curve.start) <= 1e-9;
                    PathCurve c = s.curve.transformed(toMM).cleaned();
                    // Curves left without segments, or giving fewer than two points, are dropped.
                    // This keeps degenerate paint from becoming empty shapes.
                    if (c.segments.isEmpty()) continue;
                    VectorPath v = new VectorPath(c, closed);
                    if (v.points().size() >= 2) paths.add(v);
                }
            }
            List<PlacedImage> images = new ArrayList<>();
            // Each picture adds exactly one closed frame path after the shapes, and its
            // PlacedImage refers to that frame by id. When there are several pictures, their names
            // get a 1-based number, as in "name 2".
            for (int i = 0; i < pictures.size(); i++) {
                Picture pic = pictures.get(i);
                List<Vec2> frame = new ArrayList<>();
                for (Vec2 q : pic.frame()) frame.add(toMM.apply(q));
                VectorPath f = new VectorPath(frame, true);
                paths.add(f);
                images.add(new PlacedImage(UUID.randomUUID(), f.id, pic.png(),
                        pictures.size() == 1 ? name : name + " " + (i + 1)));
            }

            List<ImportNote> notes = new ArrayList<>();
            // Subtracting the pictures leaves the shapes, because each picture added exactly one
            // frame path.
            int shapes = paths.size() - images.size();
            if (shapes > 0) notes.add(ImportNote.imported(shapes + (shapes == 1 ? " shape" : " shapes")));
            if (!images.isEmpty()) {
                notes.add(ImportNote.imported(images.size() + (images.size() == 1 ? " picture" : " pictures")));
            }
            if (texts > 0) {
                notes.add(ImportNote.notImported("Text", texts + (texts == 1 ? " piece of text was" : " pieces of text were")
                        + " left out. Convert text to outlines before saving the EPS."));
            }
            if (undecodedImages > 0) {
                notes.add(ImportNote.notImported("Pictures", undecodedImages + (undecodedImages == 1 ? " picture" : " pictures")
                        + " couldn't be decoded."));
            }
            // The "ran too long" note takes the place of the general error note, since stopping at
            // the limit also leaves shapes out.
            if (ranTooLong) {
                notes.add(ImportNote.check("The PostScript ran too long and was stopped, so some shapes may be missing."));
            } else if (errors > 0) {
                notes.add(ImportNote.check("Parts of the PostScript couldn't be run, so some shapes may be missing."));
            }
            if (paths.isEmpty()) notes.add(ImportNote.note("No shapes were found in " + name + "."));
            // The painted bounds are passed along as the preview's fallback page, for files
            // without a usable bounding box.
            return new Result(paths, preview(bounds), notes, images);
        }

        /**
         * Images add the four corners of their placed unit square, and paths add every polygon
         * vertex. The result stays empty when nothing was painted.
         */
        Rect2 paintedBounds() {
            Rect2 r = Rect2.empty;
            for (Paint p : paints) {
                if (p.image() != null) {
                    for (Vec2 q : unitSquare(p.image())) r = r.including(q);
                } else {
                    for (List<Vec2> poly : p.polygons()) for (Vec2 q : poly) r = r.including(q);
                }
            }
            return r;
        }

        /** The paint operations drawn into a grey picture; null when nothing was painted. */
        byte[] preview(Rect2 painted) {
            if (paints.isEmpty()) return null;
            // The bounding box is used only when its width and height are positive. Otherwise the
            // painted bounds serve as the page.
            Rect2 page = bbox != null && bbox[2] > bbox[0] && bbox[3] > bbox[1]
                    ? new Rect2(bbox[0], bbox[1], bbox[2], bbox[3]) : painted;
            if (page.isEmpty() || !(page.width() > 0) || !(page.height() > 0)) return null;
            // The longer side gets previewSize pixels. For example, a 256 by 128 point page gives
            // scale 2 and a 512 by 256 image.
            double scale = previewSize / Math.max(page.width(), page.height());
            int w = Math.max(1, (int) Math.ceil(page.width() * scale));
            int h = Math.max(1, (int) Math.ceil(page.height() * scale));
            float[] px = new float[w * h];
            // The preview starts white (1.0). Each paint overwrites pixels in order, with no
            // blending, so later paints cover earlier ones.
            Arrays.fill(px, 1f);
            // Device points to pixels, row 0 at the top.
            Transform2D toPixels = Transform2D.translation(0, h).concatenating(Transform2D.scale(scale, -scale))
                    .concatenating(Transform2D.translation(-page.minX(), -page.minY()));
            // toPixels moves the page minimum to the origin, scales with y flipped, then moves
            // down by h so the page top is row 0. Example at scale 2 with h 256: the point (0,
            // 128) maps to (0, -256) and then to (0, 0).
            for (Paint p : paints) {
                if (p.image() != null) {
                    drawImage(px, w, h, toPixels.concatenating(p.image()), p.width(), p.height(), p.pixels());
                } else {
                    List<List<Vec2>> polys = new ArrayList<>();
                    for (List<Vec2> poly : p.polygons()) {
                        List<Vec2> q = new ArrayList<>(poly.size());
                        for (Vec2 v : poly) q.add(toPixels.apply(v));
                        polys.add(q);
                    }
                    fillPolygons(px, w, h, polys, p.evenOdd(), (float) p.gray());
                }
            }
            byte[] grey = new byte[w * h];
            // Values are clamped to 0 to 1 and rounded to 8-bit grey, 0 for black and 255 for
            // white.
            for (int i = 0; i < grey.length; i++) grey[i] = (byte) Math.round(Math.min(1, Math.max(0, px[i])) * 255);
            return PNGCodec.encodeGray8(w, h, grey);
        }

        /**
         * Corners in the order (0,0), (1,0), (1,1), (0,1) under t. For a picture these are the
         * frame, and for bounds the extent.
         */
        static List<Vec2> unitSquare(Transform2D t) {
            return List.of(t.apply(new Vec2(0, 0)), t.apply(new Vec2(1, 0)), t.apply(new Vec2(1, 1)), t.apply(new Vec2(0, 1)));
        }

        /** Scanline fill at pixel centres, by the non-zero or even-odd rule. */
        static void fillPolygons(float[] px, int w, int h, List<List<Vec2>> polys, boolean evenOdd, float gray) {
            // Only rows within the polygons' y range, clipped to the image, are scanned. When
            // there are no vertices, minY is infinite and no row runs.
            double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
            for (List<Vec2> poly : polys) for (Vec2 v : poly) {
                minY = Math.min(minY, v.y());
                maxY = Math.max(maxY, v.y());
            }
            int y0 = Math.max(0, (int) Math.floor(minY)), y1 = Math.min(h - 1, (int) Math.ceil(maxY));
            List<double[]> crossings = new ArrayList<>();
            for (int y = y0; y <= y1; y++) {
                double sy = y + 0.5;
                crossings.clear();
                for (List<Vec2> poly : polys) {
                    int n = poly.size();
                    for (int i = 0; i < n; i++) {
                        Vec2 a = poly.get(i), b = poly.get((i + 1) % n);
                        // Half-open test: an edge counts only when its ends lie on opposite sides
                        // of the row centre, so a vertex exactly on the scan line counts once and
                        // horizontal edges never count.
                        if ((a.y() <= sy) == (b.y() <= sy)) continue;
                        double x = a.x() + (sy - a.y()) / (b.y() - a.y()) * (b.x() - a.x());
                        // Each crossing records its x and its direction: +1 for an edge going
                        // toward larger y, -1 for one going back.
                        crossings.add(new double[]{x, b.y() > a.y() ? 1 : -1});
                    }
                }
                crossings.sort((p, q) -> Double.compare(p[0], q[0]));
                int winding = 0;
                for (int k = 0; k + 1 < crossings.size(); k++) {
                    winding += (int) crossings.get(k)[1];
                    // For even-odd, every other span after sorting is inside. For non-zero, a span
                    // is inside while the running winding sum is not zero.
                    boolean inside = evenOdd ? (k % 2 == 0) : winding != 0;
                    if (!inside) continue;
                    // A pixel is filled when its centre x+0.5 lies in [left, right). Crossings at
                    // 2.3 and 5.7 give xa = ceil(1.8) = 2 and xb = ceil(5.2) - 1 = 5, so pixels 2
                    // to 5, whose centres 2.5 to 5.5 lie inside.
                    int xa = Math.max(0, (int) Math.ceil(crossings.get(k)[0] - 0.5));
                    int xb = Math.min(w - 1, (int) Math.ceil(crossings.get(k + 1)[0] - 0.5) - 1);
                    for (int x = xa; x <= xb; x++) px[y * w + x] = gray;
                }
            }
        }

        /**
         * Nearest-sample drawing. Each pixel centre inside the picture's pixel bounding box is
         * mapped back into the unit square and takes the grey of the matching sample, replacing
         * what was there.
         */
        static void drawImage(float[] px, int w, int h, Transform2D unitToPixels, int iw, int ih, byte[] grey) {
            double det = unitToPixels.determinant();
            // A map that is singular, or close to it, can't be inverted, so such a picture is not
            // drawn in the preview.
            if (!(Math.abs(det) > 1e-12)) return;
            Transform2D t = unitToPixels;
            Rect2 r = Rect2.empty;
            for (Vec2 q : unitSquare(t)) r = r.including(q);
            int x0 = Math.max(0, (int) Math.floor(r.minX())), x1 = Math.min(w - 1, (int) Math.ceil(r.maxX()));
            int y0 = Math.max(0, (int) Math.floor(r.minY())), y1 = Math.min(h - 1, (int) Math.ceil(r.maxY()));
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    double dx = x + 0.5 - t.tx(), dy = y + 0.5 - t.ty();
                    // Inverse of the 2x2 linear part, applied to the centre after subtracting the
                    // translation. The result (u, v) lies in [0,1) exactly when the pixel centre
                    // is on the picture.
                    double u = (t.d() * dx - t.c() * dy) / det, v = (-t.b() * dx + t.a() * dy) / det;
                    if (u < 0 || u >= 1 || v < 0 || v >= 1) continue;
                    // Unit-square v runs up; the picture's first row is its top.
                    int ix = Math.min(iw - 1, (int) (u * iw)), iy = Math.min(ih - 1, (int) ((1 - v) * ih));
                    // ix scales u to a column, e.g. u 0.5 on a 10-wide picture gives column 5.
                    // Because v counts up, row 0 is taken near v = 1, and the min keeps v = 0 on
                    // the last row.
                    px[y * w + x] = (grey[iy * iw + ix] & 0xFF) / 255f;
                }
            }
        }
    }

    /** The %%BoundingBox (or the finer %%HiResBoundingBox) from the comments, or null. */
    static double[] boundingBox(byte[] ps) {
        // The header search covers the first 64 KiB. The hi-res box wins over the plain one
        // wherever each appears in that range.
        String head = new String(ps, 0, Math.min(ps.length, 1 << 16), StandardCharsets.ISO_8859_1);
        double[] hi = box(head, "%%HiResBoundingBox:");
        if (hi != null) return hi;
        double[] box = box(head, "%%BoundingBox:");
        if (box != null) return box;
        // "(atend)": the trailer holds it.
        String tail = new String(ps, Math.max(0, ps.length - (1 << 16)), Math.min(ps.length, 1 << 16), StandardCharsets.ISO_8859_1);
        // When the header gives no usable box (for example "(atend)", which box rejects), the last
        // 64 KiB is searched in the same order.
        hi = box(tail, "%%HiResBoundingBox:");
        return hi != null ? hi : box(tail, "%%BoundingBox:");
    }

    /**
     * Takes each occurrence of key in turn, reads the rest of that line, and accepts it only as
     * four numbers with x1 > x0 and y1 > y0. Otherwise the search goes on after that line, so an
     * "(atend)" entry is skipped in favour of a later real one.
     */
    private static double[] box(String text, String key) {
        int at = text.indexOf(key);
        while (at >= 0) {
            int end = at + key.length();
            while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') end++;
            String[] parts = text.substring(at + key.length(), end).trim().split("\\s+");
            if (parts.length == 4) {
                double[] v = new double[4];
                boolean ok = true;
                for (int i = 0; i < 4; i++) {
                    Double d = Scanner.number(parts[i]);
                    if (d == null) ok = false;
                    else v[i] = d;
                }
                if (ok && v[2] > v[0] && v[3] > v[1]) return v;
            }
            at = text.indexOf(key, end);
        }
        return null;
    }

    // MARK: - Operators

    static final class Operators {
        private Operators() {}

        /**
         * Every built-in is stored in systemdict, at the bottom of the dictionary stack, so a
         * definition of the same name in userdict or a pushed dictionary takes precedence.
         */
        static void def(Interpreter in, String name, Op op) {
            in.systemdict.map.put(name, new Operator(name, op));
        }

        /** Illustrator's one-letter path operators, for files whose prolog is missing or didn't
         *  run. */
        static boolean abbreviation(Interpreter in, String name) {
            // The lambdas call systemdict's operators through op, so a user redefinition of moveto
            // or fill doesn't change what these abbreviations do.
            Op op = switch (name) {
                case "m" -> i -> op(i, "moveto");
                case "l", "L" -> i -> op(i, "lineto");
                case "c", "C" -> i -> op(i, "curveto");
                // "v": the current point serves as the first control point. The operands are the
                // second control point and the end point.
                case "v", "V" -> i -> {
                    double y3 = i.num(), x3 = i.num(), y2 = i.num(), x2 = i.num();
                    if (i.gs.point == null) throw new PSError("nocurrentpoint");
                    i.curveTo(i.gs.point, i.device(x2, y2), i.device(x3, y3));
                };
                // "y": the second control point equals the end point.
                case "y", "Y" -> i -> {
                    double y3 = i.num(), x3 = i.num(), y1 = i.num(), x1 = i.num();
                    Vec2 end = i.device(x3, y3);
                    i.curveTo(i.device(x1, y1), end, end);
                };
                case "h", "H" -> Interpreter::closePath;
                // "f" and "F" close the last subpath before filling, and "s" closes it before
                // stroking, but "S" strokes the path as it stands.
                case "f", "F" -> i -> {
                    i.closePath();
                    i.paint(true, false);
                };
                case "s" -> i -> {
                    i.closePath();
                    i.paint(false, false);
                };
                case "S" -> i -> i.paint(false, false);
                // Fill, then stroke the same path. The state copied before the fill, which holds
                // the path and its version, is put back for the stroke. "b" closes first and "B"
                // does not.
                case "b", "B" -> i -> {
                    if (name.equals("b")) i.closePath();
                    GState keep = i.gs.copy();
                    i.paint(true, false);
                    i.gs = keep;
                    i.paint(false, false);
                };
                case "n", "N" -> Interpreter::newPath;
                case "re" -> i -> op(i, "re");
                // Fill and stroke colours and the line width, which only the preview uses.
                case "g", "G" -> i -> op(i, "setgray");
                // Fill and stroke colours both set the one grey that the preview uses.
                case "k", "K" -> i -> op(i, "setcmykcolor");
                case "w" -> i -> op(i, "setlinewidth");
                default -> null;
            };
            if (op == null) return false;
            op.run(in);
            return true;
        }

        /**
         * Looks only in systemdict. An operator missing there makes the call do nothing.
         */
        private static void op(Interpreter in, String name) {
            Object v = in.systemdict.map.get(name);
            if (v instanceof Operator o) o.op().run(in);
        }

        static void install(Interpreter in) {
            // Stack
            def(in, "pop", i -> i.pop());
            def(in, "exch", i -> {
                Object a = i.pop(), b = i.pop();
                i.push(a);
                i.push(b);
            });
            def(in, "dup", i -> {
                Object a = i.pop();
                i.push(a);
                i.push(a);
            });
            // With a number n, the top n items are duplicated in order: a b c with "2 copy" gives
            // a b c b c. With two arrays, items are copied up to the shorter length. With two
            // dictionaries, all entries are copied, and the destination is pushed back.
            def(in, "copy", i -> {
                Object top = i.pop();
                if (!(top instanceof Double d)) {
                    // Copying one composite into another: the items move over.
                    Object src = i.pop();
                    if (src instanceof PSArray a && top instanceof PSArray b) {
                        for (int k = 0; k < a.items.size() && k < b.items.size(); k++) b.items.set(k, a.items.get(k));
                        i.push(b);
                    } else if (src instanceof PSDict a && top instanceof PSDict b) {
                        b.map.putAll(a.map);
                        i.push(b);
                    } else {
                        // Any other pair of operands pushes only the top one back, and the other
                        // is discarded.
                        i.push(top);
                    }
                    return;
                }
                int n = d.intValue();
                if (n < 0 || n > i.stack.size()) throw new PSError("rangecheck");
                // The list runs top-first, so pushing from index n-1 down to 0 recreates the
                // original order on top.
                List<Object> items = new ArrayList<>(i.stack).subList(0, n);
                for (int k = n - 1; k >= 0; k--) i.push(items.get(k));
            });
            // 0 index duplicates the top; n must be less than the stack size.
            def(in, "index", i -> {
                int n = i.integer();
                if (n < 0 || n >= i.stack.size()) throw new PSError("rangecheck");
                i.push(new ArrayList<>(i.stack).get(n));
            });
            // With n and j, the top n items are rolled by j. Example: a b c with "3 1 roll" gives
            // c a b, and with "3 -1 roll" gives b c a. The double modulo keeps the shift between 0
            // and n-1 for negative j.
            def(in, "roll", i -> {
                int j = i.integer(), n = i.integer();
                if (n < 0 || n > i.stack.size()) throw new PSError("rangecheck");
                if (n == 0) return;
                Object[] top = new Object[n];
                for (int k = n - 1; k >= 0; k--) top[k] = i.pop();
                int shift = ((j % n) + n) % n;
                for (int k = 0; k < n; k++) i.push(top[((k - shift) % n + n) % n]);
            });
            def(in, "clear", i -> i.stack.clear());
            def(in, "count", i -> i.push((double) i.stack.size()));
            def(in, "mark", i -> i.push(mark));
            // Pops through the first mark. With no mark, it empties the stack without error.
            def(in, "cleartomark", i -> {
                while (!i.stack.isEmpty() && i.pop() != mark) { }
            });
            def(in, "counttomark", i -> {
                int n = 0;
                for (Object o : i.stack) {
                    if (o == mark) {
                        i.push((double) n);
                        return;
                    }
                    n++;
                }
                throw new PSError("unmatchedmark");
            });
            // Collects the items down to the nearest mark into a literal array. With no mark,
            // toMark empties the stack and then raises stackunderflow.
            def(in, "]", i -> i.push(new PSArray(toMark(i), false)));
            def(in, ">>", i -> {
                List<Object> items = toMark(i);
                // Items must come in key-value pairs. An odd count is a rangecheck, and the items
                // are already gone from the stack.
                if (items.size() % 2 != 0) throw new PSError("rangecheck");
                PSDict d = new PSDict();
                for (int k = 0; k < items.size(); k += 2) d.map.put(i.key(items.get(k)), items.get(k + 1));
                i.push(d);
            });

            // Arithmetic
            def(in, "add", i -> { double b = i.num(), a = i.num(); i.push(a + b); });
            def(in, "sub", i -> { double b = i.num(), a = i.num(); i.push(a - b); });
            def(in, "mul", i -> { double b = i.num(), a = i.num(); i.push(a * b); });
            def(in, "div", i -> {
                double b = i.num(), a = i.num();
                if (b == 0) throw new PSError("undefinedresult");
                i.push(a / b);
            });
            // idiv and mod work on values truncated to long, in Java arithmetic: -7 2 idiv gives
            // -3, and -7 2 mod gives -1, which takes the sign of the dividend.
            def(in, "idiv", i -> {
                long b = (long) i.num(), a = (long) i.num();
                if (b == 0) throw new PSError("undefinedresult");
                i.push((double) (a / b));
            });
            def(in, "mod", i -> {
                long b = (long) i.num(), a = (long) i.num();
                if (b == 0) throw new PSError("undefinedresult");
                i.push((double) (a % b));
            });
            def(in, "neg", i -> i.push(-i.num()));
            def(in, "abs", i -> i.push(Math.abs(i.num())));
            def(in, "sqrt", i -> i.push(Math.sqrt(i.num())));
            def(in, "sin", i -> i.push(DetMath.sin(Math.toRadians(i.num()))));
            def(in, "cos", i -> i.push(DetMath.cos(Math.toRadians(i.num()))));
            // The denominator is on top and is popped first. The angle is in degrees in [0, 360):
            // 0 1 atan gives 0, 1 0 atan gives 90, and -1 0 atan gives 270.
            def(in, "atan", i -> {
                double x = i.num(), y = i.num();
                double a = Math.toDegrees(DetMath.atan2(y, x));
                i.push(a < 0 ? a + 360 : a);
            });
            // base exponent exp gives base raised to exponent, with the exponent on top.
            def(in, "exp", i -> { double e = i.num(), b = i.num(); i.push(DetMath.pow(b, e)); });
            def(in, "ln", i -> i.push(DetMath.log(i.num())));
            def(in, "log", i -> i.push(DetMath.log10(i.num())));
            def(in, "floor", i -> i.push(Math.floor(i.num())));
            def(in, "ceiling", i -> i.push(Math.ceil(i.num())));
            // Halves round up: 2.5 gives 3 and -2.5 gives -2.
            def(in, "round", i -> i.push(Math.floor(i.num() + 0.5)));
            def(in, "truncate", i -> { double v = i.num(); i.push(v < 0 ? Math.ceil(v) : Math.floor(v)); });
            // cvi accepts a number, or a string that parses as one after trimming, and truncates
            // toward zero: "3.7" gives 3 and -3.7 gives -3. Anything else is a typecheck.
            def(in, "cvi", i -> {
                Object o = i.pop();
                double v = o instanceof Double d ? d : o instanceof PSString s && Scanner.number(s.text().trim()) != null
                        ? Scanner.number(s.text().trim()) : Double.NaN;
                if (Double.isNaN(v)) throw new PSError("typecheck");
                i.push(v < 0 ? Math.ceil(v) : Math.floor(v));
            });
            def(in, "cvr", i -> {
                Object o = i.pop();
                if (o instanceof Double) i.push(o);
                else if (o instanceof PSString s && Scanner.number(s.text().trim()) != null) i.push(Scanner.number(s.text().trim()));
                else throw new PSError("typecheck");
            });

            // Relations and logic
            def(in, "eq", i -> i.push(same(i.pop(), i.pop())));
            // Equality through same: numbers by value, names and strings by text, and all else by
            // identity or equals.
            def(in, "ne", i -> i.push(!same(i.pop(), i.pop())));
            def(in, "gt", i -> { double b = i.num(), a = i.num(); i.push(a > b); });
            def(in, "ge", i -> { double b = i.num(), a = i.num(); i.push(a >= b); });
            def(in, "lt", i -> { double b = i.num(), a = i.num(); i.push(a < b); });
            def(in, "le", i -> { double b = i.num(), a = i.num(); i.push(a <= b); });
            // Booleans combine logically, and numbers combine bitwise on their long values. A
            // mixed pair is a typecheck.
            def(in, "and", i -> logic(i, (a, b) -> a & b, (a, b) -> a && b));
            def(in, "or", i -> logic(i, (a, b) -> a | b, (a, b) -> a || b));
            def(in, "xor", i -> logic(i, (a, b) -> a ^ b, (a, b) -> a ^ b));
            // On a number, not is a bitwise complement: 5 gives -6.
            def(in, "not", i -> {
                Object o = i.pop();
                if (o instanceof Boolean b) i.push(!b);
                else if (o instanceof Double d) i.push((double) ~d.longValue());
                else throw new PSError("typecheck");
            });
            // A positive shift moves left and a negative one right, keeping the sign: 8 -2
            // bitshift gives 2.
            def(in, "bitshift", i -> {
                int s = i.integer();
                long v = (long) i.num();
                i.push((double) (s >= 0 ? v << s : v >> -s));
            });
            // true, false and null are plain values in systemdict, so an executable name for them
            // pushes the value.
            in.systemdict.map.put("true", Boolean.TRUE);
            in.systemdict.map.put("false", Boolean.FALSE);
            in.systemdict.map.put("null", nullValue);

            // Control
            def(in, "exec", i -> i.call(i.pop()));
            // The procedure is popped first, then the condition. Either of the wrong type raises a
            // typecheck.
            def(in, "if", i -> {
                PSArray p = i.array();
                if (i.bool()) i.run(p);
            });
            def(in, "ifelse", i -> {
                PSArray no = i.array(), yes = i.array();
                i.run(i.bool() ? yes : no);
            });
            // initial increment limit proc for: "0 1 3 {...} for" pushes 0, 1, 2 and 3 in turn
            // before each run. A zero increment runs once when the initial value is at least the
            // limit, then stops.
            def(in, "for", i -> {
                PSArray p = i.array();
                double limit = i.num(), inc = i.num(), v = i.num();
                try {
                    for (; inc > 0 ? v <= limit : v >= limit; v += inc) {
                        i.push(v);
                        i.run(p);
                        if (inc == 0) break;
                    }
                } catch (Exit e) {
                    // exit leaves the loop
                }
            });
            // A count of zero or less runs nothing.
            def(in, "repeat", i -> {
                PSArray p = i.array();
                int n = i.integer();
                try {
                    for (int k = 0; k < n; k++) i.run(p);
                } catch (Exit e) {
                    // exit leaves the loop
                }
            });
            // Ends only through exit, an error, stop or quit, or the step limit.
            def(in, "loop", i -> {
                PSArray p = i.array();
                try {
                    while (true) i.run(p);
                } catch (Exit e) {
                    // exit leaves the loop
                }
            });
            // Loops over a snapshot, so the procedure may change the composite while it runs.
            // Dictionary entries come as a literal name and a value, in HashMap order. String
            // bytes come as numbers from 0 to 255.
            def(in, "forall", i -> {
                PSArray p = i.array();
                Object o = i.pop();
                try {
                    if (o instanceof PSArray a) {
                        for (Object item : new ArrayList<>(a.items)) {
                            i.push(item);
                            i.run(p);
                        }
                    } else if (o instanceof PSDict d) {
                        for (Map.Entry<String, Object> e : new ArrayList<>(d.map.entrySet())) {
                            i.push(new Name(e.getKey(), true));
                            i.push(e.getValue());
                            i.run(p);
                        }
                    } else if (o instanceof PSString s) {
                        for (byte b : s.bytes.clone()) {
                            i.push((double) (b & 0xFF));
                            i.run(p);
                        }
                    } else {
                        throw new PSError("typecheck");
                    }
                } catch (Exit e) {
                    // exit leaves the loop
                }
            });
            def(in, "exit", i -> { throw new Exit(); });
            def(in, "stop", i -> { throw new Stop(); });
            // Runs the object through call and pushes false, or true when stop or a PostScript
            // error leaves it. The nesting depth is put back, but operands left by the partial run
            // stay on the stack. exit is not caught here.
            def(in, "stopped", i -> {
                Object p = i.pop();
                int depth = i.depth;
                try {
                    i.call(p);
                    i.push(false);
                } catch (Stop | PSError e) {
                    i.depth = depth;
                    i.push(true);
                }
            });
            def(in, "quit", i -> { throw new Quit(); });

            // Types and composites
            def(in, "type", i -> {
                // A whole-valued Double counts as an integer, so 3.0 gives integertype. The type
                // name is pushed as an executable name.
                Object o = i.pop();
                String t = o instanceof Double d ? (d == Math.rint(d) ? "integertype" : "realtype")
                        : o instanceof Boolean ? "booleantype" : o instanceof PSString ? "stringtype"
                        : o instanceof PSArray ? "arraytype" : o instanceof PSDict ? "dicttype"
                        : o instanceof Name ? "nametype" : o instanceof Operator ? "operatortype"
                        : o == mark ? "marktype" : o instanceof PSFile ? "filetype" : "nulltype";
                i.push(new Name(t, false));
            });
            // cvx and cvlit build a new wrapper over the same items list, so puts into either
            // array show in both.
            def(in, "cvx", i -> {
                Object o = i.pop();
                if (o instanceof Name n) i.push(new Name(n.name(), false));
                else if (o instanceof PSArray a) i.push(new PSArray(a.items, true));
                else i.push(o);
            });
            def(in, "cvlit", i -> {
                Object o = i.pop();
                if (o instanceof Name n) i.push(new Name(n.name(), true));
                else if (o instanceof PSArray a) i.push(new PSArray(a.items, false));
                else i.push(o);
            });
            def(in, "xcheck", i -> {
                Object o = i.pop();
                i.push(o instanceof PSArray a ? a.executable : o instanceof Name n ? !n.literal() : o instanceof Operator);
            });
            def(in, "cvn", i -> {
                Object o = i.pop();
                if (o instanceof PSString s) i.push(new Name(s.text(), true));
                else i.push(o);
            });
            // The buffer string operand is popped and not written to; a new string is pushed.
            // Whole numbers under 1e15 print with no fraction, so 3.0 gives "3" and 2.5 gives
            // "2.5".
            def(in, "cvs", i -> {
                i.pop();
                Object o = i.pop();
                String s = o instanceof Double d ? (d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString(d.longValue()) : d.toString())
                        : o instanceof Name n ? n.name() : o instanceof PSString ps ? ps.text() : String.valueOf(o);
                i.push(new PSString(s.getBytes(StandardCharsets.ISO_8859_1)));
            });
            // Access attributes aren't modelled. These operators leave the object on the stack
            // unchanged.
            for (String same : List.of("readonly", "executeonly", "noaccess")) def(in, same, i -> { });
            // Binding changes the procedure in place, so every wrapper that shares its items also
            // runs the bound operators.
            def(in, "bind", i -> {
                Object o = i.pop();
                if (o instanceof PSArray a) bind(i, a, 0);
                i.push(o);
            });
            def(in, "length", i -> {
                Object o = i.pop();
                if (o instanceof PSArray a) i.push((double) a.items.size());
                else if (o instanceof PSString s) i.push((double) s.bytes.length);
                else if (o instanceof PSDict d) i.push((double) d.map.size());
                else if (o instanceof Name n) i.push((double) n.name().length());
                else throw new PSError("typecheck");
            });
            // Arrays and strings need a numeric index in range, and a string element is pushed as
            // a byte value. A missing dictionary key raises undefined.
            def(in, "get", i -> {
                Object k = i.pop(), o = i.pop();
                if (o instanceof PSArray a && k instanceof Double d) {
                    int n = d.intValue();
                    if (n < 0 || n >= a.items.size()) throw new PSError("rangecheck");
                    i.push(a.items.get(n));
                } else if (o instanceof PSString s && k instanceof Double d) {
                    int n = d.intValue();
                    if (n < 0 || n >= s.bytes.length) throw new PSError("rangecheck");
                    i.push((double) (s.bytes[n] & 0xFF));
                } else if (o instanceof PSDict dict) {
                    Object v = dict.map.get(i.key(k));
                    if (v == null) throw new PSError("undefined");
                    i.push(v);
                } else {
                    throw new PSError("typecheck");
                }
            });
            def(in, "put", i -> {
                Object v = i.pop(), k = i.pop(), o = i.pop();
                if (o instanceof PSArray a && k instanceof Double d) {
                    int n = d.intValue();
                    if (n < 0 || n >= a.items.size()) throw new PSError("rangecheck");
                    a.items.set(n, v);
                } else if (o instanceof PSString s && k instanceof Double d && v instanceof Double b) {
                    int n = d.intValue();
                    if (n < 0 || n >= s.bytes.length) throw new PSError("rangecheck");
                    // Only the low 8 bits are stored: 300 is written as 44.
                    s.bytes[n] = (byte) b.intValue();
                } else if (o instanceof PSDict dict) {
                    dict.map.put(i.key(k), v);
                } else {
                    throw new PSError("typecheck");
                }
            });
            // Count is on top and index below it. The result gets a new list or byte array, so
            // puts into the interval don't reach the source.
            def(in, "getinterval", i -> {
                int count = i.integer(), index = i.integer();
                Object o = i.pop();
                if (o instanceof PSArray a && index >= 0 && count >= 0 && index + count <= a.items.size()) {
                    i.push(new PSArray(new ArrayList<>(a.items.subList(index, index + count)), a.executable));
                } else if (o instanceof PSString s && index >= 0 && count >= 0 && index + count <= s.bytes.length) {
                    i.push(new PSString(Arrays.copyOfRange(s.bytes, index, index + count)));
                } else {
                    throw new PSError("rangecheck");
                }
            });
            def(in, "putinterval", i -> {
                Object src = i.pop();
                int index = i.integer();
                Object dst = i.pop();
                if (dst instanceof PSArray d && src instanceof PSArray s && index >= 0 && index + s.items.size() <= d.items.size()) {
                    for (int k = 0; k < s.items.size(); k++) d.items.set(index + k, s.items.get(k));
                } else if (dst instanceof PSString d && src instanceof PSString s && index >= 0 && index + s.bytes.length <= d.bytes.length) {
                    System.arraycopy(s.bytes, 0, d.bytes, index, s.bytes.length);
                } else {
                    throw new PSError("rangecheck");
                }
            });
            // Lengths above 1,000,000 elements (and, in string, 65535 bytes) are rangechecks,
            // which bounds what a program can allocate.
            def(in, "array", i -> {
                int n = i.integer();
                if (n < 0 || n > 1_000_000) throw new PSError("rangecheck");
                List<Object> items = new ArrayList<>(n);
                for (int k = 0; k < n; k++) items.add(nullValue);
                i.push(new PSArray(items, false));
            });
            def(in, "aload", i -> {
                PSArray a = i.array();
                for (Object o : a.items) i.push(o);
                i.push(a);
            });
            // Fills the array from the top of the stack down, so the first element takes the
            // deepest operand. Too few operands raise stackunderflow partway through.
            def(in, "astore", i -> {
                PSArray a = i.array();
                for (int k = a.items.size() - 1; k >= 0; k--) a.items.set(k, i.pop());
                i.push(a);
            });
            def(in, "string", i -> {
                int n = i.integer();
                if (n < 0 || n > 65535) throw new PSError("rangecheck");
                i.push(new PSString(new byte[n]));
            });
            def(in, "dict", i -> {
                // The capacity operand is ignored and an empty dictionary is made.
                i.pop();
                i.push(new PSDict());
            });
            def(in, "begin", i -> {
                Object o = i.pop();
                if (!(o instanceof PSDict d)) throw new PSError("typecheck");
                i.dicts.add(d);
            });
            def(in, "end", i -> {
                // systemdict and userdict stay on the dictionary stack; an end that would remove
                // them is an error.
                if (i.dicts.size() <= 2) throw new PSError("dictstackunderflow");
                i.dicts.remove(i.dicts.size() - 1);
            });
            def(in, "def", i -> {
                Object v = i.pop(), k = i.pop();
                i.dicts.get(i.dicts.size() - 1).map.put(i.key(k), v);
            });
            def(in, "load", i -> {
                Object v = i.lookup(i.key(i.pop()));
                if (v == null) throw new PSError("undefined");
                i.push(v);
            });
            // Stores into the topmost dictionary that already defines the key, or into the top
            // dictionary when none does.
            def(in, "store", i -> {
                Object v = i.pop();
                String k = i.key(i.pop());
                PSDict d = i.where(k);
                (d != null ? d : i.dicts.get(i.dicts.size() - 1)).map.put(k, v);
            });
            def(in, "where", i -> {
                PSDict d = i.where(i.key(i.pop()));
                if (d != null) {
                    i.push(d);
                    i.push(true);
                } else {
                    i.push(false);
                }
            });
            def(in, "known", i -> {
                String k = i.key(i.pop());
                Object o = i.pop();
                if (!(o instanceof PSDict d)) throw new PSError("typecheck");
                i.push(d.map.containsKey(k));
            });
            // When the object under the key isn't a dictionary, undef pops it and does nothing
            // else.
            def(in, "undef", i -> {
                String k = i.key(i.pop());
                if (i.pop() instanceof PSDict d) d.map.remove(k);
            });
            def(in, "currentdict", i -> i.push(i.dicts.get(i.dicts.size() - 1)));
            def(in, "userdict", i -> i.push(i.userdict));
            // Each of these names pushes one dictionary made once at install, so repeated calls
            // return the same object. systemdict pushes the real one.
            for (String d : List.of("systemdict", "globaldict", "statusdict", "errordict", "$error")) {
                PSDict dict = d.equals("systemdict") ? in.systemdict : new PSDict();
                def(in, d, i -> i.push(dict));
            }
            // Saves only the graphics state. The Save pushed holds the depth that restore needs.
            def(in, "save", i -> {
                i.gstack.push(i.gs.copy());
                i.push(new Save(i.gstack.size()));
            });
            def(in, "restore", i -> {
                Object o = i.pop();
                if (!(o instanceof Save s)) throw new PSError("typecheck");
                while (i.gstack.size() > s.depth()) i.gstack.pop();
                // With an empty gstack, gs is left as it is.
                if (!i.gstack.isEmpty()) i.gs = i.gstack.pop();
            });
            def(in, "languagelevel", i -> i.push(2.0));
            def(in, "version", i -> i.push(new PSString("3010".getBytes(StandardCharsets.ISO_8859_1))));
            def(in, "product", i -> i.push(new PSString("Burin".getBytes(StandardCharsets.ISO_8859_1))));
            def(in, "currentglobal", i -> i.push(false));
            def(in, "currentpacking", i -> i.push(false));
            def(in, "vmstatus", i -> { i.push(0.0); i.push(0.0); i.push(1e7); });
            // Settings the import doesn't model. Each pops one operand. definefont also pops the
            // key and pushes the font back, as PostScript does.
            for (String one : List.of("setglobal", "setpacking", "setpagedevice", "setdistillerparams", "print",
                    "=", "==", "setflat", "setlinecap", "setlinejoin", "setmiterlimit", "setoverprint",
                    "setstrokeadjust", "setsmoothness", "setcolorrendering", "sethalftone",
                    "setscreen", "settransfer", "setblackgeneration", "setundercolorremoval", "execform",
                    "flushfile", "closefile", "setfont", "definefont", "undefinefont")) {
                def(in, one, i -> {
                    Object o = i.pop();
                    if (one.equals("definefont")) {
                        i.pop();
                        i.push(o);
                    }
                });
            }
            for (String none : List.of("flush", "showpage", "copypage", "erasepage", "initclip", "pstack", "stack")) {
                def(in, none, i -> { });
            }
            // Pops the dash array and its offset.
            def(in, "setdash", i -> { i.pop(); i.pop(); });
            // Always answers -1 for the file it pops.
            def(in, "bytesavailable", i -> { i.pop(); i.push(-1.0); });

            // Graphics state
            def(in, "gsave", i -> i.gstack.push(i.gs.copy()));
            def(in, "grestore", i -> { if (!i.gstack.isEmpty()) i.gs = i.gstack.pop(); });
            // Pops down to the bottom saved state and makes it current, emptying gstack.
            def(in, "grestoreall", i -> {
                while (i.gstack.size() > 1) i.gstack.pop();
                if (!i.gstack.isEmpty()) i.gs = i.gstack.pop();
            });
            // Resets to the identity matrix, an empty path, black and width 1, and stamps a new
            // version so an earlier path can't be confused with this one.
            def(in, "initgraphics", i -> {
                i.gs = new GState();
                i.changed();
            });
            def(in, "setgray", i -> i.gs.gray = clamp(i.num()));
            // Luminance weights 0.3, 0.59 and 0.11: pure red gives 0.3 grey, and white gives 1.
            def(in, "setrgbcolor", i -> {
                double b = i.num(), g = i.num(), r = i.num();
                i.gs.gray = clamp(0.3 * r + 0.59 * g + 0.11 * b);
            });
            // Only brightness becomes the grey; hue and saturation are popped and dropped.
            def(in, "sethsbcolor", i -> {
                double b = i.num();
                i.num();
                i.num();
                i.gs.gray = clamp(b);
            });
            // Ink coverage: 1 minus the weighted C, M and Y plus K, floored at 0. Black K gives 0,
            // and cyan alone gives 0.7.
            def(in, "setcmykcolor", i -> {
                double k = i.num(), y = i.num(), m = i.num(), c = i.num();
                i.gs.gray = clamp(1 - Math.min(1, 0.3 * c + 0.59 * m + 0.11 * y + k));
            });
            // Sets how many operands setcolor takes. DeviceN counts the colorant names in its
            // second element. Pattern takes none here, and any other family takes one.
            def(in, "setcolorspace", i -> {
                Object o = i.pop();
                String family = o instanceof Name n ? n.name()
                        : o instanceof PSArray a && !a.items.isEmpty() && a.items.get(0) instanceof Name n ? n.name() : "";
                i.gs.colorComponents = switch (family) {
                    case "DeviceRGB", "CIEBasedABC", "Lab", "ICCBased", "CalRGB" -> 3;
                    case "DeviceCMYK" -> 4;
                    case "DeviceN" -> o instanceof PSArray a && a.items.size() > 1 && a.items.get(1) instanceof PSArray names ? names.items.size() : 1;
                    case "Pattern" -> 0;
                    default -> 1;
                };
                // Every colour space starts out black.
                i.gs.gray = 0;
            });
            // Pops at most the expected number of components and stops at a non-number. Popping
            // into index 0 restores their original order. Only counts of 1, 3 or 4 change the
            // grey; other counts are consumed without effect.
            def(in, "setcolor", i -> {
                if (i.gs.colorComponents == 0) {
                    i.pop(); // a pattern
                    return;
                }
                List<Double> comps = new ArrayList<>();
                for (int k = 0; k < i.gs.colorComponents && i.stack.peek() instanceof Double; k++) comps.add(0, i.num());
                if (comps.size() == 1) i.gs.gray = clamp(comps.get(0));
                else if (comps.size() == 3) i.gs.gray = clamp(0.3 * comps.get(0) + 0.59 * comps.get(1) + 0.11 * comps.get(2));
                else if (comps.size() == 4) i.gs.gray = clamp(1 - Math.min(1, 0.3 * comps.get(0) + 0.59 * comps.get(1) + 0.11 * comps.get(2) + comps.get(3)));
            });
            // A negative width is taken as its absolute value.
            def(in, "setlinewidth", i -> i.gs.lineWidth = Math.abs(i.num()));
            def(in, "currentlinewidth", i -> i.push(i.gs.lineWidth));
            def(in, "currentgray", i -> i.push(i.gs.gray));

            // Coordinates
            def(in, "matrix", i -> i.push(matrixArray(Transform2D.identity)));
            def(in, "identmatrix", i -> {
                PSArray a = i.array();
                store(a, Transform2D.identity);
                i.push(a);
            });
            def(in, "currentmatrix", i -> {
                PSArray a = i.array();
                store(a, i.gs.ctm);
                i.push(a);
            });
            // The default matrix is the identity, which is also the CTM a fresh GState starts
            // with.
            def(in, "defaultmatrix", i -> {
                PSArray a = i.array();
                store(a, Transform2D.identity);
                i.push(a);
            });
            def(in, "setmatrix", i -> i.gs.ctm = matrix(i.array()));
            def(in, "concat", i -> i.gs.ctm = i.gs.ctm.concatenating(matrix(i.array())));
            def(in, "translate", i -> transformOp(i, (x, y) -> Transform2D.translation(x, y)));
            def(in, "scale", i -> transformOp(i, (x, y) -> Transform2D.scale(x, y)));
            def(in, "rotate", i -> {
                // With a matrix operand on top, the rotation is written into that array and the
                // CTM is left alone.
                if (i.stack.peek() instanceof PSArray) {
                    PSArray m = i.array();
                    store(m, Transform2D.rotation(Math.toRadians(i.num())));
                    i.push(m);
                } else {
                    i.gs.ctm = i.gs.ctm.concatenating(Transform2D.rotation(Math.toRadians(i.num())));
                }
            });
            // Pops the result array, then the second and first matrices, and stores the second
            // composed with the first.
            def(in, "concatmatrix", i -> {
                PSArray out = i.array();
                Transform2D b = matrix(i.array()), a = matrix(i.array());
                store(out, b.concatenating(a));
                i.push(out);
            });
            // Each of these takes an optional matrix operand, or uses the CTM. The distance forms
            // drop the translation, and the inverse forms raise undefinedresult for a singular
            // matrix.
            def(in, "transform", i -> point(i, (t, p) -> t.apply(p), false));
            def(in, "itransform", i -> point(i, (t, p) -> inverse(t).apply(p), false));
            def(in, "dtransform", i -> point(i, (t, p) -> t.apply(p), true));
            def(in, "idtransform", i -> point(i, (t, p) -> inverse(t).apply(p), true));
            def(in, "invertmatrix", i -> {
                PSArray out = i.array();
                store(out, inverse(matrix(i.array())));
                i.push(out);
            });

            // Path construction
            def(in, "newpath", Interpreter::newPath);
            def(in, "moveto", i -> { double y = i.num(), x = i.num(); i.moveTo(i.device(x, y)); });
            def(in, "rmoveto", i -> {
                double dy = i.num(), dx = i.num();
                i.moveTo(relative(i, dx, dy));
            });
            def(in, "lineto", i -> { double y = i.num(), x = i.num(); i.lineTo(i.device(x, y)); });
            def(in, "rlineto", i -> {
                double dy = i.num(), dx = i.num();
                i.lineTo(relative(i, dx, dy));
            });
            def(in, "curveto", i -> {
                double y3 = i.num(), x3 = i.num(), y2 = i.num(), x2 = i.num(), y1 = i.num(), x1 = i.num();
                i.curveTo(i.device(x1, y1), i.device(x2, y2), i.device(x3, y3));
            });
            def(in, "rcurveto", i -> {
                double y3 = i.num(), x3 = i.num(), y2 = i.num(), x2 = i.num(), y1 = i.num(), x1 = i.num();
                i.curveTo(relative(i, x1, y1), relative(i, x2, y2), relative(i, x3, y3));
            });
            def(in, "closepath", Interpreter::closePath);
            def(in, "arc", i -> {
                double a2 = i.num(), a1 = i.num(), r = i.num(), y = i.num(), x = i.num();
                i.arc(x, y, r, a1, a2, false);
            });
            def(in, "arcn", i -> {
                double a2 = i.num(), a1 = i.num(), r = i.num(), y = i.num(), x = i.num();
                i.arc(x, y, r, a1, a2, true);
            });
            def(in, "arct", i -> arcTo(i, false));
            def(in, "arcto", i -> arcTo(i, true));
            // The current point is kept in device space, so it is mapped back through the inverse
            // CTM into user space.
            def(in, "currentpoint", i -> {
                if (i.gs.point == null) throw new PSError("nocurrentpoint");
                Vec2 p = inverse(i.gs.ctm).apply(i.gs.point);
                i.push(p.x());
                i.push(p.y());
            });
            // The rectangle is drawn as moveto, three lineto and closepath, so it becomes a closed
            // subpath of its own.
            def(in, "re", i -> {
                double h = i.num(), w = i.num(), y = i.num(), x = i.num();
                rectangle(i, x, y, w, h);
            });

            // Painting
            def(in, "fill", i -> i.paint(true, false));
            def(in, "eofill", i -> i.paint(true, true));
            def(in, "stroke", i -> i.paint(false, false));
            // Clipping is not modelled. rectclip still pops its operands, so the stack stays
            // balanced.
            def(in, "clip", i -> { });
            def(in, "eoclip", i -> { });
            def(in, "rectclip", i -> rectangles(i));
            // The rectangles are filled as a separate path, and the copied state is put back
            // afterwards, leaving the current path and point as they were.
            def(in, "rectfill", i -> {
                GState keep = i.gs.copy();
                i.newPath();
                for (double[] r : rectangles(i)) rectangle(i, r[0], r[1], r[2], r[3]);
                i.paint(true, false);
                i.gs = keep;
            });
            def(in, "rectstroke", i -> {
                // An optional matrix operand on top is popped and not applied.
                if (i.stack.peek() instanceof PSArray) i.pop();
                GState keep = i.gs.copy();
                i.newPath();
                for (double[] r : rectangles(i)) rectangle(i, r[0], r[1], r[2], r[3]);
                i.paint(false, false);
                i.gs = keep;
            });
            def(in, "shfill", i -> i.pop());

            // Text is counted, not drawn.
            def(in, "findfont", i -> {
                // Fonts are empty dictionaries, so the font operators keep the stack balanced
                // without drawing anything.
                i.pop();
                i.push(new PSDict());
            });
            def(in, "scalefont", i -> i.pop());
            def(in, "makefont", i -> i.pop());
            def(in, "selectfont", i -> { i.pop(); i.pop(); });
            def(in, "currentfont", i -> i.push(new PSDict()));
            // Each show variant pops its own operands and adds one to the text count, which result
            // reports as left out.
            def(in, "show", i -> { i.pop(); i.texts++; });
            def(in, "ashow", i -> { i.pop(); i.pop(); i.pop(); i.texts++; });
            def(in, "widthshow", i -> { i.pop(); i.pop(); i.pop(); i.pop(); i.texts++; });
            def(in, "awidthshow", i -> { for (int k = 0; k < 6; k++) i.pop(); i.texts++; });
            def(in, "kshow", i -> { i.pop(); i.pop(); i.texts++; });
            for (String s : List.of("xshow", "yshow", "xyshow")) def(in, s, i -> { i.pop(); i.pop(); i.texts++; });
            def(in, "glyphshow", i -> { i.pop(); i.texts++; });
            // The string and flag are popped; charpath adds nothing to the path and counts as
            // text.
            def(in, "charpath", i -> { i.pop(); i.pop(); i.texts++; });
            // Widths are zero, so layout code that depends on them still runs.
            def(in, "stringwidth", i -> { i.pop(); i.push(0.0); i.push(0.0); });

            // Files and images
            def(in, "currentfile", i -> i.push(new PSFile(List.of())));
            // Builds a decoding chain on a PSFile. An optional parameter dictionary can give
            // Predictor and EarlyChange, with 1 as the default for each. A source that isn't a
            // PSFile is pushed back unchanged.
            def(in, "filter", i -> {
                Object nameObj = i.pop();
                if (!(nameObj instanceof Name n)) throw new PSError("typecheck");
                int predictor = 1, early = 1;
                Object src = i.pop();
                if (src instanceof PSDict params) {
                    if (params.map.get("Predictor") instanceof Double p) predictor = p.intValue();
                    if (params.map.get("EarlyChange") instanceof Double e) early = e.intValue();
                    src = i.pop();
                }
                // Encoders and sub-file readers don't feed a picture.
                String canonical = EPSFilters.canonical(n.name());
                if (src instanceof PSFile f) {
                    List<EPSFilters.Filter> filters = new ArrayList<>(f.filters());
                    // SubFileDecode only marks where data ends, so it isn't added to the chain;
                    // reading stops by count.
                    if (!canonical.equals("SubFileDecode")) {
                        filters.add(new EPSFilters.Filter(canonical, predictor, early));
                    }
                    i.push(new PSFile(filters));
                } else {
                    i.push(src);
                }
            });
            // Reading the file through these operators fails with ioerror. Image data is read by
            // Images directly, from the scanner position.
            def(in, "readhexstring", i -> { i.pop(); i.pop(); throw new PSError("ioerror"); });
            def(in, "readstring", i -> { i.pop(); i.pop(); throw new PSError("ioerror"); });
            // Reads raw bytes from the scanner position up to CR or LF, skips one line-end byte
            // (so CR LF leaves the LF), and always pushes true.
            def(in, "readline", i -> {
                i.pop();
                i.pop();
                int s = i.scanner.pos;
                while (i.scanner.pos < i.scanner.b.length && i.scanner.b[i.scanner.pos] != '\n' && i.scanner.b[i.scanner.pos] != '\r') i.scanner.pos++;
                byte[] line = Arrays.copyOfRange(i.scanner.b, s, i.scanner.pos);
                if (i.scanner.pos < i.scanner.b.length) i.scanner.pos++;
                i.push(new PSString(line));
                i.push(true);
            });
            def(in, "image", i -> Images.image(i, false, false));
            def(in, "colorimage", i -> Images.image(i, true, false));
            def(in, "imagemask", i -> Images.image(i, false, true));
        }

        /**
         * Collects items down to the nearest mark in their original order. The mark is removed.
         */
        static List<Object> toMark(Interpreter i) {
            List<Object> items = new ArrayList<>();
            while (true) {
                Object o = i.pop();
                if (o == mark) break;
                items.add(0, o);
            }
            return items;
        }

        static boolean same(Object a, Object b) {
            if (a instanceof Double x && b instanceof Double y) return x.doubleValue() == y.doubleValue();
            if (a instanceof Name x && b instanceof Name y) return x.name().equals(y.name());
            if (a instanceof PSString x && b instanceof PSString y) return Arrays.equals(x.bytes, y.bytes);
            if (a instanceof Name x && b instanceof PSString y) return x.name().equals(y.text());
            if (a instanceof PSString x && b instanceof Name y) return x.text().equals(y.name());
            // Stack values are never Java null, so calling equals on a is always possible here.
            return a == b || a.equals(b);
        }

        interface LongOp { long apply(long a, long b); }

        interface BoolOp { boolean apply(boolean a, boolean b); }

        /**
         * The top operand is the second argument. Two booleans use the boolean form, two numbers
         * the bitwise form on longs.
         */
        static void logic(Interpreter i, LongOp ints, BoolOp bools) {
            Object b = i.pop(), a = i.pop();
            if (a instanceof Boolean x && b instanceof Boolean y) i.push(bools.apply(x, y));
            else if (a instanceof Double x && b instanceof Double y) i.push((double) ints.apply(x.longValue(), y.longValue()));
            else throw new PSError("typecheck");
        }

        /**
         * Replaces each executable name whose current value is an operator with that operator,
         * recursing into nested procedures. Names bound to procedures stay as they are. Nesting
         * deeper than 64 levels is left unbound.
         */
        static void bind(Interpreter i, PSArray a, int depth) {
            if (depth > 64) return;
            for (int k = 0; k < a.items.size(); k++) {
                Object o = a.items.get(k);
                if (o instanceof Name n && !n.literal()) {
                    Object v = i.lookup(n.name());
                    if (v instanceof Operator) a.items.set(k, v);
                } else if (o instanceof PSArray inner && inner.executable) {
                    bind(i, inner, depth + 1);
                }
            }
        }

        static double clamp(double v) { return Math.min(1, Math.max(0, v)); }

        static PSArray matrixArray(Transform2D t) {
            List<Object> items = new ArrayList<>(List.of(t.a(), t.b(), t.c(), t.d(), t.tx(), t.ty()));
            return new PSArray(items, false);
        }

        /**
         * The array must already hold six items. Its contents are overwritten with a, b, c, d, tx
         * and ty.
         */
        static void store(PSArray a, Transform2D t) {
            if (a.items.size() != 6) throw new PSError("rangecheck");
            double[] v = {t.a(), t.b(), t.c(), t.d(), t.tx(), t.ty()};
            for (int k = 0; k < 6; k++) a.items.set(k, v[k]);
        }

        /**
         * Six numbers in PostScript order a, b, c, d, tx, ty, or a rangecheck or typecheck.
         */
        static Transform2D matrix(PSArray a) {
            if (a.items.size() != 6) throw new PSError("rangecheck");
            double[] v = new double[6];
            for (int k = 0; k < 6; k++) {
                if (!(a.items.get(k) instanceof Double d)) throw new PSError("typecheck");
                v[k] = d;
            }
            return new Transform2D(v[0], v[1], v[2], v[3], v[4], v[5]);
        }

        static Transform2D inverse(Transform2D t) {
            double det = t.determinant();
            if (det == 0) throw new PSError("undefinedresult");
            // Inverse of the 2x2 part divided by the determinant; the translation is then the
            // inverse applied to the negated original translation.
            double a = t.d() / det, b = -t.b() / det, c = -t.c() / det, d = t.a() / det;
            return new Transform2D(a, b, c, d, -(a * t.tx() + c * t.ty()), -(b * t.tx() + d * t.ty()));
        }

        interface MakeTransform { Transform2D make(double x, double y); }

        /** translate / scale: on the CTM, or into a matrix operand. */
        static void transformOp(Interpreter i, MakeTransform f) {
            // With a matrix operand, the transform is written into that array and pushed back, and
            // the CTM is left alone.
            if (i.stack.peek() instanceof PSArray) {
                PSArray m = i.array();
                double y = i.num(), x = i.num();
                store(m, f.make(x, y));
                i.push(m);
            } else {
                double y = i.num(), x = i.num();
                i.gs.ctm = i.gs.ctm.concatenating(f.make(x, y));
            }
        }

        interface PointMap { Vec2 map(Transform2D t, Vec2 p); }

        static void point(Interpreter i, PointMap f, boolean distance) {
            // The matrix operand, if any, sits above the two coordinates and is popped first.
            Transform2D t = i.stack.peek() instanceof PSArray ? matrix(i.array()) : i.gs.ctm;
            if (distance) t = new Transform2D(t.a(), t.b(), t.c(), t.d(), 0, 0);
            double y = i.num(), x = i.num();
            Vec2 p = f.map(t, new Vec2(x, y));
            i.push(p.x());
            i.push(p.y());
        }

        /**
         * Applies only the CTM's linear part to the offset and adds it to the device-space current
         * point. Under scale 2, "1 0 rlineto" moves 2 device units. Raises nocurrentpoint when no
         * point is set.
         */
        static Vec2 relative(Interpreter i, double dx, double dy) {
            if (i.gs.point == null) throw new PSError("nocurrentpoint");
            Transform2D t = i.gs.ctm;
            return i.gs.point.plus(new Vec2(t.a() * dx + t.c() * dy, t.b() * dx + t.d() * dy));
        }

        /**
         * Draws the four corners counter-clockwise in user space, then closes, as its own subpath.
         */
        static void rectangle(Interpreter i, double x, double y, double w, double h) {
            i.moveTo(i.device(x, y));
            i.lineTo(i.device(x + w, y));
            i.lineTo(i.device(x + w, y + h));
            i.lineTo(i.device(x, y + h));
            i.closePath();
        }

        /** The operands of the rect operators: four numbers, or an array of them. */
        static List<double[]> rectangles(Interpreter i) {
            List<double[]> out = new ArrayList<>();
            // An array operand supplies groups of four numbers, and any leftover items short of a
            // group are ignored.
            if (i.stack.peek() instanceof PSArray a) {
                i.pop();
                for (int k = 0; k + 3 < a.items.size(); k += 4) {
                    out.add(new double[]{(Double) a.items.get(k), (Double) a.items.get(k + 1),
                            (Double) a.items.get(k + 2), (Double) a.items.get(k + 3)});
                }
            } else {
                double h = i.num(), w = i.num(), y = i.num(), x = i.num();
                out.add(new double[]{x, y, w, h});
            }
            return out;
        }

        /** arct and arcto: a line toward (x1, y1) rounded into the line toward (x2, y2). */
        static void arcTo(Interpreter i, boolean pushTangents) {
            // The current point is taken back into user space so the corner geometry uses the same
            // units as the operands.
            double r = i.num(), y2 = i.num(), x2 = i.num(), y1 = i.num(), x1 = i.num();
            if (i.gs.point == null) throw new PSError("nocurrentpoint");
            Vec2 p0 = inverse(i.gs.ctm).apply(i.gs.point);
            Vec2 p1 = new Vec2(x1, y1), p2 = new Vec2(x2, y2);
            // u points from the corner back toward the current point, and v from the corner toward
            // the second point. The angle between them is twice half.
            Vec2 u = p0.minus(p1).normalized(), v = p2.minus(p1).normalized();
            double cos = u.dot(v);
            double half = Math.acos(Math.max(-1, Math.min(1, cos))) / 2;
            // Legs of zero length, collinear points, or a radius of zero or less give just a line
            // to the corner. arcto then reports the corner as both tangent points.
            if (!(u.length() > 0) || !(v.length() > 0) || !(Math.sin(half) > 1e-12) || r <= 0) {
                i.lineTo(i.device(x1, y1));
                if (pushTangents) for (double d : new double[]{x1, y1, x1, y1}) i.push(d);
                return;
            }
            // Example: current point (0,0), corner (10,0), target (10,10), radius 2. half is 45
            // degrees, so dist is 2 and the tangent points are (8,0) and (10,2). The centre is
            // (8,2). The arc runs counter-clockwise from -90 to 0 degrees, after a line from (0,0)
            // to (8,0).
            double dist = r / Math.tan(half);
            Vec2 t1 = p1.plus(u.times(dist)), t2 = p1.plus(v.times(dist));
            Vec2 bis = u.plus(v).normalized();
            // The centre lies on the bisector of the two legs, at distance r / sin(half) from the
            // corner, which puts it exactly r away from both legs.
            Vec2 c = p1.plus(bis.times(r / Math.sin(half)));
            double a1 = Math.toDegrees(Math.atan2(t1.y() - c.y(), t1.x() - c.x()));
            double a2 = Math.toDegrees(Math.atan2(t2.y() - c.y(), t2.x() - c.x()));
            // A left turn at the corner runs the arc counter-clockwise, a right turn clockwise.
            boolean clockwise = (p1.minus(p0)).cross(p2.minus(p1)) < 0;
            i.arc(c.x(), c.y(), r, a1, a2, clockwise);
            // arcto pushes both tangent points in user space; arct pushes nothing.
            if (pushTangents) for (double d : new double[]{t1.x(), t1.y(), t2.x(), t2.y()}) i.push(d);
        }
    }

    // MARK: - Images

    static final class Images {
        private Images() {}

        /** image, colorimage and imagemask, in the operand form and (for image and imagemask)
         *  the dictionary form. Data read from the file itself is decoded; other sources are
         *  counted as not decoded. */
        static void image(Interpreter i, boolean color, boolean mask) {
            // comps is 1 unless the Decode array or colorimage says otherwise. polarity matters
            // only for masks: true paints the 1 bits.
            int w, h, bits, comps = 1;
            boolean polarity = true;
            Transform2D imageMatrix;
            Object source;
            double[] decode = null;
            // The dictionary form applies only to image and imagemask. colorimage always takes its
            // operands from the stack.
            if (!color && i.stack.peek() instanceof PSDict d) {
                i.pop();
                w = num(d, "Width");
                h = num(d, "Height");
                bits = mask ? 1 : num(d, "BitsPerComponent");
                if (!(d.map.get("ImageMatrix") instanceof PSArray m)) throw new PSError("typecheck");
                imageMatrix = Operators.matrix(m);
                source = d.map.get("DataSource");
                // No colour space is tracked, so the component count comes from the Decode array:
                // [0 1 0 1 0 1] gives 3 components.
                if (d.map.get("Decode") instanceof PSArray dec) {
                    decode = new double[dec.items.size()];
                    for (int k = 0; k < decode.length; k++) decode[k] = (Double) dec.items.get(k);
                    comps = Math.max(1, decode.length / 2);
                }
                if (mask) {
                    // Decode [1 0] paints the 1 bits, the default [0 1] the 0 bits.
                    comps = 1;
                    polarity = decode != null && decode.length >= 1 && decode[0] == 1;
                }
            } else if (color) {
                // colorimage operands from the top: component count, the multi-source flag, the
                // source or sources, the matrix, bits, height and width.
                comps = i.integer();
                boolean multi = i.bool();
                if (multi) {
                    // One procedure per component: reading separate planes from the file isn't
                    // supported.
                    for (int k = 0; k < comps; k++) i.pop();
                    // The remaining operands are still popped so the stack stays balanced before
                    // the picture is counted as undecoded.
                    imageMatrix = Operators.matrix(i.array());
                    bits = i.integer();
                    h = i.integer();
                    w = i.integer();
                    i.undecodedImages++;
                    return;
                }
                source = i.pop();
                imageMatrix = Operators.matrix(i.array());
                bits = i.integer();
                h = i.integer();
                w = i.integer();
            } else {
                // Operand form: the source, the matrix, then bits (or the polarity flag for
                // imagemask), height and width.
                source = i.pop();
                imageMatrix = Operators.matrix(i.array());
                if (mask) {
                    polarity = i.bool();
                    bits = 1;
                } else {
                    bits = i.integer();
                }
                h = i.integer();
                w = i.integer();
            }
            // Sizes from 1 to 20000 per side and the standard sample depths are accepted. Anything
            // else is counted as undecoded, and no data is skipped.
            if (w <= 0 || h <= 0 || w > 20000 || h > 20000 || !(bits == 1 || bits == 2 || bits == 4 || bits == 8 || bits == 16)) {
                i.undecodedImages++;
                return;
            }
            List<EPSFilters.Filter> filters;
            boolean hex = false;
            // A PSFile uses its own filters. A procedure that mentions currentfile, at any depth,
            // means the data follows inline. Its filters come from literal decode names at its top
            // level, and hex is chosen when it uses readhexstring. The procedure itself is never
            // run.
            if (source instanceof PSFile f) {
                filters = f.filters();
            } else if (source instanceof PSArray p && p.executable && uses(p, "currentfile")) {
                filters = new ArrayList<>();
                hex = uses(p, "readhexstring");
                // A filter built inside the procedure, as in {currentfile /ASCII85Decode filter ...}.
                for (Object o : p.items) {
                    if (o instanceof Name n && n.literal()) {
                        String c = EPSFilters.canonical(n.name());
                        if (c.endsWith("Decode")) filters.add(new EPSFilters.Filter(c));
                    }
                }
            } else {
                // Strings and procedures that don't read currentfile supply no data that can be
                // found in the file.
                i.undecodedImages++;
                return;
            }
            // Rows are padded to whole bytes: width 10 at 1 bit and 1 component takes (10 + 7) / 8
            // = 2 bytes per row.
            long rowBytes = ((long) w * comps * bits + 7) / 8;
            long raw = rowBytes * h;
            Scanner s = i.scanner;
            EPSFilters.Read read = EPSFilters.read(s.b, s.pos, filters, raw, hex);
            // When the reader reports where the data ended, scanning resumes after it, so the
            // samples are not scanned as PostScript.
            if (read.end() >= 0) s.pos = read.end();
            byte[] samples = read.data();
            byte[] grey = null;
            // When DCTDecode is the last filter, the bytes are a JPEG stream and are decoded as an
            // image, not unpacked as samples.
            boolean dct = !filters.isEmpty() && filters.get(filters.size() - 1).name().equals("DCTDecode");
            if (samples != null) grey = dct ? jpegGrey(samples, w, h) : grey(samples, w, h, bits, comps, decode, mask, polarity);
            if (grey == null) {
                i.undecodedImages++;
                return;
            }
            // The unit square in user space is the picture; the image matrix maps user space to
            // samples, so its inverse places the sample grid.
            Transform2D toDevice = i.gs.ctm.concatenating(Operators.inverse(imageMatrix))
                    .concatenating(Transform2D.scale(w, h));
            // The picture's rows as stored: row 0 at sample y = 0. Re-order so row 0 is the top
            // of the placed frame.
            // Sample row 0 lies at v = 0 of the unit square. When that is the bottom of the page
            // the rows are turned over, so the picture's first row is always its top; the map
            // kept for drawing sends v = 1 to that top row.
            boolean rowZeroLow = toDevice.apply(new Vec2(0, 0)).y() < toDevice.apply(new Vec2(0, 1)).y();
            // Example: image matrix [w 0 0 -h 0 h] puts sample row 0 at user y 1, the top, so rows
            // stay and placed flips v. With [w 0 0 h 0 0], row 0 lies low, so the rows are turned
            // over and toDevice is used as it is.
            byte[] top = rowZeroLow ? flipRows(grey, w, h) : grey;
            Transform2D placed = rowZeroLow ? toDevice : toDevice.concatenating(new Transform2D(1, 0, 0, -1, 0, 1));
            // The picture also goes into the paint list, so it appears in the preview in order
            // among the paths.
            i.paints.add(new Paint(List.of(), false, 0, placed, w, h, top));
            List<Vec2> frame = Interpreter.unitSquare(placed);
            // The frame corners come from the same map, so the output frame matches the stored
            // PNG's orientation.
            i.pictures.add(new Interpreter.Picture(PNGCodec.encodeGray8(w, h, top), frame));
        }

        /**
         * Required integer entries: a missing or non-numeric value is a typecheck, and fractions
         * are truncated.
         */
        private static int num(PSDict d, String key) {
            if (!(d.map.get(key) instanceof Double v)) throw new PSError("typecheck");
            return v.intValue();
        }

        /**
         * Searches nested procedures too, and matches both unbound names and operators that bind
         * has already put in.
         */
        private static boolean uses(PSArray p, String name) {
            for (Object o : p.items) {
                if (o instanceof Name n && n.name().equals(name)) return true;
                if (o instanceof Operator op && op.name().equals(name)) return true;
                if (o instanceof PSArray inner && uses(inner, name)) return true;
            }
            return false;
        }

        /**
         * Copies whole rows of w bytes in reverse order.
         */
        private static byte[] flipRows(byte[] g, int w, int h) {
            byte[] out = new byte[g.length];
            for (int y = 0; y < h; y++) System.arraycopy(g, y * w, out, (h - 1 - y) * w, w);
            return out;
        }

        /** Samples to 8-bit grey: grey, RGB or CMYK components, through the decode array;
         *  a mask paints black where the sample matches the polarity. */
        static byte[] grey(byte[] data, int w, int h, int bits, int comps, double[] decode, boolean mask, boolean polarity) {
            long rowBytes = ((long) w * comps * bits + 7) / 8;
            // Too little data for rowBytes times h rows yields null, which the caller counts as
            // undecoded.
            if (data.length < rowBytes * h) return null;
            byte[] out = new byte[w * h];
            // The largest sample value: 1 for 1-bit, 255 for 8-bit and 65535 for 16-bit.
            int max = (1 << Math.min(bits, 16)) - 1;
            double[] c = new double[comps];
            for (int y = 0; y < h; y++) {
                long rowStart = rowBytes * y;
                for (int x = 0; x < w; x++) {
                    for (int k = 0; k < comps; k++) {
                        // Bit offset of this component within the row. Samples are packed with the
                        // most significant bits first and never straddle a byte below 16 bits.
                        long bit = ((long) x * comps + k) * bits;
                        int v;
                        if (bits == 16) {
                            int o = (int) (rowStart + bit / 8);
                            v = (data[o] & 0xFF) << 8 | (data[o + 1] & 0xFF);
                        } else {
                            int b = data[(int) (rowStart + bit / 8)] & 0xFF;
                            // Shifts the sample down to the low bits. For 4-bit samples, x 1
                            // starts at bit 4, so the low nibble is taken.
                            v = (b >> (8 - bits - (int) (bit % 8))) & max;
                        }
                        double f = (double) v / max;
                        // The Decode pair maps 0 to 1 onto its range; [1 0] inverts a sample,
                        // turning 0 into 1. Masks skip this because their polarity already decides
                        // what is painted.
                        if (!mask && decode != null && decode.length >= 2 * k + 2) f = decode[2 * k] + f * (decode[2 * k + 1] - decode[2 * k]);
                        c[k] = f;
                    }
                    double g;
                    // A mask paints (black) where the bit matches the polarity.
                    if (mask) g = (c[0] != 0) == polarity ? 0 : 1;
                    else if (comps == 3) g = 0.3 * c[0] + 0.59 * c[1] + 0.11 * c[2];
                    else if (comps == 4) g = 1 - Math.min(1, 0.3 * c[0] + 0.59 * c[1] + 0.11 * c[2] + c[3]);
                    else g = c[0];
                    // Three components use the luminance weights and four use ink coverage. Any
                    // other count takes the first component. The result is clamped and rounded to
                    // a byte.
                    out[y * w + x] = (byte) Math.round(Math.min(1, Math.max(0, g)) * 255);
                }
            }
            return out;
        }

        /** A JPEG decoded to grey at the stated size, or null. */
        static byte[] jpegGrey(byte[] jpeg, int w, int h) {
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
                // A picture that doesn't decode, or whose size differs from the stated width and
                // height, yields null and is counted as undecoded.
                if (img == null || img.getWidth() != w || img.getHeight() != h) return null;
                byte[] out = new byte[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int rgb = img.getRGB(x, y);
                        // Each pixel's RGB is turned into grey with the same luminance weights
                        // that setrgbcolor uses.
                        double g = (0.3 * (rgb >> 16 & 0xFF) + 0.59 * (rgb >> 8 & 0xFF) + 0.11 * (rgb & 0xFF)) / 255;
                        out[y * w + x] = (byte) Math.round(g * 255);
                    }
                }
                return out;
            } catch (IOException | RuntimeException e) {
                // Any failure while reading the JPEG gives null, so one bad picture doesn't stop
                // the import.
                return null;
            }
        }
    }
}
