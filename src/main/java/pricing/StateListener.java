/*
 * An event listener that also reports its current state flags.
 */
package pricing;

import marketdata.Flags;

public interface StateListener extends EventListener {

    Flags getState();

}
