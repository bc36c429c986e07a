/*
 * Holds one pie-chart segment: a name, a color int, ready-formatted amount and percent text, and
 * the angle range that PieView draws.
 */
package atws.shared.activity.partitions;

public class PieSlice {
    private String amount;
    private String percent;
    private int color;
    private String name;
    /**
     * PieView sweeps from startAngle by endAngle minus startAngle degrees, so a start of 90 and an
     * end of 210 draws a 120-degree segment.
     */
    private float startAngle;
    private float endAngle;

    public String getAmount() {
        return amount;
    }

    public String getPercent() {
        return percent;
    }

    public int getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public float getEndAngle() {
        return endAngle;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public void setEndAngle(float endAngle) {
        this.endAngle = endAngle;
    }
}
