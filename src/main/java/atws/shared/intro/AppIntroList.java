/*
 * Builds the fixed app-wide intro list of two descriptors, each starting in the initial state.
 */
package atws.shared.intro;

import java.util.Arrays;

public class AppIntroList extends IntroList<AppIntroDescriptor> {

    /*package*/ AppIntroList() {
        super(Arrays.asList(
                new AppIntroDescriptor("NEW_AND_VIDEO"),
                new AppIntroDescriptor("CALENDAR")
        ));
    }

}
