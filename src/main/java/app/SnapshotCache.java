package app;

import java.util.Hashtable;

import messages.Message2;
import messages.core.FixTag;
import messages.core.FixTags;
import app.order.OrdersResponse;
import app.order.StatusListener;

public abstract class SnapshotCache {
  protected Hashtable orders;
  private StatusListener listener;

  protected abstract BaseDataRecord createRecord(Message2 message);

  protected abstract void onOrderRemoved(Object accountKey);

  protected StatusListener getListener() {
    return this.listener;
  }

  public Hashtable getOrders() {
    return this.orders;
  }

  public Object convertMessage(Message2 message) {
    return messages.core.FixTags.orderId.getValue(message);
  }

  protected boolean needsSnapshot() {
    return false;
  }

  protected void setListener(StatusListener statuslistener) {
    this.listener = statuslistener;
  }

  protected void onUpdate(OrdersResponse ordersresponse) {
    StatusListener statuslistener = this.listener;
    if (null != statuslistener) {
      boolean flag = true;
      ObjectVector objectvector = ordersresponse.getOrders();
      int i = objectvector.size();
      ObjectVector objectvector1 = new ObjectVector();
      if (!ordersresponse.isAccountPresent() && (!this.needsSnapshot() || null != this.orders)) {
        flag = false;
      }
      if (flag) {
        this.orders = new Hashtable();
        this.buildSnapshot(objectvector, i, objectvector1);
      } else {
        this.applyUpdates(objectvector, objectvector1);
      }
      if (null != this.orders) {
        statuslistener.onStatus(objectvector1, flag);
      }
    }
  }

  protected void applyUpdates(ObjectVector objectvector, ObjectVector objectvector1) {
    if (objectvector.size() != 1) {
      LogUtils.logFailure(" For NOT snapshot received more than one update [" + objectvector + "]");
    } else if (null == this.orders) {
      LogUtils.logValue("Orders update skipped, snapshot is not recieved yet", true);
    } else {
      this.collectMessage(objectvector1, (Message2) objectvector.get(0));
    }

  }

  protected void collectMessage(ObjectVector objectvector, Message2 message2) {
    this.addMessage(objectvector, message2, true);
  }

  protected void addMessage(ObjectVector objectvector, Message2 message2, boolean flag) {
    // A message carrying a single field removes the order
    if (this.hasSingleKey(message2)) {
      Object object = this.convertMessage(message2);
      this.remove(object);
      objectvector.add(object);
    } else {
      Object object = this.applyOrder(message2, flag);
      objectvector.add(object);
      this.onOrderRemoved(object);
    }
  }

  private boolean hasSingleKey(Message2 message) {
    ObjectVector tags = message.getFields();
    if (tags.size() == 1) {
      return true;
    }

    int count = 0;
    for (int i = 0; i < tags.size(); i++) {
      if ((FixTag) tags.get(i) != null) {
        count++;
      }
      if (count > 1) {
        break;
      }
    }
    return count == 1;
  }

  protected void buildSnapshot(ObjectVector updates, int index, ObjectVector result) {
    for (int i = 0; i < index; i++) {
      Message2 message = (Message2) updates.get(i);
      BaseDataRecord record = createRecord(message);
      Object recordId = record.getRecordIdObject();
      this.orders.put(recordId, record);
      result.add(recordId);
    }
    this.onOrderRemoved((Object) null);
  }

  protected void remove(Object object) {
    this.orders.remove(object);
  }

  private Object applyOrder(Message2 message, boolean flag) {
    if (null == this.orders) {
      this.orders = new Hashtable();
    }
    Object recordId = this.convertMessage(message);
    BaseDataRecord orderRecord = (BaseDataRecord) this.orders.get(recordId);
    BaseDataRecord newRecord = createRecord(message);
    if (null != orderRecord) {
      ObjectVector tags = orderRecord.getFieldVector();
      int tagsIndex = tags.size();
      for (int i = 0; i < tagsIndex; i++) {
        FixTag fixTag = (FixTag) tags.get(i);
        FixTag found = message.getField((FixTags.FixTag) fixTag.getDefinition());
        Object field = found != null ? found.getValue() : null;
        if (isEmptyValue(field)) {
          message.addField(fixTag);
        }
      }
      newRecord.mergeFrom(orderRecord);
    } else if (flag) {
      ObjectVector required = getRequiredTags();
      if (null != required) {
        int requiredSize = required.size();
        for (int i = 0; i < requiredSize; i++) {
          FixTags.FixTag fixTag = (FixTags.FixTag) required.get(i);
          Object value = message.getField(fixTag);
          if (value == null) {
            LogUtils.logFailure("Got update with incomplete order data (orderId=" + recordId + "): missed required tag " + fixTag + ", order message: " + message);
            break;
          }
        }
      }
    }
    this.orders.put(recordId, newRecord);
    return recordId;
  }

  protected ObjectVector getRequiredTags() {
    return null;
  }

  private static boolean isEmptyValue(Object obj) {
    if (obj instanceof Double) {
      return LogUtils.isZeroOrMaxValue((Double) obj);
    } else if (obj instanceof Integer) {
      return LogUtils.isZeroOrMaxInt((Integer) obj);
    } else if (obj instanceof Long) {
      return LogUtils.isZeroOrMaxLong((Long) obj);
    } else if (obj instanceof Character) {
      Character characterValue = (Character) obj;
      return characterValue.charValue() == '\u0000';
    } else if (obj instanceof String) {
      return LogUtils.isBlank((String) obj);
    }
    return obj == null;
  }

  public BaseDataRecord getOrder(Object key) {
    Hashtable ordersTable = this.orders;
    return ordersTable == null ? null : (BaseDataRecord) ordersTable.get(key);
  }
}
