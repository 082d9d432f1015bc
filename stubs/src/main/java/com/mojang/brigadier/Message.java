// Stand-in for Brigadier's Message: only what this mod calls; not the real library.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
