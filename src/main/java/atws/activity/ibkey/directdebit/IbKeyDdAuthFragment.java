/*
 * Shows one direct debit authorization for an account, with amount, bank, status and date, deny
 * and authorize buttons, and its child requests in the base class's recycler list. The
 * authorization comes through setAuthorization, which may run before or after the view is built:
 * createView renders it if already set and hides the root otherwise, and later calls update the
 * view in place. While the authorization is selected, the action buttons and list heading are
 * hidden, a progress bar is shown and the list is emptied. Clicks go to an IbKeyDdAuthListener
 * with the authorization's request id.
 */
package atws.activity.ibkey.directdebit;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.ibkey.model.directdebit.DirectDebitRequest;
import atws.ibkey.model.directdebit.RequestType;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import java.text.DateFormat;
import java.util.Date;

public class IbKeyDdAuthFragment extends IbKeyDdRequestsFragment<IbKeyDdAuthFragment.IbKeyDdAuthListener> {

    /**
     * Null until setAuthorization supplies one; the buttons do nothing and the root view stays
     * hidden while it is null.
     */
    private DirectDebitRequest authorization;
    private TextView amountView;
    private TextView bankView;
    private TextView infoView;
    private TextView dateView;
    private TextView descriptionView;
    private View denyButton;
    private View authorizeButton;
    private View progressBar;
    private View requestsSeparator;
    private View requestsTitleView;
    private RecyclerView requestRecyclerView;

    /**
     * Picks the plural title when the authorization has children and the singular one otherwise;
     * setAuthorization reapplies it to the activity since it changes with the data.
     */
    @Override
    protected int getTitleRes() {
        return authorization != null && authorization.getChildren().length > 0 ?
                R.string.IBKEY_DIRECTDEBIT_AUTH_TITLE_P : R.string.IBKEY_DIRECTDEBIT_AUTH_TITLE_S;
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return requestRecyclerView;
    }

    @Override
    protected boolean isDataReady() {
        // Reports data as not ready; the list content comes from setAuthorization.
        return false;
    }

    /**
     * The account id is kept in the arguments and shown in the account field by createView.
     */
    public static IbKeyDdAuthFragment newInstance(String accountId) {
        IbKeyDdAuthFragment res = new IbKeyDdAuthFragment();
        Bundle args = new Bundle();
        args.putString("accountId", accountId);
        res.setArguments(args);
        return res;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_directdebit_auth_fragment, container, false);

        requestsSeparator = view.findViewById(R.id.requestsSeparator);
        requestsTitleView = view.findViewById(R.id.requestsTitleTextView);
        requestRecyclerView = (RecyclerView) view.findViewById(R.id.requestRecyclerView);

        progressBar = view.findViewById(R.id.updatingProgressBar);
        amountView = (TextView) view.findViewById(R.id.amountTextView);
        bankView = (TextView) view.findViewById(R.id.bankTextView);
        dateView = (TextView) view.findViewById(R.id.dateTextView);
        infoView = (TextView) view.findViewById(R.id.infoTextView);
        descriptionView = (TextView) view.findViewById(R.id.descriptionTextView);

        String accountKey = getArguments().getString("accountId");
        ((TextView) view.findViewById(R.id.accountTextView)).setText(accountKey);

        view.findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onHelpClicked();
                }
            }
        });

        denyButton = view.findViewById(R.id.denyButton);
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both listener and authorization are checked, since the view can exist before an
                // authorization arrives.
                if (getListener() != null && authorization != null) {
                    getListener().onDenyClicked(authorization.getRequestId());
                }
            }
        });
        authorizeButton = view.findViewById(R.id.authorizeButton);
        authorizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null && authorization != null) {
                    getListener().onAuthorizeClicked(authorization.getRequestId());
                }
            }
        });

        // Renders an authorization set before the view existed; without one the whole view stays
        // hidden until setAuthorization shows it.
        if (authorization != null) {
            updateViews();
        } else {
            view.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void setRequests(RequestType[] items) {
        // Callers must use setAuthorization, which picks the list content itself.
        throw new UnsupportedOperationException("IbKeyDdAllRequestsFragment does not support setDataItems(IbKeyDdAccount[]).");
    }

    /**
     * Needs the views from createView and a non-null authorization; both callers check this first.
     */
    private void updateViews() {
        // Colors come from theme attributes of the view's context: the red one for warnings in the
        // status text, the secondary text color for the rest.
        int warnColor = ViewUtils.getAttrColor(infoView.getContext(), R.attr.negative_red_100);
        int primColor = ViewUtils.getAttrColor(infoView.getContext(), R.attr.secondary_text);
        amountView.setText(authorization.getDetailText(primColor));
        bankView.setText(authorization.getDisplayText(primColor));
        infoView.setText(authorization.getStatusText(warnColor, primColor));
        dateView.setText(authorization.getDateText());

        // A selected authorization shows only its summary and a progress bar.
        if (authorization.isSelected()) {
            descriptionView.setVisibility(View.GONE);
            denyButton.setVisibility(View.GONE);
            authorizeButton.setVisibility(View.GONE);
            if (requestsSeparator != null) {
                requestsSeparator.setVisibility(View.GONE);
            }
            requestsTitleView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.VISIBLE);
            if (authorization.allowsCancel()) {
                descriptionView.setText(R.string.IBKEY_DIRECTDEBIT_UPDATE_REQUIRED_DESC);
            } else {
                // The timestamp is formatted as a short date and time in the default locale and
                // passed with bold tags into the string, which Html.fromHtml turns into styled
                // text.
                Spanned parsed = Html.fromHtml(ResourceLookup.getFormattedString(R.string.IBKEY_DIRECTDEBIT_UPDATE_POSSIBLE_DESC2,
                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(authorization.getTimestamp())), "<b>", "</b>"));
                descriptionView.setText(parsed);
            }
            denyButton.setVisibility(View.VISIBLE);
            authorizeButton.setVisibility(View.VISIBLE);
            ViewUtils.setEnabled(denyButton, authorization.allowsAmend());
            ViewUtils.setEnabled(authorizeButton, authorization.allowsCancel());
            progressBar.setVisibility(View.GONE);

            // The separator and requests heading appear only when there are child requests to
            // list.
            if (authorization.getChildren().length > 0) {
                if (requestsSeparator != null) {
                    requestsSeparator.setVisibility(View.VISIBLE);
                }
                requestsTitleView.setVisibility(View.VISIBLE);
            } else {
                if (requestsSeparator != null) {
                    requestsSeparator.setVisibility(View.GONE);
                }
                requestsTitleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null authorization hides the view if present. Otherwise a selected one clears the list and
     * an unselected one lists its children, and the view, when built, is shown and refreshed. The
     * activity title is refreshed in every case once attached.
     */
    public void setAuthorization(final DirectDebitRequest authorization) {
        this.authorization = authorization;
        if (authorization == null) {
            if (getView() != null) {
                getView().setVisibility(View.GONE);
            }
        } else {
            if (this.authorization.isSelected()) {
                super.setRequests(new RequestType[0]);
            } else {
                super.setRequests(this.authorization.getChildren());
            }
            if (getView() != null) {
                getView().setVisibility(View.VISIBLE);
                updateViews();
            }
        }
        if (getActivity() != null) {
            getActivity().setTitle(getTitleRes());
        }
    }

    interface IbKeyDdAuthListener extends IbKeyDdRequestsFragment.OnItemClickListener {

        void onHelpClicked();

        void onAuthorizeClicked(long requestId);

        void onDenyClicked(long requestId);
    }
}
