/*
 * Drives the local player's emotes and sitting from the client tick, and mirrors other players'
 * emotes from received bytes. tick reads the emote, inspect and sit keys, eases a fresh sit toward
 * its seat, keeps the sit pose matched to the held item, auto-sits an idle player and stops the
 * running emote when movement or player state rules it out. play, startSit, cycleSitPose and stop
 * write the emote fields of the player's PlayerMotion, then notify the server when it has the mod;
 * sit changes also go to Sitting-plus. Static hold counters and the saved perspective persist
 * across ticks until reset.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.evviria.recrafted.compat.AnimCompat;
import net.evviria.recrafted.moves.MoveServer;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** Client-side emote and sit handling: wheel, playback, stopping, sit poses and camera. */
public final class EmoteClient {
	/**
	 * Holding this key for HOLD_TICKS opens the wheel and a shorter tap replays `last`, unless
	 * keyDeferred hands the key to Emotecraft.
	 */
	public static final KeyMapping EMOTE = new KeyMapping("key.recrafted_moves.emote",
		KeyConflictContext.IN_GAME,
		InputConstants.Type.KEYSYM.m_84895_(66),
		"key.categories.recrafted_moves");
	/**
	 * Presses are queued and drained one by one in tick; a press that arrives while blocked is
	 * dropped, not kept.
	 */
	public static final KeyMapping INSPECT = new KeyMapping("key.recrafted_moves.inspect",
		KeyConflictContext.IN_GAME,
		InputConstants.Type.KEYSYM.m_84895_(73),
		"key.categories.recrafted_moves");
	/** Press to sit in place; tap while sitting to switch pose; hold while sitting to stand up. */
	public static final KeyMapping SIT = new KeyMapping("key.recrafted_moves.sit",
		KeyConflictContext.IN_GAME,
		InputConstants.Type.KEYSYM.m_84895_(88),
		"key.categories.recrafted_moves");

	/**
	 * Holding the emote key exactly this many ticks opens the wheel; releasing after 1 to 4 ticks
	 * counts as a tap.
	 */
	private static final int HOLD_TICKS = 5;
	/**
	 * While seated, holding the sit key this many ticks stands up; a release after 1 to 6 ticks
	 * cycles the pose instead.
	 */
	private static final int SIT_STAND_TICKS = 7;
	/**
	 * Tick counters for the emote key and the sit key; each goes back to 0 once its hold or tap
	 * has been handled.
	 */
	private static int heldTicks, sitHeldTicks;
	/**
	 * Set once a press has already sat the player down or stood them up, so that continued hold
	 * does nothing more until the key is released.
	 */
	private static boolean sitConsumedHold;
	/**
	 * Emote id replayed by a tap; play stores the chosen id and startSit stores 9, so a tap after
	 * sitting sits again.
	 */
	private static int last = 0;
	/**
	 * Perspective in use before an emote forced third-person back; null when nothing is saved,
	 * restored or dropped by tickCamera.
	 */
	private static CameraType savedCamera;

	private EmoteClient() {}

	/** Whether the emote key is left to Emotecraft. */
	private static boolean keyDeferred() {
		return EMOTE.m_90864_() && AnimCompat.emotecraftOwnsEmoteKey();
	}

