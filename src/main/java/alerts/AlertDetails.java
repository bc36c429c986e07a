package alerts;

import messages.MessageProxy;
import messages.core.FixTags;
import pricing.TradingControl;

/**
 * Request that loads one alert. The last parsed response is kept as details.
 */
public class AlertDetails extends AlertRequest {

    private boolean hasDetails;
    private AlertInfo details = null;

    public AlertDetails(String name) {
        super(name);
    }

    public AlertInfo getDetails() {
        return details;
    }
    

    public AlertDetails() {
        this("AlertDetails");
    }


    @Override
    protected void parseResponse(MessageProxy response) {
        // Records whether the response carries a request id.
        hasDetails = FixTags.requestId.findRegisteredTag(response.getFields()) != null;
        // Details are rebuilt on every response, before the superclass handles it. The MTA
        // defaults and allowed time zones that come with them are kept by the trading control.
        AlertDetailsModel model = new AlertDetailsModel(response);
        details = new AlertInfo(model);
        TradingControl.getInstance().setAlertDefaults(FixTags.alertMtaDefaults.read(model), FixTags.timeZones.read(model));
        super.parseResponse(response);
    }

    public void loadAlert(Long id, 
                          AlertCallback callback, boolean replace) {
        super.send(AlertMessage.byConid(id, replace), callback);
    }

    /**
     * Sends a load with no id and no callback.
     */
    public void clear() {
        loadAlert(null, null, false);
    }

}
