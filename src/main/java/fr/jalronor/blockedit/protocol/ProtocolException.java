/*
 * An unchecked exception that the decoders throw when a decoded value breaks a bound.
 */
package fr.jalronor.blockedit.protocol;

public class ProtocolException extends RuntimeException {
    public ProtocolException(String message) { super(message); }
}
