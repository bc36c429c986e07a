/*
 * A plain ArrayList of intro descriptors, typed so managers and storage agree on the descriptor
 * kind.
 */
package atws.shared.intro;

import java.util.ArrayList;
import java.util.Collection;

public class IntroList<D extends IntroDescriptor> extends ArrayList<D> {

    public IntroList() {
    }

    public IntroList(Collection<D> descriptors) {
        super(descriptors);
    }
}
