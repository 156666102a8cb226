/*
 * One emoticon cache record of CachedImageGrid. A full record has the image key, its space-separated keywords,
 * a description and the square block of ARGB pixels. An alias record, saved under one keyword,
 * has pixels null and key naming the store of the full record.
 */
package unnamed;

public class CacheRecord {
    public String key;
    public String keywords;
    public String description;
    public int[] pixels;

    /**
     * Empty record that CachedImageGrid.deserialize fills field by field.
     */
    public CacheRecord() {
    }

    public CacheRecord(String key, String keywords, String description, int[] pixels) {
        this.key = key;
        this.keywords = keywords;
        this.description = description;
        this.pixels = pixels;
    }
}
