// Stand-in for Minecraft's net.minecraft.IdentifierException: an invalid namespaced id.
package net.minecraft;

public class IdentifierException extends RuntimeException {
    public IdentifierException(String message) { super(message); }
}
