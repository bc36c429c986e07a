package pricing;

/**
 * The single sign-on listener: told the key of every record or order update that reaches the
 * screens, so the session counts as active.
 */
public interface SsoListener extends MessageListener {
}
