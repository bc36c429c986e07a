/*
 * Shows an X.509 certificate in a dialog: the subject and the issuer, each as common name,
 * organization and organizational unit, then the validity dates and the alternative host names.
 * Each section fills three header-and-value rows, and a missing value is shown as a "not part of
 * certificate" placeholder. Back runs the OK action when one was given, otherwise it behaves as
 * usual.
 */
package atws.shared.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import atws.shared.AppResources;
import atws.shared.dialog.MessageDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

public class SslCertificateDialog extends MessageDialog {

    private final Runnable dialogRunnable;

    public SslCertificateDialog(Activity activity, Runnable dialogRunnable, X509Certificate certificate) {
        // OK-only variant: Integer.MAX_VALUE is passed as the cancel label, and there is no cancel
        // action.
        this(activity, AppResources.StringRes.OK, Integer.MAX_VALUE, dialogRunnable, null, certificate);
    }

    public SslCertificateDialog(Activity activity, int okBtnStringId, int cancelBtnStringId, Runnable okAction, Runnable cancelAction, X509Certificate certificate) {
        super(activity, "", null, okBtnStringId, cancelBtnStringId, Integer.MAX_VALUE, okAction, cancelAction, null);
        setTitle(ResourceLookup.getString(AppResources.StringRes.SSL_CERTIFICATE));
        // The OK action is kept so that Back does the same as OK.
        this.dialogRunnable = okAction;
        int screenWidth = ViewUtils.getDisplayMetrics((Context) activity).widthPixels;
        View view = getContentView2();
        // Tablets get nearly full width and phones two thirds, e.g. a 1200-pixel screen gives 1170
        // on a tablet and 800 otherwise.
        view.setMinimumWidth(ViewUtils.isTabletLayout((Context) activity) ? screenWidth - 30 : screenWidth * 2 / 3);
        fillCertificateFields(certificate);
    }

    @Override
    protected int getLayoutId() {
        return AppResources.Layouts.ssl_certificate_dialog;
    }

    private void fillCertificateFields(X509Certificate certificate) {
        View contentView = getContentView2();

        View view = contentView.findViewById(AppResources.ViewIds.issued_to);
        new CertificateNameRows(view, ResourceLookup.getString(AppResources.StringRes.ISSUED_TO) + ":", certificate.getSubjectDN());

        view = contentView.findViewById(AppResources.ViewIds.issued_by);
        new CertificateNameRows(view, ResourceLookup.getString(AppResources.StringRes.ISSUED_BY) + ":", certificate.getIssuerDN());

        String subjectAltStr = Arrays.toString(HostnameVerifier.getHostnames(certificate));
        // Arrays.toString wraps the names in brackets, which are cut off: a result of "[a.com,
        // b.com]" becomes "a.com, b.com", and "[]" becomes an empty string.
        subjectAltStr = subjectAltStr.substring(1, subjectAltStr.length() - 1);

        view = contentView.findViewById(AppResources.ViewIds.tail);
        new CertificateRows(view, ResourceLookup.getString(AppResources.StringRes.ISSUED_ON) + ":", certificate.getNotBefore().toString(),
                ResourceLookup.getString(AppResources.StringRes.EXPIRES_ON) + ":", certificate.getNotAfter().toString(),
                ResourceLookup.getString(AppResources.StringRes.SUBJECT_ALTERNATIVE_NAME) + ":", subjectAltStr);
    }

    /**
     * With an OK action Back runs it instead of closing; the action decides what happens next.
     */
    @Override
    public void onBackPressed() {
        if (dialogRunnable != null) {
            dialogRunnable.run();
        } else {
            super.onBackPressed();
        }
    }

    private static class CertificateRows {

        public CertificateRows(View view, String row1Header, String row1Value, String row2Header, String row2Value, String row3Header, String row3Value) {
            this(view, new String[][]{{row1Header, row1Value}, {row2Header, row2Value}, {row3Header, row3Value}});
        }

        /**
         * @param rows each String[] should contain two strings - header column header and its value column
         */
        public CertificateRows(View view, String[][] rows) {
            // Exactly the first three entries fill the three rows; the array must have at least
            // three, and any more are ignored.
            fillRow(view.findViewById(AppResources.ViewIds.row1), rows[0]);
            fillRow(view.findViewById(AppResources.ViewIds.row2), rows[1]);
            fillRow(view.findViewById(AppResources.ViewIds.row3), rows[2]);
        }

        private static void fillRow(View view, String[] headerAndValue) {
            ViewUtils.findChild(view, AppResources.ViewIds.header).setText(headerAndValue[0]);

            // A null value, such as an attribute missing from the name, is shown as the
            // placeholder text in angle brackets.
            String value = headerAndValue[1] != null ? headerAndValue[1] : new String("<" + ResourceLookup.getString(AppResources.StringRes.NOT_PART_OF_CERTIFICATE) + ">");
            ViewUtils.findChild(view, AppResources.ViewIds.value).setText(value);
        }

    }

    private static class CertificateNameRows extends CertificateRows {

        public CertificateNameRows(View view, String header, Principal principal) {
            // The rows are filled by the superclass first; then the section's own header child is
            // set to the given label.
            super(view, parseDistinguishedName(principal));
            ViewUtils.findChild(view, AppResources.ViewIds.header).setText(header);
        }

        private static String[][] parseDistinguishedName(Principal principal) {
            // The principal's text is parsed into attribute pairs; an attribute the name lacks
            // comes back null and shows as the placeholder.
            Map nameValues = ConnectionPinger.parseParams(principal.toString());
            String[][] result = new String[][]{
                    new String[]{ResourceLookup.getString(AppResources.StringRes.COMMON_NAME) + ":", (String) nameValues.get("CN")},
                    new String[]{ResourceLookup.getString(AppResources.StringRes.ORGANIZATION) + ":", (String) nameValues.get("O")},
                    new String[]{ResourceLookup.getString(AppResources.StringRes.ORGANIZATIONAL_UNIT) + ":", (String) nameValues.get("OU")}};
            return result;
        }

    }

}
