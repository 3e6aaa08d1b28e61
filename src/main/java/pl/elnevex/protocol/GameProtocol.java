/*
 * Holds the protocol version number; the class cannot be instantiated.
 */
package pl.elnevex.protocol;

public final class GameProtocol {
    public static final int VERSION = 9;

    private GameProtocol() {
    }
}
