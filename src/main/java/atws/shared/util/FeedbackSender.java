/*
 * Builds a feedback email and hands it to ViewUtils.sendEmail. The selected account's alias, if
 * there is one, is encoded into a request ID for the body; with its digits masked, it goes into
 * the subject along with the app version and build suffix. The subject's ${mobileTws} token is
 * replaced through AppStrings. The static maskMiddle is a separate helper that shortens an ID for
 * display.
 */
package atws.shared.util;

import android.content.Context;
import android.support.v4.content.FileProvider;

import app.allocation.Account;
import com.connection.util.BaseUtils;
import com.connection.util.Mapper;
import app.storage.CloudStorage;
import app.i18n.AppStrings;
import pricing.TradingControl;

import java.io.File;

public class FeedbackSender {
    /**
     * Used both to start the email and to build the attachment URI.
     */
    private final Context context;

    public FeedbackSender(final Context context) {
        this.context = context;
    }

    /**
     * Sends the email with no attachment.
     */
    public void sendFeedback() {
        sendFeedbackEmail(null);
    }

    private void sendFeedbackEmail(File file) {

        final Account account = TradingControl.getInstance().getSelectedAccount();
        String accountId = account == null ? null : account.getAlias();
        final String maskedId = accountId != null ? maskDigits(accountId) : null;

        final StringBuilder toAddress = new StringBuilder(32).append("mobilefeedback@support.example");
        // The request ID is CloudStorage.encodeToLetters applied to a fixed prefix plus the alias,
        // or to the prefix alone when no account is selected.
        final String oaId = CloudStorage.encodeToLetters("PlatformFeedback" + (accountId == null ? "" : accountId));
        StringBuilder emailBody = new StringBuilder().append("RequestID: ").append(oaId).append("\n\n\n");

        StringBuilder emailSubject = new StringBuilder();
        emailSubject.append("Feedback on Android ${mobileTws}");

        // Without a selected account the subject has no account, version or build suffix.
        if (maskedId != null) {
            emailSubject.append(" from ").append(maskedId).append(" 8.4.54").append(ViewUtils.getBuildSuffix());
        }

        // A non-null file is shared through the FileProvider authority "atws.fileprovider", which
        // must match the provider declared in the manifest.
        ViewUtils.sendEmail(context, toAddress.toString(), AppStrings.replaceTokens(emailSubject.toString(),
                new String[]{"${mobileTws}"}), emailBody.toString(),
                file != null ? FileProvider.getUriForFile(context, "atws.fileprovider", file) : null);
    }

    /**
     * Each position maps to one output string, and to null past the end; digits become "X" except
     * in the last two characters. Example: "U1234567" gives "UXXXXX67".
     */
    private String maskDigits(final String oaId) {
        return BaseUtils.concatenate(new Mapper<Integer, String>() {
            @Override
            public String apply(Integer pos) {
                String ss;
                if (pos < oaId.length()) {
                    if (Character.isDigit(oaId.charAt(pos)) && pos < oaId.length() - 2) {
                        ss = "X";
                    } else {
                        ss = oaId.substring(pos, pos + 1);
                    }
                } else {
                    ss = null;
                }
                return ss;
            }
        });
    }


    /**
     * Keeps the first and the last two characters; the middle is replaced with at most three '*'.
     */
    public static String maskMiddle(final String oaId) {
        return BaseUtils.concatenate(new Mapper<Integer, String>() {
            @Override
            public String apply(Integer pos) {
                String ss;
                // A null ID yields null at position 0. The flag is true for positions between the
                // first character and the last two. Example: "ABCDEFGH" keeps "A", turns positions
                // 1-3 into "*", drops 4-5 and keeps "GH", giving "A***GH".
                if (oaId != null && pos < oaId.length())
                {
                    boolean lastTwo = pos != 0 && pos < oaId.length() - 2;
                    if (lastTwo) {
                        ss = pos > 0 && pos < 4 ? "*" : "";
                    }
                    else {
                        ss = oaId.substring(pos, pos + 1);
                    }
                } else {
                    ss = null;
                }
                return ss;
            }
        });
    }
}
