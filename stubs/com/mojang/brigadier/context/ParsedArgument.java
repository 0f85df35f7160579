// Stand-in for Brigadier's ParsedArgument: an argument value with the span it was read from.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(StringRange getRange, T getResult) {
}
