/*
 * Holds the inputs of the challenge screen, built with chained setters that each return this and
 * read once by IbKeyChallengeController, mainly to pick the ChallengeMode. The challenges and the
 * seamless URL are kept in SanitizedValue holders and read back through getValue, while the flags
 * and arrival time are plain fields.
 */
package atws.activity.ibkey.challenge;

import app.login.SanitizedValue;

class IbKeyChallengeParams {

    /**
     * Primary challenge is set only through the constructor; the secondary one only through its
     * setter.
     */
    private final SanitizedValue primaryChallenge = new SanitizedValue();
    private final SanitizedValue secondaryChallenge = new SanitizedValue();
    private boolean ignoreSeamless;
    private boolean pinMode;
    private final SanitizedValue seamlessUrl = new SanitizedValue();
    private long seamlessArrivalTime;
    private boolean contactUs;

    /**
     * Shared instance built with a null primary challenge.
     */
    public static final IbKeyChallengeParams EMPTY = new IbKeyChallengeParams(null);

    IbKeyChallengeParams(String iPrimaryChallenge) {
        primaryChallenge.setValue(iPrimaryChallenge);
    }

    public IbKeyChallengeParams setIgnoreSeamless(boolean isIgnoreSeamless) {
        this.ignoreSeamless = isIgnoreSeamless;
        return this;
    }

    public IbKeyChallengeParams setPinMode(boolean isPinMode) {
        this.pinMode = isPinMode;
        return this;
    }

    public IbKeyChallengeParams setSeamlessUrl(String seamlessAuthUrl) {
        seamlessUrl.setValue(seamlessAuthUrl);
        return this;
    }

    public IbKeyChallengeParams setSeamlessArrivalTime(long seamlessArrivalTime) {
        this.seamlessArrivalTime = seamlessArrivalTime;
        return this;
    }

    public IbKeyChallengeParams setSecondaryChallenge(String secondaryChallenge) {
        this.secondaryChallenge.setValue(secondaryChallenge);
        return this;
    }

    public IbKeyChallengeParams setContactUs(boolean contactUs) {
        this.contactUs = contactUs;
        return this;
    }

    public String getPrimaryChallenge() {
        return this.primaryChallenge.getValue();
    }

    public String getSecondaryChallenge() {
        return this.secondaryChallenge.getValue();
    }

    public boolean getIgnoreSeamless() {
        return ignoreSeamless;
    }

    public boolean getPinMode() {
        return pinMode;
    }

    public String getSeamlessUrl() {
        return seamlessUrl.getValue();
    }

    public long getSeamlessArrivalTime() {
        return seamlessArrivalTime;
    }

    public boolean getContactUs() {
        return contactUs;
    }

    /**
     * Checks the SanitizedValue itself; the controller also checks the returned string for
     * emptiness before using it.
     */
    public boolean isPrimaryChallengeEmpty() {
        return primaryChallenge.isEmpty();
    }
}
