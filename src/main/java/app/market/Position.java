/*
 * Represents one partition row of a position tree, reading its values through FixTags definitions.
 * addField and copyFrom both pass through applyUpdate. As a result, the packed
 * partitionedPositionData string is parsed into this row's PositionDetails each time that field is
 * added or copied in. Child rows are kept in a list created on the first addChild.
 */
package app.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Position extends messages.Message2 {

  /**
   * Null until the first addChild call.
   */
  private List<Position> children;
  private final PositionDetails details = new PositionDetails();

  public Position() {
    super("");
  }

  public List<Position> getChildren() {
    return children;
  }

  public PositionDetails getDetails() {
    return details;
  }

  public String getPath() {
    return messages.core.FixTags.partitionRowId.readValue(this);
  }

  public Integer getSideCode() {
    return messages.core.FixTags.partitionRowType.readInteger(this);
  }

  public Integer getOpenFlag() {
    return messages.core.FixTags.expanded.readInteger(this);
  }

  public Integer getTypeCode() {
    return messages.core.FixTags.partitionRowSubType.readInteger(this);
  }

  public Integer getStatusCode() {
    return messages.core.FixTags.portfolioHolder.readInteger(this);
  }

  /**
   * Display name and code come from the parsed details rather than from the row's fields.
   */
  public String getDisplayName() {
    return this.details.getBrokerClientLimit();
  }

  public String getDisplayCode() {
    return this.details.getClientLimit();
  }

  public String getCurrency() {
    return messages.core.FixTags.parentOrderId.readValue(this);
  }

  public String getAccountName() {
    return messages.core.FixTags.contractDescription1.readValue(this);
  }

  public String getDescription() {
    return messages.core.FixTags.account.readValue(this);
  }

  public String getFormattedText() {
    return messages.core.FixTags.partitionedPositionData.readValue(this);
  }

  public boolean isOpen() {
    return isFlagSet(getOpenFlag());
  }

  public boolean isClosed() {
    return isFlagSet(getStatusCode());
  }

  /**
   * True only for exactly 1; null or any other number gives false.
   */
  private static boolean isFlagSet(Integer value) {
    return value != null && value == 1;
  }

  /**
   * Maps partitionRowSubType to an AccountType; null when the tag is absent or the code is neither
   * 1 nor 2.
   */
  public AccountType getAccountType() {
    Integer value = getTypeCode();
    if (value != null) {
      return AccountType.fromCode(value);
    }
    return null;
  }

  public boolean isAccount() {
    return getAccountType() == AccountType.ACCOUNT;
  }

  public boolean isAllPositions() {
    return getAccountType() == AccountType.ALL_POSITIONS_BY_CONTRACT;
  }

  @Override
  public void addField(messages.core.FixTag field) {
    super.addField(field);
    applyUpdate(field);
  }

  public void addChild(Position child) {
    if (this.children == null) {
      this.children = new ArrayList<>();
    }
    this.children.add(child);
  }

  /**
   * Replaces fields from source one at a time and re-parses details for each field. Fields absent
   * from source stay, and detail keys missing from the new data keep their old values.
   */
  public void copyFrom(Position source) {
    Vector<messages.core.FixTag> fields = source.getFields();
    int count = fields.size();
    for (int index = 0; index < count; index++) {
      messages.core.FixTag field = fields.elementAt(index);
      replaceField(field);
      applyUpdate(field);
    }
  }

  /**
   * Only a partitionedPositionData field changes details, and its value is read through the
   * StringTag cast.
   */
  public void applyUpdate(messages.core.FixTag field) {
    if (field.getDefinition() == messages.core.FixTags.partitionedPositionData) {
      String value = ((messages.core.StringTag) field).getValue();
      this.details.update(SnapshotTracker.parseParams(value));
    }
  }

  public static enum AccountType {
    ACCOUNT(1),
    ALL_POSITIONS_BY_CONTRACT(2);

    private final int code;

    AccountType(int value) {
      this.code = value;
    }

    /**
     * Linear search over the constants; a code with no match gives null.
     */
    public static AccountType fromCode(int code) {
      for (AccountType type : values()) {
        if (type.code == code) {
          return type;
        }
      }
      return null;
    }
  }
}
