package com.evmevik.burin.desktop.model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * A vector clipboard the app drives, abstracted so the copy/paste pipeline is testable without the live system clipboard.
 *
 * Makivo shapes and text ride both a native payload and an SVG string: within Makivo the native payload round-trips exactly,
 * while other apps fall back to the SVG.
 *
 * Besides vectors, the clipboard carries text ({@link #string}), copied files ({@link #files}) and a pasted bitmap ({@link #bitmap}).
 * {@link #image()} prefers an image file among the copied files and only falls back to the bitmap when no files are present.
 */
public interface VectorPasteboard {
    /**
     * An image picked up off the clipboard: the raw encoded bytes plus a display name.
     * @param data bytes as copied, with no re-encoding
     * @param name display name
     */
    record ImageData(byte[] data, String name) {}
    /** Makivo's native clipboard payload, or {@code null} if the clipboard doesn't hold one. */
    byte[] vectors();
    /** The SVG-text fallback for pasting into other apps, or {@code null}. */
    String string();
    /** Write both payloads (the native vectors and their SVG mirror) to the clipboard. */
    void write(byte[] vectors, String svg);
    /**
     * Files on the clipboard (a file manager's copied files), empty by default.
     */
    default List<Path> files() { return List.of(); }
    /**
     * A raw bitmap carried directly rather than as a file, such as a screenshot.
     * Use {@link #image()}, which applies the priority between files and this bitmap.
     * @return the bitmap, or {@code null} if none is present
     */
    default ImageData bitmap() { return null; }

    /**
     * The image on the pasteboard: the first image file when files are present, otherwise the raw bitmap.
     * @return the image bytes, or {@code null} if no image is present or the file can't be read
     */
    default ImageData image() {
        // Present files take priority: when only non-image files are copied, the result is null
        // even if a bitmap exists.
        var files = files();
        if (!files.isEmpty()) {
            for (var file : files) {
                if (!LaserJobs.isImageFile(file)) continue;
                // The first image file decides: if it can't be read, the result is null and later
                // image files are not tried.
                try { return new ImageData(Files.readAllBytes(file), file.getFileName().toString()); }
                catch (java.io.IOException e) { return null; }
            }
            return null;
        }
        return bitmap();
    }
    /**
     * The first copied file with an SVG extension.
     * @return the copied SVG file, or {@code null} if none is present
     */
    default Path svgFile() {
        for (var file : files()) {
            if (CarvingImport.extension(file).equals("svg")) return file;
        }
        return null;
    }

    /** An in-memory clipboard. */
    final class Memory implements VectorPasteboard {
        /**
         * Arrays are held by reference, not copied on write or read.
         */
        private byte[] vectors;
        private String string;
        private ImageData image;
        private List<Path> files = List.of();
        public byte[] vectors() { return vectors; }
        public String string() { return string; }
        public ImageData bitmap() { return image; }
        public List<Path> files() { return files; }
        /**
         * Leaves the bitmap and files untouched.
         */
        public void write(byte[] vectors, String svg) { this.vectors = vectors; this.string = svg; }
        /** Set plain text and clear the native side, as an external paste would. */
        public void setString(String s) { this.vectors = null; this.string = s; }
        /** Seed a pasted bitmap; {@code null} clears it. */
        public void setImage(byte[] data, String name) { this.image = (data == null ? null : new ImageData(data, name)); }
        /** Seed copied files (replacing any previous set); {@code null} or empty clears them. */
        public void setFiles(List<Path> files) { this.files = (files == null ? List.of() : List.copyOf(files)); }
        /** Clear the whole clipboard: no vectors, text, bitmap, or files. */
        public void clear() { this.vectors = null; this.string = null; this.image = null; this.files = List.of(); }
    }
}
