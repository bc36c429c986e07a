package atws.shared.intro;

/**
 * An application-wide intro that is never repeated.
 */
public class AppIntroDescriptor extends IntroDescriptor {

    /**
     * Intro which we don't need to repeat
     *
     * @param introId introduction id
     */
    /*package*/ AppIntroDescriptor(String introId) {
        super(introId);
    }

}
