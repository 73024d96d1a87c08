/*
 * Receives the reply to a channel message.
 */
package unnamed;

public interface ReplyCallback {
    void reply(Object reply);
}
