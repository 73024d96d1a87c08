/*
 * Handles one channel message and answers through the reply.
 */
package unnamed;

public interface MessageHandler {
    void onMessage(Object message, ReplyCallback reply);
}
