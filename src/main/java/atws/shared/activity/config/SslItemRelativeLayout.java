/*
 * Settings row that, after inflation, shows one of three lock icons according to the peer
 * certificate of the current SSL connection and whether CertificateTrustStore trusts it. The icon
 * is chosen once; this class never updates it after a connection change.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import atws.shared.AppResources.DrawableRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.app.CertificateTrustStore;
import atws.shared.app.SslAwareConnection;
import atws.shared.lang.ResourceLookup;

import pricing.TradingControl;

import java.security.cert.X509Certificate;

public class SslItemRelativeLayout extends RelativeLayout {

    public SslItemRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SslItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SslItemRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Acts only when the layout holds a state_image view, which is then cast to ImageView.
        View stateImage = findViewById(ViewIds.state_image);

        if (stateImage != null) {
            stateImage.setVisibility(VISIBLE);

            ImageView image = (ImageView) stateImage;

            // A null SSL connection leaves cert null, which selects the no-certificate icon below.
            SslAwareConnection sslConn = (SslAwareConnection) TradingControl.getInstance().getConnection().getSslConnection();
            X509Certificate cert = sslConn != null ? sslConn.peerCertificate() : null;
            // The certificate counts as trusted if the store trusts it for either the primary or
            // the backup host.
            final boolean isTrusted = cert != null && (CertificateTrustStore.isTrusted(sslConn.getPrimaryHost(), cert) || CertificateTrustStore.isTrusted(sslConn.getBackupHost(), cert));

            // No certificate selects lock_ssl_03, an untrusted certificate lock_ssl_01, and a
            // trusted one lock_ssl_02.
            int resourceId = cert == null ? DrawableRes.lock_ssl_03 : (!isTrusted ? DrawableRes.lock_ssl_01 : DrawableRes.lock_ssl_02);
            image.setImageDrawable(ResourceLookup.getDrawable(resourceId));
        }
    }
}
