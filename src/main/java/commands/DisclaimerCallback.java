package commands;

import java.util.Map;

/**
 * Receiver of the loaded disclaimers, keyed by upper-case key. The holder calls onDisclaimers,
 * which passes them to onResult and on to onDisclaimer; a user overrides the one it listens to.
 */
public abstract class DisclaimerCallback {
    public void onDisclaimers(Map<String, String> disclaimers) {
        onResult(disclaimers);
    }

    public void onResult(Map<String, String> results) {
        onDisclaimer(results);
    }

    public void onDisclaimer(Map<String, String> data) {
    }
}