	/**
	 * Expects one call per client tick with an increasing `now`. The order matters: key input
	 * first, then seat nudging and pose fitting, then auto-sit, then the stop checks, so a sit
	 * started this tick is checked under the relaxed stepping-onto-seat rules, and the camera
	 * restore runs last.
	 */
	static void tick(Minecraft mc, LocalPlayer p, PlayerMotion m, int now) {
		// Hold the emote key -> wheel; quick tap -> replay the last emote.
		if (keyDeferred()) {
			// Keeping the count at zero while Emotecraft owns the key stops a stale count from
			// firing a tap when control returns.
			heldTicks = 0;
		} else if (mc.f_91080_ == null && EMOTE.m_90857_()) {
			// The pre-increment compared with == opens the wheel once per hold; while the wheel is
			// open the final branch leaves heldTicks untouched.
			if (++heldTicks == HOLD_TICKS) mc.m_91152_(new EmoteWheelScreen(EMOTE));
		} else if (mc.f_91080_ == null) {
			// A count of 1 to 4 is a tap, e.g. a 3-tick press replays `last`; a count of 5 or more
			// means the wheel already opened, so nothing plays here.
			if (heldTicks > 0 && heldTicks < HOLD_TICKS) play(p, m, last, now);
			heldTicks = 0;
		} else if (!(mc.f_91080_ instanceof EmoteWheelScreen)) {
			heldTicks = 0;
		}

		// Drain queued inspect presses one at a time.
		while (INSPECT.m_90859_()) {
			// The continue still consumes the queued press, so blocked inspect presses are
			// discarded rather than delayed.
			if (!PlayerAnimConfig.enabled() || m.moveKind != -1 || m.swingKind != -1 || p.m_6117_() || ParkourClient.busy(now)) continue;
			// Ending the running emote first keeps an inspect from starting on top of it.
			stop(p, m, now);
			m.startInspect(now);
		}

		tickSitKey(mc, p, m, now);

		// Right after sitting down: nudge the player toward the seat target.
		if (m.emote == EmoteAnim.SIT && m.emoteEndTick < 0 && now - m.emoteTick <= 7 && !Double.isNaN(m.sitTargetX)) {
			double dx = m.sitTargetX - p.m_20185_(), dz = m.sitTargetZ - p.m_20189_();
			// 0.0025 is 0.05 squared, so within 0.05 blocks horizontally the player is close
			// enough. Each tick covers 45% of the remaining gap: a 0.4 gap moves 0.18 and leaves
			// 0.22. Height only rises toward 0.04 above the target, by 55% of the gap, because dy
			// is clamped at zero.
			if (dx * dx + dz * dz > 0.0025) {
				double dy = Math.max(0, m.sitTargetY + 0.04 - p.m_20186_());
				p.m_6478_(MoverType.SELF, new Vec3(dx * 0.45, dy * 0.55, dz * 0.45));
				// Recompute the seat against where the player actually is now.
				SitAnim.computeSeat(p, m.sitBlock, m);
			}
		}

		// The sit pose no longer fits the held item: switch to the first pose allowed for the context.
		if (m.emote == EmoteAnim.SIT && m.emoteEndTick < 0 && !SitAnim.poseMatchesHeldItem(m.sitPose, p)) {
			// Pose 4 is the fallback whenever the context list is empty, the same rule as in
			// startSit, cycleSitPose and syncRemote.
			int[] poses = SitAnim.posesForContext(p, m.sitBlock);
			int next = poses.length > 0 ? poses[0] : 4;
			// Only an actual change updates the blend tick and sends a sync, so this check does
			// not send a packet every tick.
			if (next != m.sitPose) {
				m.sitPosePrev = m.sitPose;
				m.sitPose = next;
				m.sitSwitchTick = now;
				SitAnim.computeSeat(p, m.sitBlock, m);
				sendSitSync(p, m);
			}
		}

		// Sit down automatically once the player has been idle for the configured time.
		if (PlayerAnimConfig.afkSit() && AnimCompat.recraftedOwnsSitting() && m.emote < 0
				&& mc.f_91080_ == null && p.m_20096_() && !p.m_6144_() && !p.m_6060_() && !p.m_20077_()
				&& !m.remoteGuarding && !m.remoteProne && !MoveClient.stunned(p)
				&& !MoveServer.hasIncomingThreat(p)
				&& m.idleTicks >= PlayerAnimConfig.afkSitSeconds() * 20) {
			// The idle threshold counts 20 ticks per second, e.g. a 30-second setting needs
			// idleTicks of at least 600; the other conditions require no open screen, a grounded
			// player and none of the listed guard, prone, stun or threat states.
			startSit(p, m, null, now); // null seat: sit at the current spot
		}

		// Stop the running emote when the player moves or the state no longer allows it.
		if (m.emote >= 0 && m.emoteEndTick < 0) {
			// Still stepping onto the seat: airborne and distance checks are relaxed.
			boolean steppingOntoSeat = m.emote == EmoteAnim.SIT && now - m.emoteTick <= 7 && !Double.isNaN(m.sitTargetX);
			// A sit on a block ends when the block stops being a seat or the player walks away from it.
			boolean seatBroken = m.emote == EmoteAnim.SIT && m.sitBlock != null
				&& (!SitAnim.isValidSeatedBlock(p.m_9236_().m_8055_(m.sitBlock))
					|| (!steppingOntoSeat
						&& (p.m_20185_() - (m.sitBlock.m_123341_() + 0.5)) * (p.m_20185_() - (m.sitBlock.m_123341_() + 0.5))
						+ (p.m_20189_() - (m.sitBlock.m_123343_() + 0.5)) * (p.m_20189_() - (m.sitBlock.m_123343_() + 0.5)) > 1.65));
			// seatBroken compares squared distance from the block centre with 1.65, about 1.28
			// blocks. Any nonzero value in the two input fields, the set input flag, or leaving
			// the ground outside the stepping window counts as moving.
			boolean moved = p.f_108618_.f_108567_ != 0 || p.f_108618_.f_108566_ != 0 || p.f_108618_.f_108572_
				|| !(p.m_20096_() || steppingOntoSeat);
			// Any busy condition ends every emote, full-body or not; the sit keeps short grace
			// windows of 2 ticks for a swing and 4 ticks for crouching so sitting down is not
			// cancelled at once.
			boolean busy = seatBroken || p.m_6117_()
				// A swing right after sitting down does not end the sit.
				|| (p.f_20911_ && (m.emote != EmoteAnim.SIT || now - m.emoteTick > 2))
				|| m.moveKind != -1 || m.rm.isOpen() || m.remoteProne
				// Crouching only ends a sit once it has settled.
				|| (m.emote == EmoteAnim.SIT && p.m_6144_() && now - m.emoteTick > 4)
				|| p.m_21255_() || p.m_20159_() || p.m_20069_() || p.m_5803_()
				|| p.f_20916_ > 0 || MoveClient.stunned(p)
				|| (m.emote == EmoteAnim.SIT && (p.m_6060_() || p.m_20077_()))
				|| ParkourClient.busy(now);
			// Moving stops only full-body emotes, and only after 2 ticks: an emote started at tick
			// 100 survives movement at tick 102 but stops at 103.
			if (busy || (moved && EmoteAnim.fullBody(m.emote) && now - m.emoteTick > 2)) stop(p, m, now);
		}
		// Restoring waits for m.emote to turn negative; stop only sets emoteEndTick, so the
		// perspective comes back after the fade rather than at the stop.
		tickCamera(mc, m);
	}

