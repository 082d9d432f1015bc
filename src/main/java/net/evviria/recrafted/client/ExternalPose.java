/*
 * Captures the head, body and arm parts of a player model into six-slot arrays with capture, then
 * restoreArms writes back the first three slots of chosen parts. The mask picks parts with bit 1
 * for the head, 4 for the right arm and 8 for the left arm. capture must run before restoreArms or
 * zeros are written.
 */
package net.evviria.recrafted.client;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

/** Captured head/body/arm pose of a model, so single channels can be restored later. */
final class ExternalPose {
	private final float[] head = new float[6];
	private final float[] body = new float[6];
	private final float[] rightArm = new float[6];
	private final float[] leftArm = new float[6];

	void capture(PlayerModel<?> model) {
		store(model.f_102808_, head);
		store(model.f_102810_, body);
		store(model.f_102811_, rightArm);
		store(model.f_102812_, leftArm);
	}

	void restoreArms(PlayerModel<?> model, int mask, float ourBodyYaw) {
		// dy is the given body yaw minus the captured body's second slot; it shifts the arms'
		// second slot while the head gets 0. rot writes only slots 0 to 2 and leaves the part's
		// last three fields as they are.
		float dy = ourBodyYaw - body[1];
		// Arms are rebuilt relative to our body yaw instead of the captured one; the head keeps its captured yaw.
		if ((mask & 4) != 0) rot(model.f_102811_, rightArm, dy);
		if ((mask & 8) != 0) rot(model.f_102812_, leftArm, dy);
		if ((mask & 1) != 0) rot(model.f_102808_, head, 0f);
	}

	private static void store(ModelPart part, float[] v) {
		v[0] = part.f_104203_;
		v[1] = part.f_104204_;
		v[2] = part.f_104205_;
		v[3] = part.f_104200_;
		v[4] = part.f_104201_;
		v[5] = part.f_104202_;
	}

	private static void rot(ModelPart part, float[] v, float dy) {
		part.f_104203_ = v[0];
		part.f_104204_ = v[1] + dy;
		part.f_104205_ = v[2];
	}
}
