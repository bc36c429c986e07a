/*
 * A state listener that is also told when its work completes.
 */
package pricing;

public interface CompletionListener extends StateListener {

    void onCompleted();

}
