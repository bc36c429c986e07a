/*
 * Suppressible dialog that covers several message keys at once. It inflates one text body per key
 * into the top panel, each with an optional further-information link and an optional help header.
 * The keys, joined with OrderDetails.separator, form the base message id. Choices are stored under
 * each key and checked per key.
 */
package atws.shared.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.LogUtils;
import app.order.OrderDetails;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import java.util.List;

public class MultiMessageDialog extends SuppressibleButtonDialog
{

    public MultiMessageDialog(Activity activity, int title, List<String> keys, boolean hasCheckboxSuppress, boolean suppress,
            int buttonsLayoutId, List<String> texts, List<String> links, List<String> helpTexts, List<String> solutions)
    {
        super(activity, title, LogUtils.join(keys, OrderDetails.separator), hasCheckboxSuppress, suppress, buttonsLayoutId, solutions);
        messages = keys;

        // Clears the panel before adding one body per key.
        ViewGroup container = (ViewGroup) getContentView().findViewById(AppResources.ViewIds.text_top_panel);
        container.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        // texts must have at least keys.size() entries. links and helpTexts may be shorter or
        // null; missing entries are skipped. An empty text leaves its body blank and skips the
        // link and help for that index.
        for (int i = 0; i < keys.size(); i++) {
            View body = inflater.inflate(AppResources.LayoutIds.message_suppressible_text_body, null);
            container.addView(body);
            TextView label = (TextView) body.findViewById(AppResources.ViewIds.label);
            String text = texts.get(i);
            if (!LogUtils.isEmpty(text)) {
                label.setText(ViewUtils.formatMessage(text));

                String link = !LogUtils.isEmpty(links) && (i < links.size()) ? links.get(i) : null;
                if (LogUtils.isNotEmpty(LogUtils.nullToEmpty(link).trim())) {
                    TextView labelLink = (TextView) body.findViewById(AppResources.ViewIds.extra_link);
                    // The two format arguments open and close an anchor around the link, so
                    // formatMessage renders that part of the sentence as the link.
                    labelLink.setText(
                            ViewUtils.formatMessage(
                                    ResourceLookup.getFormattedString(
                                                    AppResources.StringRes.FURTHER_INFORMATION_IS_AVAILABLE_HERE,
                                                    new Object[] {"<a href=\"" + link + "\">", "</a>"})
                            )
                    );
                    labelLink.setVisibility(View.VISIBLE);
                }

                String helpText = !LogUtils.isEmpty(helpTexts) && (i < helpTexts.size()) ? helpTexts.get(i) : null;
                if (LogUtils.isNotEmpty(LogUtils.nullToEmpty(helpText).trim())) {
                    TextView labelHelp = (TextView) body.findViewById(AppResources.ViewIds.header_label);
                    labelHelp.setText(helpText);
                    labelHelp.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    @Override
    protected void saveSelection(String value)
    {
        // The same choice is stored under every key.
        for (String key : messages) {
            saveOption(key, value);
        }
    }

    @Override
    protected String getSelection()
    {
        // Returns the first non-empty stored choice, walking the keys in order, or null or empty
        // when no key has one. Example: keys A and B, with only B stored as x, give x.
        String selection = null;
        for (String key : messages) {
            selection = resolveSelection(key);
            if (!LogUtils.isEmpty(selection)) {
                break;
            }
        }
        return selection;
    }

    @Override
    public boolean isValid()
    {
        // True only when every key has a non-empty stored choice; an empty key list gives true.
        boolean cancellable = true;
        for (String key : messages) {
            String selection = resolveSelection(key);
            cancellable = selection != null && !LogUtils.isEmpty(selection.toString());
            if (!cancellable)
                break;
        }
        return cancellable;
    }

    private final List<String> messages;
}
