/*
 * Builds the startup view: it inflates the startup layout, sets the launch label and logo image,
 * and shows the version string with the build suffix appended.
 */
package atws.activity.image;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.util.ViewUtils;

/**
 * Startup screen.
 */
public class StartupFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching; the fragment manager adds it to the container.
        View rootView = inflater.inflate(R.layout.startup, container, false);
        TextView launchLabel = (TextView) rootView.findViewById(R.id.text_launch_logo);
        launchLabel.setText("IBKR Mobile");

        ImageView launchImage = (ImageView) rootView.findViewById(R.id.image_launch_logo);
        launchImage.setImageResource(R.drawable.ib_icon);

        ((TextView) rootView.findViewById(R.id.text_version)).setText("8.4.54" + ViewUtils.getBuildSuffix());

        return rootView;
    }
}
