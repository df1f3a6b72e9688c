package com.evmevik.burin.plugin.crv;

import com.evmevik.burin.core.WoodSpecies;

import java.util.Locale;

/**
 * Reads and maps a project's stock material name. The name is the first CString
 * within 128 bytes after the `LevelEffectDefault` tag.
 */
final class CRVMaterial {
  private CRVMaterial() {}

  private static final byte[] TAG = CRVBytes.ascii("LevelEffectDefault");
  private static final byte[] CSTRING = CRVBytes.bytes(0xFF, 0xFE, 0xFF);

  /** The project's stock material name, or null when it is not stored. */
  static String name(byte[] objects) {
    // Only the first tag is used.
    int tag = CRVBytes.indexOf(objects, TAG, 0, objects.length);
    if (tag < 0) return null;
    int from = tag + TAG.length;
    int end = Math.min(objects.length, from + 128);
    // Only the mark must start inside the window; the string itself may run past it.
    int s = CRVBytes.indexOf(objects, CSTRING, from, end);
    CRVBytes.Str name = s < 0 ? null : CRVBytes.mfcString(objects, s);
    if (name == null) return null;
    String trimmed = name.value().strip();
    // A blank name counts as not stored.
    return trimmed.isEmpty() ? null : trimmed;
  }

  /**
   * Maps a stock material name to the catalog's species; null when the name
   * names nothing the catalog models.
   */
  static WoodSpecies species(String name) {
    // Locale.ROOT keeps matching independent of the default locale.
    String n = name.toLowerCase(Locale.ROOT);
    // Order matters: more specific names are tested first, so "white oak" is not taken as red oak,
    // "aromatic cedar" not as western red cedar, and "baltic birch plywood" not as birch.
    if (has(n, "mdf")) return WoodSpecies.mdf;
    if (has(n, "plywood", "baltic")) return WoodSpecies.balticBirchPlywood;
    if (has(n, "maple")) return WoodSpecies.hardMaple;
    if (has(n, "walnut")) return WoodSpecies.blackWalnut;
    if (has(n, "cherry")) return WoodSpecies.cherry;
    if (has(n, "white oak")) return WoodSpecies.whiteOak;
    if (has(n, "oak")) return WoodSpecies.redOak;
    if (has(n, "aromatic")) return WoodSpecies.aromaticCedar;
    if (has(n, "cedar")) return WoodSpecies.westernRedCedar;
    if (has(n, "pine")) return WoodSpecies.pine;
    if (has(n, "poplar")) return WoodSpecies.poplar;
    if (has(n, "hickory")) return WoodSpecies.hickory;
    if (has(n, "birch")) return WoodSpecies.birch;
    if (has(n, "ash")) return WoodSpecies.ash;
    if (has(n, "mahogany")) return WoodSpecies.mahogany;
    if (has(n, "teak")) return WoodSpecies.teak;
    if (has(n, "zebra")) return WoodSpecies.zebrawood;
    if (has(n, "padauk", "padouk")) return WoodSpecies.padauk;
    if (has(n, "purpleheart", "purple heart")) return WoodSpecies.purpleheart;
    return null;
  }

  private static boolean has(String n, String... words) {
    for (String w : words) if (n.contains(w)) return true;
    return false;
  }
}
