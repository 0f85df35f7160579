// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: a game packet. In this single-JVM stand-in packets
// are handed over as objects; T names the listener side that handles them.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
