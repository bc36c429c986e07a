package com.connection.auth2;

import java.util.List;

/**
 * A challenge sent by the server during login: its text and the features it names.
 */
public class ChallengeMessage {
    private final String challenge;
    private final List<AuthFeature> features;

    public ChallengeMessage(String challenge, List<AuthFeature> features) {
        this.challenge = challenge;
        this.features = features;
    }

    public String challenge() {
        return challenge;
    }

    /**
     * May be null when the server named no features.
     */
    public List<AuthFeature> features() {
        return features;
    }

    @Override
    public String toString() {
        return "ChallengeMessage[" + challenge + ", features=" + features + "]";
    }
}
