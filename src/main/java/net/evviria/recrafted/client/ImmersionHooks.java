/*
 * Gives hook code one fixed entry point for another entity's block interaction, passed straight to
 * ImmersionState.remote.
 */
package net.evviria.recrafted.client;

/**
 * Stable call surface for client hooks; the implementation lives in
 * {@link ImmersionState}.
 */
public final class ImmersionHooks {

	private ImmersionHooks() {
	}

	/** Forwards a block interaction by the given entity to {@link ImmersionState}. */
	public static void interact(int entity, byte kind, float x, float y, float z) {
		ImmersionState.remote(entity, kind, x, y, z);
	}
}
