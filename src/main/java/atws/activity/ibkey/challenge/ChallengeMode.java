package atws.activity.ibkey.challenge;

/**
 * Current IbKey Challenge Mode: PIN Only, PIN and Challenge, Seamless or Contact Us PIN.
 */
public enum ChallengeMode {
    /**
     * PIN and PIN_SEAMLESS finish on a passcode result and do not authenticate with the entered
     * challenge. The other two modes show the result on the screen itself.
     */
    PIN(true, true), PIN_SEAMLESS(true, true), PIN_AND_CHALLENGE(false, false), CONTACT_US_PIN(false, false);

    /**
     * Whether the passcode result is handled outside the challenge screen.
     */
    private final boolean finishOnResult;
    /**
     * Whether the primary challenge from the params is used for authentication instead of the entered one.
     */
    private final boolean useAuthChallenge;

    public boolean getFinishOnResult() {
        return finishOnResult;
    }

    public boolean getUseAuthChallenge() {
        return useAuthChallenge;
    }

    ChallengeMode(boolean finishOnResult, boolean useAuthChallenge) {
        this.finishOnResult = finishOnResult;
        this.useAuthChallenge = useAuthChallenge;
    }
}
