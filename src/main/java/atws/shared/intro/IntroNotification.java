/*
 * An Android intro FYI message that also carries the intro view given at construction, which
 * logger() returns.
 */
package atws.shared.intro;

import app.core.message.AndroidIntroFyi;

import java.util.Date;

public class IntroNotification extends AndroidIntroFyi {

    private final IntroView logger;

    public IntroNotification(String id, Date timestamp, String caption, String description, IntroView logger) {
        super(id, timestamp, caption, description);
        this.logger = logger;
    }

    public IntroView logger() {
        return logger;
    }

}
