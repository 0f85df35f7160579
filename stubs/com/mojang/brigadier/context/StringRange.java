// Stand-in for Brigadier's StringRange: a [start, end) span of the command input.
package com.mojang.brigadier.context;

public record StringRange(int getStart, int getEnd) {
    public static StringRange at(int pos) {
        return new StringRange(pos, pos);
    }

    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    public String get(String input) {
        return input.substring(getStart, getEnd);
    }

    public boolean isEmpty() {
        return getStart == getEnd;
    }
}
