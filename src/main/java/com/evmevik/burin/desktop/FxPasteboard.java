/*
 * Each getter queries the system clipboard on every call and keeps no state of its own, returning
 * null, or an empty list for files, when its flavour is absent. `write` replaces the whole
 * clipboard in one `setContent` call. That clears any earlier content and puts the vector bytes
 * and the SVG text on it together.
 */
package com.evmevik.burin.desktop;

import com.evmevik.burin.desktop.model.VectorPasteboard;
import com.evmevik.burin.desktop.platform.FxImages;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;

/// The desktop system `VectorPasteboard`, backed by the JavaFX `Clipboard`. Vectors travel on an opaque Burin
/// data format (`com.burin.vectors`), while plain text carries an SVG rendering for other apps. Images on the
/// clipboard are read back as PNG data.
final class FxPasteboard implements VectorPasteboard {
    private static final DataFormat vectorsFormat = format();

    /**
     * Reuses an already registered format, because constructing a `DataFormat` with an id that is
     * already taken throws `IllegalArgumentException`.
     */
    private static DataFormat format() {
        DataFormat f = DataFormat.lookupMimeType("com.burin.vectors");
        return f != null ? f : new DataFormat("com.burin.vectors");
    }

    @Override public byte[] vectors() {
        Clipboard cb = Clipboard.getSystemClipboard();
        if (!cb.hasContent(vectorsFormat)) return null;
        Object o = cb.getContent(vectorsFormat);
        if (o instanceof byte[] b) return b;
        // Reading through a duplicate leaves the shared buffer's position untouched, so a second
        // paste still sees every byte.
        if (o instanceof ByteBuffer buf) { ByteBuffer d = buf.duplicate(); byte[] out = new byte[d.remaining()]; d.get(out); return out; }
        return null;
    }

    @Override public String string() {
        Clipboard cb = Clipboard.getSystemClipboard();
        return cb.hasString() ? cb.getString() : null;
    }

    @Override public List<Path> files() {
        Clipboard cb = Clipboard.getSystemClipboard();
        // Returns an empty list rather than null, unlike the other getters.
        if (!cb.hasFiles()) return List.of();
        List<Path> out = new ArrayList<>();
        for (File f : cb.getFiles()) out.add(f.toPath());
        return out;
    }

    @Override public ImageData bitmap() {
        Clipboard cb = Clipboard.getSystemClipboard();
        if (cb.hasImage() && cb.getImage() != null)
            return new ImageData(FxImages.png(cb.getImage()), "Pasted image");
        return null;
    }

    @Override public void write(byte[] vectors, String svg) {
        Map<DataFormat, Object> content = new HashMap<>();
        content.put(vectorsFormat, ByteBuffer.wrap(vectors));
        content.put(DataFormat.PLAIN_TEXT, svg);
        Clipboard.getSystemClipboard().setContent(content);
    }
}
