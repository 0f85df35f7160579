// Stand-in for Brigadier's com.mojang.brigadier.Message: any text that can be shown to the user.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
