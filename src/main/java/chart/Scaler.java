/*
 * Maps long source values linearly onto a pixel range and back, with an optional mirror inside the
 * target range, a drag offset and a zoom anchored at the target maximum. toPixel and toPixelFloat
 * apply offset, zoom and flip in that order, and toValue undoes them in reverse. Long.MAX_VALUE in
 * and Integer.MAX_VALUE or Float.MAX_VALUE act as "no value" sentinels. Drag and zoom are mutable
 * state that withSource carries over to a new source range and that restoreState reloads from a
 * ChartScale.
 */
package chart;

public class Scaler {

    private float dragOffset;
    private float zoom = 1.0f;

    private final boolean flipped;
    private final double srcMin;
    private final double srcMax;
    private final long trgMin;
    private final long trgMax;
    private final double scale;

    public Scaler(double sourceMin, double sourceMax, long targetMin, long targetMax, boolean flip) {
        this.flipped = flip;
        this.srcMin = sourceMin;
        this.srcMax = sourceMax;
        this.trgMin = targetMin;
        this.trgMax = targetMax;
        // An empty source range would divide by zero, so the scale falls back to the target span.
        // Example: source 0..100 and target 0..400 give a scale of 4.0.
        this.scale = sourceMax == sourceMin ? targetMax - targetMin : (targetMax - targetMin) / (sourceMax - sourceMin);
    }

    public double getSrcMin() {
        return this.srcMin;
    }

    public double getSrcMax() {
        return this.srcMax;
    }

    public long getTrgMax() {
        return this.trgMax;
    }

    public float getZoom() {
        return this.zoom;
    }

    public Scaler(double sourceMin, double sourceMax, long targetMin, long targetMax) {
        this(sourceMin, sourceMax, targetMin, targetMax, false);
    }

    public int toPixel(long value) {
        int scaledValue = Integer.MAX_VALUE;
        if (value != Long.MAX_VALUE) {
            scaledValue = (int) toPixelExact(value);
            if (this.flipped) {
                // Mirrors inside the target range: with target 0..400, an exact pixel of 100
                // becomes 300.
                scaledValue = (int) ((this.trgMax - scaledValue) + this.trgMin);
            }
        }
        return scaledValue;
    }

    private double toPixelExact(long value) {
        double scaledValue = ((value - this.srcMin) * this.scale) + this.trgMin + this.dragOffset;
        if (this.zoom != 1.0f) {
            // Zoom keeps trgMax fixed and stretches distances from it: with trgMax 400 and zoom 2,
            // an exact 300 becomes 200.
            scaledValue = ((scaledValue - this.trgMax) * this.zoom) + this.trgMax;
        }
        return scaledValue;
    }

    public float toPixelFloat(long value) {
        // This is Integer.MAX_VALUE as a float, matching the sentinel toPixel returns for a
        // missing value.
        float scaledValue = 2.1474836E9f;
        if (value != Long.MAX_VALUE) {
            double res = toPixelExact(value);
            scaledValue = (float) res;
            if (this.flipped) {
                scaledValue = ((float) this.trgMax) - scaledValue + ((float) this.trgMin);
            }
        }
        return scaledValue;
    }

    /**
     * Undoes toPixel step by step in reverse order: unflip, unzoom, then remove the drag offset
     * and trgMin, divide by scale, add srcMin and round to the nearest long.
     */
    public long toValue(float pixel) {
        long scaledValue = Long.MAX_VALUE;
        if (pixel != Float.MAX_VALUE) {
            if (this.flipped) {
                pixel = (((float) this.trgMax) - pixel) + ((float) this.trgMin);
            }
            if (this.zoom != 1.0f) {
                pixel = ((pixel - ((float) this.trgMax)) / this.zoom) + ((float) this.trgMax);
            }
            scaledValue = Math.round((((pixel - this.dragOffset) - ((float) this.trgMin)) / this.scale) + this.srcMin);
        }
        return scaledValue;
    }

    @Override
    public String toString() {
        return "Scaler[scale=" + this.scale + ", srcMin=" + this.srcMin + ", srcMax=" + this.srcMax + ", trgMin=" + this.trgMin + ", trgMax=" + this.trgMax + ", flip=" + this.flipped + ", dragOffset=" + this.dragOffset + "]";
    }

    /**
     * Keeps the target range, flip, drag and zoom, and takes only the new source range from the
     * style.
     */
    public Scaler withSource(ChartStyle style) {
        Scaler scaler = new Scaler(style.getSrcMin(), style.getSrcMax(), this.trgMin, this.trgMax, this.flipped);
        scaler.dragOffset = this.dragOffset;
        scaler.zoom = this.zoom;
        return scaler;
    }

    public void restoreState(ChartScale chartScale) {
        this.dragOffset = chartScale.getDragOffset();
        this.zoom = chartScale.getZoom();
    }

    public void dragBy(float dragBy) {
        this.dragOffset += dragBy;
    }

    /**
     * Gives pixels per source unit after zoom; SeriesLayout halves it as the half-width of one
     * point.
     */
    public float getEffectiveScale() {
        return (float) (this.scale * this.zoom);
    }

}
