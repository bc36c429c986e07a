/*
 * Holds one downloaded ad image for a symbol: its raw bytes, its MIME type and its creation time
 * in milliseconds since the epoch. PairedAdBrowser reads getTimestampText back from the stored
 * image and sends it with the next download of that symbol.
 */
package ads;

import chart.DateFormatters;

import java.util.Date;

public class AdImage {

    private String symbol;
    private byte [] imageData;
    private String mime;
    private long timestamp;


    public byte[] getImageData() {
        return imageData;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getMime() {
        return mime;
    }

    /**
     * Every image counts as valid, so ImageStore.add stores each image it is given.
     */
    public boolean isValid() {
        return true;
    }

    public AdImage(String symbol, byte[] imageData, String mime, long timestamp) {
        this.symbol = symbol;
        this.imageData = imageData;
        this.mime = mime;
        this.timestamp = timestamp;
    }

    public String getTimestampText() {
        return DateFormatters.TIMESTAMP_FORMAT.format(new Date(timestamp));
    }

    @Override
    public String toString() {
        // Gives the symbol and MIME type but leaves out the image bytes and the timestamp.
        return new StringBuffer()
            .append("AdImage:")
            .append(symbol)
            .append(" mime=").append(mime)
            .toString();
    }
}
