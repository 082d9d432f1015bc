// Stand-in for Forge's KeyConflictContext: in game means no screen is open; not the real game.
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL {
        @Override
        public boolean isActive() { return true; }
    },
    GUI {
        @Override
        public boolean isActive() { return Minecraft.m_91087_().f_91080_ != null; }
    },
    IN_GAME {
        @Override
        public boolean isActive() { return Minecraft.m_91087_().f_91080_ == null; }
    }
}