	// Sit key: press while not sitting -> sit in place; tap while sitting -> cycle pose; hold while sitting -> stand up.
	private static void tickSitKey(Minecraft mc, LocalPlayer p, PlayerMotion m, int now) {
		// Sitting-plus's own sit key counts as the sit key too.
		boolean spDown = AnimCompat.pollSittingPlusKeyDown(mc.m_91268_().m_85439_(), mc.f_91080_ != null);
		// The sit key counts only with no screen open and while Recrafted owns sitting;
		// Sitting-plus is still polled with the screen flag either way.
		boolean down = mc.f_91080_ == null && AnimCompat.recraftedOwnsSitting() && (SIT.m_90857_() || spDown);
		while (SIT.m_90859_()) {} // drain the queue; the held state drives the hold/tap split
		boolean sitting = m.emote == EmoteAnim.SIT && m.emoteEndTick < 0;
		// Not seated: the first down tick sits and marks the hold consumed, so keeping the key
		// held after sitting cannot reach the stand-up count.
		if (!sitting) {
			// The hold is marked consumed even when startSit refuses, so a blocked hold does not
			// retry every tick.
			if (down && !sitConsumedHold) {
				startSit(p, m, null, now);
				sitConsumedHold = true;
				sitHeldTicks = 1;
			} else if (!down) {
				sitConsumedHold = false;
				sitHeldTicks = 0;
			}
			return;
		}
		// After a consumed press, only a release rearms the key.
		if (sitConsumedHold) {
			if (!down) { sitConsumedHold = false; sitHeldTicks = 0; }
		} else if (down) {
			// The consumed flag matters here: stop leaves the player not sitting, so without it
			// the same hold would sit them straight back down next tick.
			if (++sitHeldTicks >= SIT_STAND_TICKS) { stop(p, m, now); sitConsumedHold = true; sitHeldTicks = 0; }
		} else if (sitHeldTicks > 0) {
			cycleSitPose(p, m, now);
			sitHeldTicks = 0;
		}
	}

