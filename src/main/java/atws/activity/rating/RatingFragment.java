/*
 * Builds the rating prompt. Clicking a link in the text logs "FEEDBACK" and clears all intros. The
 * rate button logs "RATE" and opens the app market page when a URL is found. Each view creation
 * also schedules the rating intro with no descriptor.
 */
package atws.activity.rating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.LogUtils;

import atws.activity.base.BaseRootFragment;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.intro.MobileIntroDescriptor;
import atws.shared.intro.RatingsIntro;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.ViewUtils;

public class RatingFragment extends BaseRootFragment {


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.rating, container, false);
        final LinkTextView linkTextView = (LinkTextView) v.findViewById(R.id.ratingTextView);
        // The layout's plain text goes through ViewUtils.formatLinks, so LinkTextView has links
        // for the click handler below.
        linkTextView.setText(ViewUtils.formatLinks(linkTextView.getText().toString()));
        linkTextView.setOnLinkClick(new Runnable() {
            @Override
            public void run() {
                RatingsIntro.logUserFeedback("FEEDBACK");
                RatingsIntro.clearAllIntros(linkTextView.getContext());
            }
        }, true);
        v.findViewById(R.id.ratingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RatingsIntro.logUserFeedback("RATE");
                // getAppMarketUrl may return null; then nothing is opened and only a failure line
                // is logged.
                String url = ViewUtils.getAppMarketUrl(getContext());
                if (url != null) {
                    SessionClient.configureLoginMonitor().openUrl(url, true);
                } else {
                    LogUtils.logFailure("Unable to open app market! " + url);
                }
            }
        });
        // Runs on every view creation, including recreation. The null is cast so that the
        // MobileIntroDescriptor overload is the one chosen.
        RatingsIntro.scheduleRating((MobileIntroDescriptor) null);
        return v;
    }


}
