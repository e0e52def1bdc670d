/*
 * Holds one image entry of a package manifest: href, id, media type and properties, plus a public
 * file name and applied flag. Either constructor fills only part of the fields, so the rest stay
 * null.
 */
package kr.co.galnetra.epub.solution.opf;

public class ManifestImageRow {
    String href;
    String id;
    String mediaType;
    String properties;
    public String fileName;
    /**
     * Public, mutable and false by default; nothing in this class reads or sets it.
     */
    public boolean applied = false;

    /**
     * Leaves id, mediaType and properties null, so those getters return null for rows built this
     * way.
     */
    public ManifestImageRow(String fileName, String href) {
        this.fileName = fileName;
        this.href = href;
    }

    /**
     * Leaves fileName null.
     */
    public ManifestImageRow(String href, String id, String mediaType, String properties) {
        this.href = href;
        this.id = id;
        this.mediaType = mediaType;
        this.properties = properties;
    }

    public String getHref() {
        return this.href;
    }

    public String getId() {
        return id;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // fileName and applied are not part of this text.
        return "ManifestImageRow{" +
                "href='" + href + '\'' +
                ", id='" + id + '\'' +
                ", mediaType='" + mediaType + '\'' +
                ", properties='" + properties + '\'' +
                '}';
    }
}
