package com.evmevik.burin.core;

/**
 * The raster decode capability {@code GrayImage}'s import relies on. A decoder
 * can be registered to replace the default one.
 */
public interface ImageDecoder {
    /** Grayscale decode with the longest side clamped to {@code maxSide}; {@code null} when unreadable. */
    GrayImage decodeGray(byte[] data, int maxSide);

    /** The process-wide decoder; defaults to {@link PNGCodec}'s decoder. */
    static ImageDecoder current() { return Registered.decoder; }

    /** Installs a decoder; {@code null} restores the default. */
    static void register(ImageDecoder decoder) {
        // Passing null resets to the default, so current() never returns null through this path.
        Registered.decoder = decoder != null ? decoder : PNGCodec.decoder;
    }

    /** Holder keeps the mutable registration out of the interface's static side. */
    final class Registered {
        /**
         * The field is volatile so a registration on one thread is seen by decodes on others.
         */
        static volatile ImageDecoder decoder = PNGCodec.decoder;

        private Registered() {}
    }
}
