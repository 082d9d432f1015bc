// Stand-in for Minecraft's InteractionResult: how a use of an item or block turned out; not the real game.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, CONSUME_PARTIAL, PASS, FAIL;

    /** Success on the client (the hand swings), consume on the server. */
    public static InteractionResult m_19078_(boolean clientSide) { return clientSide ? SUCCESS : CONSUME; }
}