	// Sit-on-use: right-clicking a seat block with empty hands sits on it, or cycles the pose when already seated there.
	public static void clickBlock(PlayerInteractEvent.RightClickBlock e) {
		// Handles only the main-hand event for the local player on a level whose f_46443_ flag is
		// set.
		if (!e.getLevel().f_46443_ || e.getHand() != InteractionHand.MAIN_HAND
			|| !(e.getEntity() instanceof LocalPlayer p)) return;
		if (!PlayerAnimConfig.sitOnUse() || !AnimCompat.recraftedOwnsSitting()) return;
		// Both hands must be empty, so clicking a seat with an item leaves normal use alone.
		if (p.m_6144_() || p.m_20159_() || p.m_21255_() || p.m_6069_()
			|| !p.m_21205_().m_41619_() || !p.m_21206_().m_41619_()) return;
		BlockPos pos = e.getPos();
		BlockState state = e.getLevel().m_8055_(pos);
		// Only seat blocks with free space above them.
		if (!SitAnim.isSeatBlock(state)
			|| !e.getLevel().m_8055_(pos.m_7494_()).m_60812_(e.getLevel(), pos.m_7494_()).m_83281_()) return;
		// Client-side reach and height limits for the clicked seat.
		if (p.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 3.6) return;
		// The player's feet must be within 1.25 blocks of the block's y level.
		if (Math.abs(p.m_20186_() - pos.m_123342_()) > 1.25) return;
		PlayerMotion m = PlayerMotion.of(p);
		int now = PlayerClient.ticks();
		// Clicking the seat already occupied cycles the pose; any other seat starts a new sit,
		// even when the player is seated elsewhere.
		if (m.emote == EmoteAnim.SIT && m.emoteEndTick < 0 && pos.equals(m.sitBlock)) cycleSitPose(p, m, now);
		else startSit(p, m, pos.m_7949_(), now);
		// Cancelling with SUCCESS stops the normal block interaction from also running for this
		// click.
		e.setCancellationResult(InteractionResult.SUCCESS);
		e.setCanceled(true);
	}

	// While sitting in first person, shift the camera along with the seated body.
	public static void camera(ViewportEvent.ComputeCameraAngles e) {
		Minecraft mc = Minecraft.m_91087_();
		if (!PlayerAnimConfig.enabled() || mc.f_91074_ == null || !mc.f_91066_.m_92176_().m_90612_()) return;
		PlayerMotion m = PlayerMotion.of(mc.f_91074_);
		// Runs only while the interpolated state shows the sit emote with a weight above 0.001, so
		// a faded-out sit leaves the camera alone.
		if (m.in.emote != EmoteAnim.SIT || m.in.emoteW <= 0.001f) return;
		Camera cam = e.getCamera();
		Vec3 pos = cam.m_90583_();
		// Body yaw is interpolated between its previous and current values by the partial tick;
		// 0.017453292 converts degrees to radians.
		float yawRad = Mth.m_14189_((float) e.getPartialTick(), mc.f_91074_.f_20884_, mc.f_91074_.f_20883_) * 0.017453292F;
		float sn = Mth.m_14031_(yawRad), cs = Mth.m_14089_(yawRad);
		// Forward/sideways offset of the seated pose, rotated into world space by the body yaw.
		float fwd = m.o3[27] + Mth.m_14031_(m.o3[14] * 0.017453292F) * 0.28f;
		float right = m.o3[26];
		// Forward maps to (-sin, cos) and right to (-cos, -sin) in world X/Z: at yaw 0, toX is
		// -right and toZ is fwd. Height uses 85% of o3[16].
		double toX = -sn * fwd - cs * right;
		double toZ = cs * fwd - sn * right;
		double toY = m.o3[16] * 0.85;
		ThirdPersonCamera.place(cam, pos.f_82479_ + toX, pos.f_82480_ + toY, pos.f_82481_ + toZ);
	}

	// Lower the rendered world while a Sitting-plus sit is active.
	public static void renderLevel(RenderLevelStageEvent e) {
		// Applies only at the AFTER_SKY stage, lowering the pose stack by 0.7 every frame while a
		// Sitting-plus sit is active.
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
		if (AnimCompat.isSittingPlusPlayerActive()) e.getPoseStack().m_85837_(0, -0.7, 0);
	}

