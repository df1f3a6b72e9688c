/*
 * Wraps a CatalogEntry with cloud-only fields, all decoded from one JSON object. fromJson reads
 * the entry from the same node, then reads the optional slug, creator handle, nested counts and
 * viewer blocks, and status, putting defaults in place of anything absent. The fields are public
 * and mutable, and copy rebuilds the design around entry.copy(). equals and hashCode compare all
 * seven fields.
 */
package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Objects;

/**
 * A shown cloud design: its {@link CatalogEntry} plus slug, creator, counts, the viewer's like
 * flag and the publication status.
 */
@JsonDeserialize(using = CloudDesign.Deser.class)
public final class CloudDesign {
	public CatalogEntry entry;
	/** The design's slug. */
	public String slug;
	public String creatorHandle;
	public int likes;
	public int downloads;
	/** The viewer block's like flag. */
	public boolean liked;
	/**
	 * Publication status; an absent field reads as "published".
	 */
	public String status;

	public CloudDesign(CatalogEntry entry, String slug, String creatorHandle, int likes, int downloads,
			boolean liked, String status) {
		this.entry = entry; this.slug = slug; this.creatorHandle = creatorHandle;
		this.likes = likes; this.downloads = downloads; this.liked = liked; this.status = status;
	}
	/**
	 * These are the defaults used when only an entry is known; fromJson falls back to the same
	 * values.
	 */
	public CloudDesign(CatalogEntry entry) { this(entry, "", "", 0, 0, false, "published"); }
	public CloudDesign copy() { return new CloudDesign(entry.copy(), slug, creatorHandle, likes, downloads, liked, status); }
	/** The design id, taken from its entry. */
	public String id() { return entry.id; }
	public static CloudDesign fromJson(JsonNode c) {
		var entry = CatalogEntry.fromJson(c);
		String slug = CatalogJson.optString(c, "slug");
		String creator = CatalogJson.optString(c, "creatorHandle");
		// Boxed so that a missing counts block or a missing count stays null until the final
		// defaults turn it into 0; for example, counts {likes: 3} gives likes 3 and downloads 0.
		Integer likes = null, downloads = null;
		if (CatalogJson.present(c, "counts")) {
			var counts = c.get("counts");
			likes = CatalogJson.optInteger(counts, "likes");
			downloads = CatalogJson.optInteger(counts, "downloads");
		}
		// Stays null when the viewer block or its liked field is absent, and that null then reads
		// as not liked.
		Boolean liked = null;
		if (CatalogJson.present(c, "viewer")) liked = CatalogJson.optBool(c.get("viewer"), "liked");
		String status = CatalogJson.optString(c, "status");
		// Missing values become empty strings, zero counts, not liked and status "published", the
		// same as in the one-argument constructor.
		return new CloudDesign(entry,
				slug == null ? "" : slug,
				creator == null ? "" : creator,
				likes == null ? 0 : likes,
				downloads == null ? 0 : downloads,
				liked != null && liked,
				status == null ? "published" : status);
	}

	static final class Deser extends CatalogJson.NodeDeserializer<CloudDesign> {
		Deser() { super(CloudDesign.class, CloudDesign::fromJson); }
	}

	@Override public boolean equals(Object o) {
		if (!(o instanceof CloudDesign b)) return false;
		return entry.equals(b.entry) && slug.equals(b.slug) && creatorHandle.equals(b.creatorHandle)
				&& likes == b.likes && downloads == b.downloads && liked == b.liked
				&& status.equals(b.status);
	}
	@Override public int hashCode() { return Objects.hash(entry, slug, creatorHandle, likes, downloads, liked, status); }
}
