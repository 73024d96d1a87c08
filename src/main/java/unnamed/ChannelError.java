/*
 * An error to send back over a channel as its code, message and details.
 */
package unnamed;

public class ChannelError extends Throwable {
    public final String code;
    public final String message;
    public final Object details;

    public ChannelError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.message = message;
        this.details = details;
    }
}