	private static void tickCamera(Minecraft mc, PlayerMotion m) {
		// Restore the saved perspective once the emote is over; a manual perspective change drops the saved one.
		if (savedCamera == null) return;
		// Any perspective other than third-person back means the user changed it, so the saved one
		// is dropped without being restored.
		if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
			savedCamera = null;
		} else if (m.emote < 0) {
			mc.f_91066_.m_92157_(savedCamera);
			savedCamera = null;
		}
	}

	// Start sitting, on the clicked seat block or in place when it is null.
	static void startSit(LocalPlayer p, PlayerMotion m, BlockPos clickedSeat, int now) {
		// Refuses under the same blocking states as play plus the extra player checks listed; a
		// prone player is allowed and is stood up first.
		if (!PlayerAnimConfig.enabled() || ParkourClient.busy(now) || m.moveKind != -1
			|| m.rm.isOpen() || MoveClient.stunned(p) || p.m_6060_() || p.m_20077_()
			|| p.m_20159_() || p.m_21255_() || p.m_5803_() || p.m_20069_()) return;
		if (m.remoteProne) MoveClient.setLocalProne(p, m, false); // proners can sit up too
		int[] poses = SitAnim.posesForContext(p, clickedSeat);
		int pose = poses.length > 0 ? poses[0] : 4;
		last = EmoteAnim.SIT;
		m.emote = EmoteAnim.SIT;
		m.emoteTick = now;
		m.emoteEndTick = -1;
		m.inspectScene = -1;
		m.sitBlock = clickedSeat;
		m.sitPose = pose;
		m.sitPosePrev = pose;
		// Setting the switch tick 1000 ticks back means any pose blend is already finished.
		m.sitSwitchTick = -1000; // opening pose snaps in
		SitAnim.computeSeat(p, clickedSeat, m);
		Minecraft mc = Minecraft.m_91087_();
		// Saves the perspective only when none is saved and the current one is first person, so
		// chained emotes keep the original view.
		if (savedCamera == null && PlayerAnimConfig.emoteCamera() && mc.f_91066_.m_92176_().m_90612_()) {
			savedCamera = mc.f_91066_.m_92176_();
			mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
		}
		// The sync is sent only after the pose and seat fields are set, since both messages read
		// them.
		sendSitSync(p, m);
	}

	/**
	 * Advances to the pose after the current one in the context list, wrapping around; if the
	 * current pose is absent, the first pose is used. Example: poses {4, 7, 2} with current 2
	 * gives index (2+1)%3 = 0, pose 4. A single-pose list equal to the current pose changes
	 * nothing and sends nothing.
	 */
	static void cycleSitPose(LocalPlayer p, PlayerMotion m, int now) {
		int[] poses = SitAnim.posesForContext(p, m.sitBlock);
		int next = poses.length > 0 ? poses[0] : 4;
		for (int i = 0; i < poses.length; i++) {
			if (poses[i] == m.sitPose) { next = poses[(i + 1) % poses.length]; break; }
		}
		if (next != m.sitPose) {
			m.sitPosePrev = m.sitPose;
			m.sitPose = next;
			m.sitSwitchTick = now;
			SitAnim.computeSeat(p, m.sitBlock, m);
			// The click sound plays locally at head height with pitch between 1.1 and 1.22.
			p.m_9236_().m_7785_(p.m_20185_(), p.m_20186_() + 0.8, p.m_20189_(), SoundEvents.f_11678_,
				SoundSource.PLAYERS, 0.3f, 1.1f + p.m_217043_().m_188501_() * 0.12f, false);
			sendSitSync(p, m);
		}
	}

	// Send the current sit pose (16 + pose) to the server, and the matching sit to Sitting-plus.
	private static void sendSitSync(LocalPlayer p, PlayerMotion m) {
		// The byte is 16 + pose, which syncRemote decodes back for poses 0 to 18.
		if (MovesNetwork.serverHasMod())
			MovesNetwork.toServer(new MovePackets.Emote(p.m_19879_(), (byte) (16 + m.sitPose)));
		// Sitting-plus receives the sit whether or not the server has the mod.
		AnimCompat.sendSittingPlusSit(p, SitAnim.toSittingPlusPath(m.sitPose, m.sitFurnace));
	}

	static void play(LocalPlayer p, PlayerMotion m, int id, int now) {
		if (!EmoteAnim.valid(id) || !PlayerAnimConfig.enabled()) return;
		// Choosing the emote that is already running toggles it off.
		if (m.emote == id && m.emoteEndTick < 0) { stop(p, m, now); return; }
		if (id == EmoteAnim.SIT) { startSit(p, m, null, now); return; } // sit takes its own path
		if (ParkourClient.busy(now) || m.moveKind != -1 || m.rm.isOpen()
			|| MoveClient.stunned(p) || p.m_20159_() || p.m_21255_() || p.m_5803_()) return;
		last = id;
		m.emote = id;
		m.emoteTick = now;
		m.emoteEndTick = -1;
		m.inspectScene = -1;
		Minecraft mc = Minecraft.m_91087_();
		if (savedCamera == null && PlayerAnimConfig.emoteCamera() && mc.f_91066_.m_92176_().m_90612_()) {
			savedCamera = mc.f_91066_.m_92176_();
			mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
		}
		// The plain emote id travels as one byte; 16 and up are reserved for sit poses.
		if (MovesNetwork.serverHasMod()) MovesNetwork.toServer(new MovePackets.Emote(p.m_19879_(), (byte) id));
	}

	static void stop(LocalPlayer p, PlayerMotion m, int now) {
		// Returns early when no emote runs or one is already fading, so repeated calls send one
		// stop packet.
		if (m.emote < 0 || m.emoteEndTick >= 0) return;
		boolean wasSitting = m.emote == EmoteAnim.SIT;
		m.emoteEndTick = now; // the pose fades out from here
		// NaN targets end the seat nudge in tick.
		m.sitTargetX = Double.NaN;
		m.sitTargetY = Double.NaN;
		m.sitTargetZ = Double.NaN;
		// Byte -1 is the stop signal; syncRemote's last branch fades the emote on other clients.
		if (MovesNetwork.serverHasMod()) MovesNetwork.toServer(new MovePackets.Emote(p.m_19879_(), (byte) -1));
		if (wasSitting) AnimCompat.sendSittingPlusStop(p); // stand the Sitting-plus sit up too
	}

	/**
	 * Entry point for the wheel: the slot index is played as the emote id for the local player, if
	 * there is one.
	 */
	static void pick(int id) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ != null) play(mc.f_91074_, PlayerMotion.of(mc.f_91074_), id, PlayerClient.ticks());
	}

	// Emotes + sit are cosmetic: play/stop purely visually for other players.
	public static void syncRemote(int id, byte emote) {
		Minecraft mc = Minecraft.m_91087_();
		// Packets about the local player are ignored because its state is driven locally.
		if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91074_.m_19879_() == id) return;
		if (!(mc.f_91073_.m_6815_(id) instanceof AbstractClientPlayer p)) return;
		PlayerMotion m = PlayerMotion.of(p);
		int now = PlayerClient.ticks();
		// 16..34 carry a sit pose (16 + pose).
		if (emote >= 16 && emote < 35 && PlayerAnimConfig.emotes()) {
			int pose = emote - 16;
			// An already-seated player blends from the old pose, since sitSwitchTick is now.
			if (m.emote == EmoteAnim.SIT && m.emoteEndTick < 0) { // already seated: switch pose only
				m.sitPosePrev = m.sitPose;
				m.sitPose = pose;
				m.sitSwitchTick = now;
			} else {
				m.emote = EmoteAnim.SIT;
				m.emoteTick = now;
				m.emoteEndTick = -1;
				m.sitPose = m.sitPosePrev = pose;
				m.sitSwitchTick = -1000;
			}
			// Remote sits always get a null seat block, so the seat is computed as sitting in
			// place.
			SitAnim.computeSeat(p, null, m);
		} else if (emote >= 0 && EmoteAnim.valid(emote) && PlayerAnimConfig.emotes()) {
			m.emote = emote;
			m.emoteTick = now;
			m.emoteEndTick = -1;
			// Plain sit without a pose: default to the first pose for the context.
			if (emote == EmoteAnim.SIT) {
				int[] poses = SitAnim.posesForContext(p, null);
				m.sitPose = m.sitPosePrev = poses.length > 0 ? poses[0] : 4;
				m.sitSwitchTick = -1000;
				SitAnim.computeSeat(p, null, m);
			}
		} else if (m.emote >= 0 && m.emoteEndTick < 0) {
			m.emoteEndTick = now;
		}
	}

	/**
	 * Clears only input hold state and the saved perspective, dropping it without restoring;
	 * `last` and PlayerMotion are untouched.
	 */
	static void reset() {
		heldTicks = 0;
		sitHeldTicks = 0;
		sitConsumedHold = false;
		savedCamera = null;
	}
}
