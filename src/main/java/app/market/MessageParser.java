/*
 * Splits one incoming message into orders and positions. The constructor groups the normalized
 * tokens by the given field ids and then sorts each group. A group carrying the server-id tag
 * becomes an Order: its leg groups are folded into child orders, and its price code is reported to
 * the SSO listener when one is set. Otherwise, a group carrying the partition-row-id tag becomes a
 * Position. All results are built once in the constructor and read through the getters.
 */
package app.market;

import app.LogUtils;
import app.ObjectVector;

import java.util.ArrayList;
import java.util.List;

import messages.FixToken;
import messages.Message2;
import messages.MessageProxy;
import messages.core.FixTag;
import messages.core.FixTags;
import pricing.MarketRecordCache;
import pricing.SsoListener;
import pricing.TradingControl;

public class MessageParser {

  /**
   * Marks a group as a position row; it is checked only after the order tag.
   */
  public static final int POSITION_FIELD_ID = messages.core.FixTags.partitionRowId.getTag();
  /**
   * Marks a group as an order; a group carrying both tags is treated only as an order.
   */
  public static final int ORDER_FIELD_ID = messages.core.FixTags.serverId.getTag();
  /**
   * Created by addPosition on first use, so it stays null when the message held no position
   * groups.
   */
  private List<Position> nestedPositions;
  private final List<Order> orders;
  private final boolean accountFlag;
  private final MessageProxy message;

  public MessageParser(MessageProxy message, int[] fieldIds) {
    this.orders = new ArrayList<>();
    ObjectVector vectors = messages.MessageParser.groupByTagsOrdered(fieldIds, message.getNormalized(), false);
    // True when requestId reads as a non-null integer from the message's top-level fields,
    // whatever that integer is.
    this.accountFlag = messages.core.FixTags.requestId.readInteger(message.getFields()) != null;
    // Looked up once per message; when it is null, orders are still collected but nobody is
    // notified of their price codes.
    SsoListener listener = TradingControl.getInstance().getSsoListener();
    for (int index = 0; index < vectors.size(); index++) {
      ObjectVector group = (ObjectVector) vectors.get(index);
      if (containsTag(group, ORDER_FIELD_ID)) {
        Order order = new Order();
        fillOrder(group, order);
        this.orders.add(order);
        if (listener != null) {
          listener.onMessage(order.getPriceCode());
        }
      } else if (findValue(group, POSITION_FIELD_ID) != null) {
        Position pos = new Position();
        fillFields(group, pos);
        addPosition(pos);
      }
    }
    this.message = message;
  }

  public MessageProxy getMessage() {
    return this.message;
  }

  public List<Order> getOrders() {
    return this.orders;
  }

  public List<Position> getNestedPositions() {
    return this.nestedPositions;
  }

  public boolean isAccountFlag() {
    return this.accountFlag;
  }

  private void addPosition(Position pos) {
    if (this.nestedPositions == null) {
      this.nestedPositions = new ArrayList<>();
    }
    this.nestedPositions.add(pos);
  }

  /**
   * Tokens whose definition flags equal 16 belong to leg groups. A legConidex token closes any
   * open leg buffer into a child order and opens a new buffer. Other flagged tokens join the open
   * buffer, or are dropped if none is open yet. For example, the tokens legConidex A, x,
   * legConidex B, y yield two children, [A, x] and [B, y]. A bboExchangeMap value goes to
   * MarketRecordCache instead of the order, and unknown tags are logged and skipped.
   */
  private static void fillOrder(ObjectVector fields, Order order) {
    List<FixToken> buffer = null;
    for (FixToken token : (Iterable<FixToken>) fields) {
      int fixId = token.getTag();
      FixTags.TagDefinition head = FixTags.resolveTag(fixId);
      if (head != null) {
        if (16 == head.getFlags()) {
          if (head == messages.core.FixTags.legConidex) {
            if (buffer != null) {
              addRepeatingGroup(buffer, order);
            }
            buffer = new ArrayList<>();
            buffer.add(token);
          } else if (buffer != null) {
            buffer.add(token);
          }
        } else if (messages.core.FixTags.bboExchangeMap.equals(head)) {
          MarketRecordCache.registerOptions(token.getValue());
        } else {
          order.addField(head.parseValue(token.getValue()));
        }
      } else {
        LogUtils.logFailure("FixTag for fixId=" + fixId + " not found");
      }
    }
    // Flushes the last leg group, since no later legConidex token will close it.
    if (buffer != null) {
      addRepeatingGroup(buffer, order);
    }
  }

  /**
   * Used for positions: every resolvable token becomes a field, with no leg-group handling.
   */
  private static void fillFields(ObjectVector values, Message2 target) {
    for (FixToken token : (Iterable<FixToken>) values) {
      int fixId = token.getTag();
      FixTags.TagDefinition field = FixTags.resolveTag(fixId);
      if (field != null) {
        target.addField(field.parseValue(token.getValue()));
      } else {
        LogUtils.logFailure("FixTag for fixId=" + fixId + " not found");
      }
    }
  }

  /**
   * Builds a child Order linked to target. Each token is parsed with the aliased definition when
   * tagAliases has one for its tag, and with the tag's own definition otherwise. The child is
   * filed under its conid hash, so a later leg with the same hash replaces an earlier one.
   */
  private static void addRepeatingGroup(List<FixToken> values, Order target) {
    FixTag alias;
    Order child = new Order(target);
    for (FixToken token : values) {
      FixTags.TagDefinition field = FixTags.findRegisteredTag(token.getTag());
      FixTags.TagDefinition mapped = messages.core.FixTags.tagAliases.get(field);
      String value = token.getValue();
      if (mapped != null) {
        alias = mapped.parseValue(value);
      } else {
        alias = field.parseValue(value);
      }
      child.addField(alias);
    }
    // Has to follow the field loop, because loadContract reads the child's conidex key.
    child.loadContract();
    target.getChildren().put(Integer.valueOf(child.getKeyHash()), child);
  }

  /**
   * Returns the value of the first token with the tag, or null when no token has it.
   */
  private static String findValue(ObjectVector values, int fieldId) {
    for (FixToken token : (Iterable<FixToken>) values) {
      if (token.getTag() == fieldId) {
        return token.getValue();
      }
    }
    return null;
  }

  private static boolean containsTag(ObjectVector values, int fieldId) {
    return findValue(values, fieldId) != null;
  }
}
