/*
 * Bundles everything one design upload carries: title, summary, category, license, tags, file name
 * and bytes, PNG thumbnail, and width and height.
 */
package com.evmevik.burin.core.catalog;

import java.util.List;

/**
 * A design submission: its metadata, the design file and its PNG thumbnail.
 */
public record CloudSubmission(String title, String summary, String category, String license,
                              List<String> tags, String filename, byte[] file, byte[] thumbnailPNG,
                              double width, double height) {
	public CloudSubmission { tags = List.copyOf(tags); }
	public CloudSubmission(String title, String category, String license,
	                       String filename, byte[] file, byte[] thumbnailPNG) {
		// The short form leaves summary and tags empty and sets both sizes to 0.
		this(title, "", category, license, List.of(), filename, file, thumbnailPNG, 0, 0);
	}
}
