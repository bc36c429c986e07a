package atws.shared.activity.partitions;

/**
 * Types of rows in the partitions table.
 */
public enum PartitionType {
    POSITION(0),
    LEG(1),
    CASH(2),
    SUBSECTION(3),
    SECTION(4),
    PIE(5),
    WIZARD(6);

    /**
     * Set once per constant and never read here.
     */
    private int code;

    PartitionType(int code) {
        this.code = code;
    }
}
