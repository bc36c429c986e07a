/*
 * Receives a new challenge and pairing flag, plus inherited error reports.
 */
package AlvoVik;

public interface ChallengeListener extends ErrorListener {

    void onChallenge(String newChallenge, boolean requiresPairing);

}
