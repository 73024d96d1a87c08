/*
 * The host API whose HTTP auth handler calls AuthHandlerCallback serves.
 */
package unnamed;

public interface AuthHandlerApi {
}
