/*
 * Opens the bot screen: builds an intent for the activity class the component provider supplies,
 * carries the origin, the record's conid and, when given, the order data, and starts it. Any
 * exception during this, including one from a null record, is logged with the origin rather than
 * thrown.
 */
package atws.shared.activity.bot;

import android.content.Context;
import android.content.Intent;

import app.LogUtils;

import atws.shared.activity.orderentry.OrderData;
import atws.shared.app2.ComponentLocator;

import pricing.MarketRecord;

public abstract class BotActivityLauncher {
    public static void launchBotActivity(Context context, String origin,
            MarketRecord marketRecord, OrderData orderData) {
        try {
            Intent intent = new Intent(context, ComponentLocator.getProvider().getBotActivityClass());
            intent.putExtra("bot_origin", origin);
            intent.putExtra("bot_conidex", marketRecord.getConid());
            if (orderData != null) {
                intent.putExtra("atws.bot.order.data", orderData);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtils.logValue(origin + ": couldn't open IBBotActivity " + e.getMessage(), true);
        }
    }
}
