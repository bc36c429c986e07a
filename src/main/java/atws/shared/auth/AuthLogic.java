/*
 * Drives the second-factor login screen for a host activity. The constructor finds the code
 * fields, buttons and toolbar help icon through an AuthLogicHost, hides and shows panels, and
 * wires the editor, key and click listeners. The host's AuthProcessor supplies the challenge:
 * refreshChallenge shows a BinaryToken as an image or a TextToken as a challenge line, and
 * saveState plus the constructor's Bundle carry that challenge across activity re-creation. Typed
 * codes leave through onSubmitClick to host.onPasscodeReceived, and cancellation goes through
 * cancelAuth to host.onAuthCancelled. createDialog builds the dialogs the activity requests by id,
 * and static helpers check the processor, read the SDSA state and tear down the connection.
 */
package atws.shared.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.CollectionUtils;
import app.LogUtils;
import app.StringUtils;
import app.ThrottledLogger;

import atws.shared.AppResources;
import atws.shared.app.BaseClient;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ViewUtils;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.BinaryToken;
import com.connection.auth2.SelectableAuthMethod;
import com.connection.auth2.SwcrMessage;
import com.connection.auth2.TextToken;
import com.connection.auth2.TokenBase;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AuthLogic {
    private static final ThrottledLogger log = new ThrottledLogger("AuthLogic: ");

    /**
     * Returns true and finishes the activity when there is nothing to authenticate. A null
     * processor is logged as an already passed auth, and a SelectableAuthMethod is logged as a
     * change-device request. Any other processor returns false and leaves the activity running, so
     * a true result means the activity is already closing.
     */
    public static boolean abortIfInvalid(AuthProcessor authProcessor, Activity activity) {
        String reason = (authProcessor == null) ? "Abort due to already passed auth! " : (authProcessor instanceof SelectableAuthMethod) ? "Abort due \"CHANGE DEVICE\"! " : null;
        if (LogUtils.isNotEmpty(reason)) {
            LogUtils.logMessage(reason + activity);
            activity.finish();
            return true;
        } else {
            return false;
        }
    }

    private AuthLogicHost host;
    private final EditText codeField;
    private final EditText secondaryCodeField;

    private final TextView addsText;
    private final View addsContainer;
    private final View closeButton;
    private final View challengeText;
    private final View bingoMessage;
    private final View indexNumbers;
    /**
     * Ids from the constructor's hideIds, kept so setChallengeVisibility does not show the index
     * numbers view again when the caller hid it.
     */
    private final List<Integer> hiddenIds;
    private int authType;
    private ImageView helpIcon;
    /**
     * Raw image bytes of the last binary challenge. Null until refreshChallenge or the saved
     * Bundle supplies one, and compared with each new token to detect a changed challenge.
     */
    private byte[] bingoChallenge;
    /**
     * Text of the last text challenge. Its length without spaces decides whether the code is split
     * across two fields (see isSixDigitCode).
     */
    private String platinumChallenge;
    private final View readOnlySubmit;
    private final View readOnlyInfo;
    private final boolean readOnly;
    private final View changeDeviceButton;
    private static String logPrefix = "Auth 'Gold Card': ";

    /**
     * Every view is looked up through the host's root view and toolbar, so both must already be
     * inflated. helpIcon, readOnlySubmit and changeDeviceButton are expected to exist in the
     * layout. Saved challenge state is restored from icicle here, so a re-created screen shows the
     * same challenge before refreshChallenge runs.
     */
    public AuthLogic(AuthLogicHost hostParam, Bundle icicle, int hideIds[], final int showIds[], int authTypeParam, boolean showCancel, boolean isReadOnly, final Runnable displayHelp) {
        host = hostParam;
        authType = authTypeParam;
        readOnly = isReadOnly;
        final View rootView = host.getRootView();
        codeField = (EditText) rootView.findViewById(host.getCodeFieldId());
        codeField.setOnEditorActionListener(editorListener);
        codeField.setOnKeyListener(keyListener);
        secondaryCodeField = (EditText) rootView.findViewById(host.getSecondaryFieldId());
        addsText = (TextView) rootView.findViewById(AppResources.ViewIds.adds_text_view);
        addsContainer = rootView.findViewById(AppResources.ViewIds.adds_container);
        closeButton = rootView.findViewById(AppResources.ViewIds.close_button_id);
        challengeText = rootView.findViewById(AppResources.ViewIds.challenge_txt);
        bingoMessage = rootView.findViewById(AppResources.ViewIds.text_bingo_message_txt);
        indexNumbers = rootView.findViewById(AppResources.ViewIds.text_index_numbers);
        hiddenIds = CollectionUtils.toIntegerList(hideIds);
        // The advertisement stays hidden until setupAdvertisement shows it.
        if (addsContainer != null) {
            addsContainer.setVisibility(View.GONE);
        }
        TwsToolbar toolbar = host.getToolbar();
        helpIcon = (ImageView) toolbar.findViewById(AppResources.ViewIds.securityCodeHelp);
        // With showCancel the toolbar navigation icon becomes the up arrow, and the challenge
        // description is filled from HTML below.
        if (showCancel) {
            ImageView navigation = (ImageView) toolbar.getNavigationView();
            navigation.setImageResource(AppResources.DrawableRes.tws_toolbar_navigation_up);
        }
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayHelp.run();
            }
        });
        setPanelVisibility(rootView, hideIds, showIds);
        if (showCancel) {
            TextView description = (TextView) rootView.findViewById(AppResources.ViewIds.challenge_description);
            CharSequence text = Html.fromHtml(ResourceLookup.getString(AppResources.StringRes.CHALLENGE_DESCRIPTION));
            description.setText(text);
        }
        View buttonSubmit = rootView.findViewById(AppResources.ViewIds.button_submit);
        View buttonCancel = rootView.findViewById(AppResources.ViewIds.button_cancel);
        // When exactly one of submit and cancel is visible, that button is stretched to full
        // width. If both or neither are visible, their layout is left alone.
        if (buttonSubmit != null && buttonCancel != null) {
            if (buttonSubmit.getVisibility() == View.VISIBLE && buttonCancel.getVisibility() != View.VISIBLE) {
                buttonSubmit.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else if (buttonSubmit.getVisibility() != View.VISIBLE && buttonCancel.getVisibility() == View.VISIBLE) {
                buttonCancel.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
        // icicle is non-null only when the activity is re-created; its keys match those written by
        // saveState.
        if (icicle != null) {
            bingoChallenge = icicle.getByteArray("bingoChallenge");
            if (bingoChallenge != null) {
                showBingoImage();
            }
            platinumChallenge = icicle.getString("platinumChallenge");
            if (LogUtils.isNotEmpty(platinumChallenge)) {
                showPlatinumChallenge();
            }
        }

        // The read-only submit button cancels authentication rather than submitting a code.
        readOnlySubmit = rootView.findViewById(AppResources.ViewIds.auth_read_only_submit);
        readOnlySubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelAuth();
            }
        });
        readOnlyInfo = rootView.findViewById(AppResources.ViewIds.ro_info);
        final Activity activity = host.getActivity();
        if (readOnlyInfo != null) {
            readOnlyInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // read-only description dialog
                    activity.showDialog(88);
                }
            });
        }
        changeDeviceButton = rootView.findViewById(AppResources.ViewIds.auth_change_device);
        changeDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                host.onChangeDeviceClicked();
            }
        });
        TextView noDSAMessage = (TextView) rootView.findViewById(AppResources.ViewIds.no_dsa_message);
        if (noDSAMessage != null) {
            noDSAMessage.setText(ResourceLookup.getFormattedString(AppResources.StringRes.NO_DSA_MESSAGE, "Authenticator"));
        }

        TextView waitingDsa = (TextView) rootView.findViewById(AppResources.ViewIds.sdsa);
        if (waitingDsa != null) {
            waitingDsa.setText(ResourceLookup.getFormattedString(AppResources.StringRes.WAITING_DSA, "Authenticator"));
        }
        // numeric code of at most six digits
        if (isCodeRequired(authType)) {
            final int FIELD_LEN = 6;
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(FIELD_LEN);
            codeField.setFilters(filters);
            codeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Only authType 8 wires the request-new-code button. If the processor is already an active
        // TokenBase, the delivery-method dialog opens at once.
        if (authType == 8) {

            View reqNewSecurityCode = rootView.findViewById(AppResources.ViewIds.button_req_new_security_code);
            reqNewSecurityCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity1 = host.getActivity();
                    if (activity1 != null) {
                        // request new security code dialog
                        activity1.showDialog(143);
                    }
                }
            });

            AuthProcessor processor = host.getProcessor();
            boolean isSwcrMessage = (processor instanceof TokenBase) && ((TokenBase) processor).isActive();
            if (isSwcrMessage) {
                activity.showDialog(143);
            }
        }
        // showCancel forces numeric input on both fields even when isCodeRequired is false, though
        // without the six-character length filter.
        if (showCancel) {
            codeField.setInputType(InputType.TYPE_CLASS_NUMBER);
            secondaryCodeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Caches the text and image views of one row, so a recycled row is not searched again.
     */
    private static class ViewHolder {
        private final ImageView imageView;
        private final TextView textView;

        private ViewHolder(TextView textView, ImageView imageView) {
            this.imageView = imageView;
            this.textView = textView;
        }
    }

    /**
     * Lists delivery methods as (label, drawable resource id) pairs, with each row showing the
     * label beside its icon.
     */
    private static class DeliveryMethodAdapter extends ArrayAdapter<Pair<String, Integer>> {
        public DeliveryMethodAdapter(Context context, List<Pair<String, Integer>> objects) {
            super(context, AppResources.LayoutIds.image_and_text, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates and tags a new row only when no recycled view is passed in; otherwise it
            // reuses the holder stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.image_and_text, null);
                ViewHolder holder = new ViewHolder(
                        (TextView) convertView.findViewById(AppResources.ViewIds.text),
                        (ImageView) convertView.findViewById(AppResources.ViewIds.image));
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            Pair<String, Integer> pos = getItem(position);
            holder.textView.setText(pos.first);
            holder.imageView.setImageResource(pos.second);
            return convertView;
        }
    }

    private void hideKeyboard() {
        ViewUtils.hideSoftInput(host.getRootView().getContext(), codeField.getWindowToken());
    }

    /**
     * True only for authType 7 and 8, the types that get the six-digit numeric filter in the
     * constructor.
     */
    public static boolean isCodeRequired(int authType) {
        return authType == 7 || authType == 8;
    }

    /**
     * Hides every id in viewsToHideIds, then shows every id in viewIds, so an id in both lists
     * ends up visible; ids missing from the layout are skipped. Unless the read-only panel was in
     * the hide list, its visibility follows ComponentLocator's isReadOnlyPanelVisible.
     */
    private static void setPanelVisibility(View rootView, int[] viewsToHideIds, int[] viewIds) {
        boolean hiddedPanels = false;
        for (int id : viewsToHideIds) {
            View viewToHide = rootView.findViewById(id);
            if (viewToHide != null) {
                viewToHide.setVisibility(View.GONE);
            }
            hiddedPanels = hiddedPanels || id == AppResources.ViewIds.auth_read_only_panel;
        }

        for (int id : viewIds) {
            View viewToShow = rootView.findViewById(id);
            if (viewToShow != null) {
                viewToShow.setVisibility(View.VISIBLE);
            }
        }
        if (!hiddedPanels) {
            View roPanel = rootView.findViewById(AppResources.ViewIds.auth_read_only_panel);
            if (roPanel != null) {
                roPanel.setVisibility(ComponentLocator.getInstance().isReadOnlyPanelVisible() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The help icon shows whenever a challenge or an error is present, and the challenge text and
     * the bingo message never show together. For example, challengeVisible=false with
     * hasError=true shows the help icon and the bingo message and hides the challenge text. The
     * index numbers view shows only when no challenge is visible and the caller did not hide it.
     */
    public void setChallengeVisibility(boolean challengeVisible, boolean hasError) {
        helpIcon.setVisibility((challengeVisible || hasError) ? View.VISIBLE : View.GONE);
        if (challengeText != null) {
            challengeText.setVisibility(challengeVisible ? View.VISIBLE : View.GONE);
        }
        if (bingoMessage != null) {
            bingoMessage.setVisibility(challengeVisible ? View.GONE : View.VISIBLE);
        }
        if (indexNumbers != null) {
            indexNumbers.setVisibility(challengeVisible || hiddenIds.contains(indexNumbers.getId()) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Acts only when the layout has adds_text_view. Closing the advertisement hides the container,
     * writes false under show.dsa.ads into the passed intent and resets AdsaManager's counter.
     */
    public void setupAdvertisement(final Intent intentParam) {
        if (addsText != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addsContainer.setVisibility(View.GONE);
                    intentParam.putExtra("show.dsa.ads", false);
                    AdsaManager.resetCounter();
                }
            });


            addsContainer.setVisibility(View.VISIBLE);
            // The resource string is formatted with this literal token as its argument.
            final String TOKEN = "${keyApp}";
            String requestMessage = ResourceLookup.getStringWithArg(AppResources.StringRes.TWO_FACTOR_ADVERTISEMENT, TOKEN);
            addsText.setText(requestMessage);
        }
    }

    /**
     * Acts only for authType 4 with a subtype-two TextToken whose merge status is STANDALONE. It
     * packs the challenge, token subtype, verifier, callback and an optional change-device flag
     * into JSON, Base64-encodes it through AdsaManager and passes it to startSdsa with the host
     * activity. platinumChallenge is read as stored, so refreshChallenge should have run first.
     */
    public void sendDsaChallenge() {
        log.logInfo("doOnePass()");
        if (authType == 4) {
            TextToken token = (TextToken) host.getProcessor();
            if (AdsaManager.isSubTypeTwo(token)) {
                String verifier = token.getText();
                AdsaManager.SdsaResult mergeStatus = AdsaManager.checkMergeStatus(token.getValue(), verifier);
                log.logInfoFlag(" sdsaAvailable=" + mergeStatus, true);
                if (mergeStatus == AdsaManager.SdsaResult.STANDALONE) {
                    int tokenSubType = token.getType();
                    List tokens = token.getTokens();
                    // Change-device is offered only when the token list has at least two entries.
                    boolean isTokensPresent = !LogUtils.isEmptyList(tokens) && tokens.size() > 1;
                    if (AuthenticationHandler.isEnabled()) {
                        log.logInfoFlag(" verifier=" + verifier + " tokenSubType=" + tokenSubType + (isTokensPresent ? ";tokens list=" + tokens : ""), true);
                    }
                    LogUtils.logValue("Authenticator is not activated", true);
                    // For example, challenge 123456, subtype 2 and verifier v give
                    // {"challenge":"123456","tokenSubtype":2,"verifier":"v","callback":...};
                    // values are inserted as they are.
                    StringBuilder jsonBuilder = new StringBuilder();
                    jsonBuilder.append("{");
                    jsonBuilder.append("\"challenge\":\"" + platinumChallenge + "\"");
                    jsonBuilder.append(",\"tokenSubtype\":" + tokenSubType);
                    jsonBuilder.append(",\"verifier\":\"" + verifier + "\"");
                    jsonBuilder.append(",\"callback\":\"authapp://DSA/\"");
                    if (isTokensPresent) {
                        jsonBuilder.append(",\"chgdev\": \"enabled\"");
                    }
                    jsonBuilder.append("}");
                    String base64str = AdsaManager.encodeBase64((jsonBuilder.toString()));
                    if (AuthenticationHandler.isEnabled()) {
                        log.logInfoFlag(" json=" + jsonBuilder + "  base64str=" + base64str, true);
                    }
                    AdsaManager.startSdsa(host.getActivity(), base64str);
                }
            }
        }
    }

    /**
     * Returns null when the processor is not a TokenBase. The title is fixed and the subtitle is
     * the source's display name. Text and voice rows appear only when the source reports them
     * available, so with neither available the dialog has a title and no rows.
     */
    private Dialog createRequestNewCodeDialog() {
        AuthProcessor processor = host.getProcessor();
        if (!(processor instanceof TokenBase)) {
            LogUtils.logFailure("AuthLogic:reqNewCode failed due wrong processor.");
            return null;
        }
        TokenBase token = (TokenBase) processor;
        SwcrMessage.SwtkInfo source = token.getSource();
        final Activity activity = host.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(true);

        View content = LayoutInflater.from(activity).inflate(AppResources.LayoutIds.app_compat_dialog_title, null);
        builder.setCustomTitle(content).setCancelable(true);

        TextView title = (TextView) content.findViewById(AppResources.ViewIds.title);
        TextView subTitle = (TextView) content.findViewById(AppResources.ViewIds.subtitle);

        // Pushes the subtitle down by the medium component gap and keeps its other margins.
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) subTitle.getLayoutParams();
        param.setMargins(param.leftMargin, ResourceLookup.getDimensionPixels(AppResources.DimenRes.component_med_gap), param.rightMargin, param.bottomMargin);

        title.setText(AppResources.StringRes.PICK_YOUR_DELIVERY_METHOD);
        subTitle.setText(source.getDisplayName());

        List<Pair<String, Integer>> items = new ArrayList<Pair<String, Integer>>();
        if (source.isTextAvailable()) {
            items.add(new Pair<String, Integer>(ResourceLookup.getString(AppResources.StringRes.TEXT), AppResources.DrawableRes.baseline_textsms_black));
        }
        if (source.isVoiceAvailable()) {
            items.add(new Pair<String, Integer>(ResourceLookup.getString(AppResources.StringRes.VOICE), AppResources.DrawableRes.baseline_phone_black));
        }

        final DeliveryMethodAdapter adapter = new DeliveryMethodAdapter(activity, items);

        // The processor is read again on click rather than reusing the one captured when the
        // dialog was built. The chosen row is matched by its label: text calls token.start, and
        // voice calls token.stop.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AuthProcessor processor = host.getProcessor();
                if (!(processor instanceof TokenBase)) {
                    LogUtils.logFailure("AuthLogic.createRequestOtpNewSecurityCodeDialog: incorrect processor");
                    return;
                }

                TokenBase token = (TokenBase) processor;

                Pair<String, Integer> item = (which >= 0) ? adapter.getItem(which) : null;
                if (LogUtils.equalsSafe(item.first, ResourceLookup.getString(AppResources.StringRes.TEXT))) {
                    token.start();
                } else if (LogUtils.equalsSafe(item.first, ResourceLookup.getString(AppResources.StringRes.VOICE))) {
                    token.stop();
                } else {
                    // A label matching neither method only shows a toast asking the user to pick a
                    // delivery method.
                    Toast.makeText(activity, AppResources.StringRes.PICK_YOUR_DELIVERY_METHOD, Toast.LENGTH_LONG).show();
                }
            }
        });

        return builder.create();
    }

    /**
     * A null processor gives MERGED_NOT_ACTIVATED. Otherwise the processor must be a TextToken,
     * since the cast throws for any other type, and its value and text go to
     * AdsaManager.checkMergeStatus.
     */
    public static AdsaManager.SdsaResult getSdsaState(AuthProcessor processor) {
        AdsaManager.SdsaResult sdsaAvailable;
        TextToken token = (TextToken) processor;
        if (token != null) {
            String verifier = token.getText();
            sdsaAvailable = AdsaManager.checkMergeStatus(token.getValue(), verifier);
        } else {
            sdsaAvailable = AdsaManager.SdsaResult.MERGED_NOT_ACTIVATED;
        }
        return sdsaAvailable;
    }

    /**
     * Keys match those the constructor reads back. A null challenge is stored as null, so a
     * restore finds nothing to show.
     */
    public void saveState(Bundle outState) {
        outState.putByteArray("bingoChallenge", bingoChallenge);
        outState.putString("platinumChallenge", platinumChallenge);
    }

    /**
     * Redraws only when the processor's challenge differs from the stored one. The fields are
     * cleared only if an earlier challenge existed, so the first challenge keeps typed text. For
     * example, stored 111 222 and token value 333 444 cause a redraw and empty both fields. Auth
     * types other than 1 and 4 do nothing here.
     */
    public void refreshChallenge() {
        boolean needToClearCodeFields = false;
        AuthProcessor processor = host.getProcessor();
        if (authType == 1) {
            BinaryToken token = (BinaryToken) processor;
            if (token != null) {
                byte newBingoChallenge[] = token.getBytes();
                if (bingoChallenge == null || !Arrays.equals(bingoChallenge, newBingoChallenge)) {
                    needToClearCodeFields = bingoChallenge != null;
                    bingoChallenge = newBingoChallenge;
                    showBingoImage();
                }
            }
        } else if (authType == 4) {
            TextToken token = (TextToken) processor;
            if (token != null) {
                String challenge = token.getValue();
                if (LogUtils.isEmpty(platinumChallenge) || !LogUtils.equalsSafe(platinumChallenge, challenge)) {
                    needToClearCodeFields = LogUtils.isNotEmpty(platinumChallenge);
                    platinumChallenge = challenge;
                    showPlatinumChallenge();
                }
            }
        }
        if (needToClearCodeFields) {
            codeField.setText("");
            secondaryCodeField.setText("");
        }
    }

    /**
     * When the token is subtype two and its SDSA state is enabled, this method only logs.
     * Otherwise it writes "Challenge: <text>" into the host's challenge view. A six-character
     * challenge splits entry into two fields: both get a 5-em width, and the secondary field is
     * shown disabled until codeField holds minCodeLength characters (4 for subtype two, 5
     * otherwise).
     */
    private void showPlatinumChallenge() {
        TextToken token = (TextToken) host.getProcessor();
        boolean isSdsa = AdsaManager.isSubTypeTwo(token);
        if (isSdsa && AuthLogic.getSdsaState(token).isEnabled()) {
            log.logInfoFlag("AUTHENTICATION_SDSA m_platinumChallenge=" + platinumChallenge, true);
        } else {
            findTextView(host.getChallengeViewId()).setText(StringUtils.concat(ResourceLookup.getString(AppResources.StringRes.CHALLENGE), ": ", platinumChallenge));
            boolean isSixDigit = isSixDigitCode();
            if (isSixDigit) {
                LogUtils.logMessage(logPrefix + "challenge received - displaying 'Security Code' second field.");
                secondaryCodeField.setEms(5);
                codeField.setEms(5);
                secondaryCodeField.setVisibility(View.VISIBLE);
                secondaryCodeField.setEnabled(false);
                minCodeLength = (isSdsa) ? 4 : 5;
                codeField.addTextChangedListener(textWatcher);
                // Runs the watcher once, so the secondary field at once reflects text already in
                // codeField.
                textWatcher.onTextChanged(null, 0, 0, 0);
                secondaryCodeField.setOnEditorActionListener(editorListener);
                secondaryCodeField.setOnKeyListener(keyListener);
            }
        }
    }

    public TextView findTextView(int vId) {
        return (TextView) host.getRootView().findViewById(vId);
    }

    /**
     * Spaces are removed before counting, so 123 456 counts as 6; a null challenge counts as empty
     * through orEmpty.
     */
    private boolean isSixDigitCode() {
        return LogUtils.orEmpty(platinumChallenge).replaceAll(" ", "").length() == 6;
    }

    /**
     * bingoChallenge must be non-null here. The decoded bitmap passes through
     * ViewUtils.processBitmap before it is set on the host's bitmap view.
     */
    private void showBingoImage() {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bingoChallenge, 0, bingoChallenge.length);
        bitmap = ViewUtils.processBitmap(bitmap);
        ((ImageView) host.getRootView().findViewById(host.getBitmapViewId())).setImageBitmap(bitmap);
    }

    /**
     * Flushes pending client messages and hides the keyboard before handing the code to the host.
     * In split-entry mode the secondary field is appended with no separator, so 12345 and 6 become
     * 123456.
     */
    public void onSubmitClick() {
        String passcode = codeField.getText().toString().trim();
        TradingControl.getInstance().getConnection().getClientHandler().flushPending();
        hideKeyboard();
        if (isSixDigitCode()) {
            passcode += secondaryCodeField.getText().toString().trim();
        }
        host.onPasscodeReceived(passcode);
    }

    /**
     * Uses the same keyboard and flush steps as submit, then notifies the host.
     */
    public void cancelAuth() {
        hideKeyboard();
        TradingControl.getInstance().getConnection().getClientHandler().flushPending();
        host.onAuthCancelled();
    }

    /**
     * Prepares and returns a Dialog instance to be managed by the Activity.
     */
    public Dialog createDialog(int dialogId) {
        // Ids match those passed to showDialog in the constructor; unknown ids return null, and
        // 143 can also return null.
        switch (dialogId) {
            // read-only description dialog
            case 88:
                return
                        ViewUtils.createMessageDialog(
                                host.getActivity(),
                                AppResources.StringRes.ENTER_READ_DESCRIPTION,
                                (Runnable) null
                        );
            // bingo login info dialog
            case 85:
                return
                        ViewUtils.createMessageDialog(
                                host.getActivity(),
                                AppResources.StringRes.BINGO_LOGIN_INFO_MESSAGE,
                                (Runnable) null
                        );
            // request new security code dialog
            case 143:
                return createRequestNewCodeDialog();

        }
        return null;
    }

    /**
     * Only ever enables the secondary field: once enabled, shortening codeField below
     * minCodeLength does not disable it. Focus moves there at the moment it becomes enabled,
     * unless it already has focus. For example, with minCodeLength 5, typing the fifth digit
     * enables the field and moves focus.
     */
    private final TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String code = codeField.getText().toString();
            int len = code.length();
            boolean wasEnabled = secondaryCodeField.isEnabled();
            if (!wasEnabled) {
                secondaryCodeField.setEnabled(LogUtils.isNotEmpty(code) && len >= minCodeLength);
                if (!secondaryCodeField.hasFocus() && wasEnabled != secondaryCodeField.isEnabled()) {
                    secondaryCodeField.requestFocus();
                }
            }
        }
    };
    /**
     * Set by showPlatinumChallenge before the watcher is attached; it stays zero until then.
     */
    private int minCodeLength;
    /**
     * Submits on the IME done action and returns true for every action, so the default handling of
     * other actions is consumed as well.
     */
    private final TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onSubmitClick();
            }
            return true;
        }
    };
    /**
     * Submits on Enter key-down in either code field and consumes that event; other keys and
     * key-up pass through.
     */
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            int viewId = v.getId();
            if ((viewId == host.getCodeFieldId() ||
                    viewId == host.getSecondaryFieldId()) &&
                    event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter key was pressed
                    onSubmitClick();
                    return true;
                }
            }
            return false;
        }
    };

    public void setChangeDeviceVisible(boolean visible) {
        changeDeviceButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void dismissAuth(boolean clearDisconnectFlag) {
        finishAuthFlow(clearDisconnectFlag, null);
    }

    /**
     * Clears AdsaManager's disconnected state before disconnecting BaseClient, then finishes the
     * activity only when one is given.
     */
    public static void finishAuthFlow(boolean clearDisconnectFlag, Activity activity) {
        AdsaManager.clearDisconnectedState();
        BaseClient.getInstance().disconnect(clearDisconnectFlag);
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * secure takes precedence: it picks the response-code hint. Otherwise requestData picks the
     * enter-code hint, and the card-values hint is the fallback.
     */
    public void updateHint(boolean requestData, boolean secure) {
        codeField.setHint(ResourceLookup.getString(
                secure ? AppResources.StringRes.ENTER_RESPONSE_CODE : requestData
                        ? AppResources.StringRes.ENTER_CODE : AppResources.StringRes.CARD_VALUES));
    }

    /**
     * Extends AdsaManager.SdsaCallback. The processor is read through getProcessor at each use, so
     * the host may replace it between calls.
     */
    public interface AuthLogicHost extends AdsaManager.SdsaCallback {
        void onAuthCancelled();

        Activity getActivity();

        int getCodeFieldId();

        int getSecondaryFieldId();

        int getChallengeViewId();

        int getBitmapViewId();

        AuthProcessor getProcessor();

        View getRootView();

        TwsToolbar getToolbar();
    }
}
