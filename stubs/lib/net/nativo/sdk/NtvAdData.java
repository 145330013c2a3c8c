/*
 * Stand-in for the Nativo SDK's NtvAdData (net.nativo.sdk), which no registry serves: the assets
 * of one native (sponsored content) ad.
 */
package net.nativo.sdk;

public final class NtvAdData {
    private final String title;
    private final String previewText;
    private final String previewImageUrl;
    private final String authorName;

    NtvAdData(String title, String previewText, String previewImageUrl, String authorName) {
        this.title = title;
        this.previewText = previewText;
        this.previewImageUrl = previewImageUrl;
        this.authorName = authorName;
    }

    public String getTitle() {
        return title;
    }

    public String getPreviewText() {
        return previewText;
    }

    public String getPreviewImageURL() {
        return previewImageUrl;
    }

    public String getAuthorName() {
        return authorName;
    }
}
