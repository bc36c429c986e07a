/*
 * Parses a subscribe message that carries a list of notifications. Items in the ERROR_TYPE array
 * become NotificationMessage objects through the subclass's parseItem, and other arrays go to the
 * base handler. The command, read after parsing, becomes the message type.
 */
package app.core.message;

import static app.core.protocol.MessageTypes.ERROR_TYPE;
import static app.core.protocol.MessageTypes.SESSION_TYPE;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import app.core.model.JsonProperty;
import app.core.model.JsonProperty.ArrayProperty;
import app.core.model.TypedKey;

abstract class ItemListRequest extends SubscribeRequestBase {

  private static final JsonProperty<?>[] fields = { SESSION_TYPE, ERROR_TYPE };
  /**
   * Left null until getItemList creates it, so items added during the super constructor survive.
   * The copy-on-write list lets readers iterate while items are being added.
   */
  private List<NotificationMessage> items;

  private final TypedKey categoryType;

  @Override
  protected JsonProperty<?>[] getFields() {
    return fields;
  }

  public List<NotificationMessage> getItems() {
    return getItemList();
  }

  @Override
  public TypedKey getType() {
    return this.categoryType;
  }


  protected ItemListRequest(final int version, final JSONObject msg) {
    super(version, msg);
    this.categoryType = getSubtype();
  }

  @Override
  public void handleArrayProperty(final ArrayProperty array, final JSONObject item) {
    if (array == ERROR_TYPE) {
      final NotificationMessage m = parseItem(item);
      getItemList().add(m);
    } else {
      super.handleArrayProperty(array, item);
    }
  }


  protected List<NotificationMessage> getItemList() {
    if (this.items == null) {
      this.items = new CopyOnWriteArrayList<>();
    }
    return this.items;
  }

  protected abstract NotificationMessage parseItem(JSONObject msg);


}
