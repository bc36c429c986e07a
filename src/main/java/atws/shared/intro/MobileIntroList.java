/*
 * Mobile intro list whose constructor copies the ids of its current descriptors into a static,
 * sorted set shared by all instances.
 */
package atws.shared.intro;

import java.util.Set;
import java.util.TreeSet;

public class MobileIntroList extends IntroList<MobileIntroDescriptor> {


    public final static Set<String> introIds = new TreeSet<>();

    MobileIntroList() {
        for (MobileIntroDescriptor intro : this) {
            introIds.add(intro.getId());
        }
    }
}
