/*
 * Decodes and wraps the server's license list. fromNode reads the licenses array through
 * LicenseEntry.fromNode, and each entry reads its devices array through DeviceInfo.fromNode. A
 * missing array at either level raises a DecodingError rather than becoming an empty list. The
 * nested deserializer routes Jackson decoding through the same fromNode. hasPerpetualLicense
 * answers whether any usable perpetual entry is present.
 */
package com.evmevik.burin.core.licensing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.evmevik.burin.core.catalog.CatalogJson;

import java.util.List;

/** The server's license list: one entry per license. */
@JsonDeserialize(using = LicenseList.LicenseListDeserializer.class)
public record LicenseList(List<LicenseList.LicenseEntry> licenses) {

    public LicenseList {
        // Stores an unmodifiable copy; List.copyOf throws if the list or any element is null.
        licenses = List.copyOf(licenses);
    }

    public boolean hasPerpetualLicense() {
        // Both conditions must hold on the same entry, so a perpetual license that is not usable
        // does not count, and an empty list returns false.
        for (LicenseEntry entry : licenses)
            if (entry.kind().equals("perpetual") && entry.usable())
                return true;
        return false;
    }

    public static LicenseList fromNode(JsonNode node) {
        // A null result means the licenses key was absent and is reported as a decoding error, not
        // read as no licenses.
        var licenses = CatalogJson.optArray(node, "licenses",
                LicenseEntry::fromNode);
        if (licenses == null)
            throw new CatalogJson.DecodingError("No value for key \"licenses\".");
        return new LicenseList(licenses);
    }

    public List<LicenseEntry> licenseList() {
        return licenses;
    }

    /** One device on a license, as shown in the list. */
    public record DeviceInfo(String installationId, 
                              String deviceName, 
                              String platform, 
                              String appVersion) {

        public static DeviceInfo fromNode(JsonNode node) {
            return new DeviceInfo(CatalogJson.string(node, "installationId"),
                    CatalogJson.string(node, "deviceName"),
                    CatalogJson.string(node, "platform"),
                    CatalogJson.string(node, "appVersion"));
        }

        public String installationId() {
            return installationId;
        }

        public String deviceName() {
            return deviceName;
        }

        public String platform() {
            return platform;
        }

        public String appVersion() {
            return appVersion;
        }
    }

    public record LicenseEntry(String id, 
                                String kind, 
                                Integer majorVersion, 
                                String status, 
                                boolean usable, 
                                int seats, 
                                List<DeviceInfo> devices) {

        public LicenseEntry {
            devices = List.copyOf(devices);
        }

        public static LicenseEntry fromNode(JsonNode node) {
            var devices = CatalogJson.optArray(node, "devices",
                    DeviceInfo::fromNode);
            if (devices == null)
                throw new CatalogJson.DecodingError("No value for key \"devices\".");
            // majorVersion is read with the optional reader and may be null; every other field
            // goes through a required reader.
            return new LicenseEntry(CatalogJson.string(node, "id"),
                    CatalogJson.string(node, "kind"),
                    CatalogJson.optInteger(node, "majorVersion"),
                    CatalogJson.string(node, "status"),
                    CatalogJson.bool(node, "usable"),
                    CatalogJson.integer(node, "seats"),
                    devices);
        }
    }

    static final class LicenseListDeserializer extends CatalogJson.NodeDeserializer<LicenseList> {
        LicenseListDeserializer() {
            super(LicenseList.class, LicenseList::fromNode);
        }
    }
}
