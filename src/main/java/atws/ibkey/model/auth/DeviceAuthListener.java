/*
 * Extends the flow-state callbacks with results specific to device authentication: an SMS result,
 * a generated image bound to a key edition and key string, and a loaded list of auth tokens.
 */
package atws.ibkey.model.auth;

import AlvoVik.KeyEdition;

import android.graphics.Bitmap;

import atws.ibkey.model.EnableUserModel;

import com.connection.auth2.AuthToken;

import java.util.ArrayList;

public interface DeviceAuthListener extends AuthFlowStateListener {
    void onResult(EnableUserModel.SmsResult result);

    void onImageReady(KeyEdition keyEdition, String ibKey, Bitmap bitmap);

    void onDevicesLoaded(ArrayList<AuthToken> authTokens);
}
