package messages;

/**
 * What a JSON reply came with, passed along to its callback.
 */
public interface MessageContext {
}
