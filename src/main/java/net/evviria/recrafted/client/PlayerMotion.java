package net.evviria.recrafted.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.evviria.recrafted.MovesSounds;
import net.evviria.recrafted.RecraftedMovesApi;
import net.evviria.recrafted.glider.Gliders;
import net.evviria.recrafted.moves.ComboGraph;
import net.evviria.recrafted.moves.Moves;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BottleItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.EggItem;
import net.minecraft.world.item.EnderEyeItem;
import net.minecraft.world.item.EnderpearlItem;
import net.minecraft.world.item.ExperienceBottleItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.FoodOnAStickItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.HoneyBottleItem;
import net.minecraft.world.item.InstrumentItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.MilkBucketItem;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SnowballItem;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.ThrowablePotionItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;

/** Per-player client motion state, keyed by player UUID. */
public final class PlayerMotion {
    public static final Map<UUID, PlayerMotion> ALL = new HashMap<>();
    public static PlayerMotion of(Player p) {
        // One instance per UUID, created on first lookup. Entries go only through cleanup.
        return ALL.computeIfAbsent(p.m_20148_(), k -> new PlayerMotion());
    }

    // ---- melee swing state (edge-detected from vanilla) ----
    public byte swingKind = -1, item;
    public byte swingHeld;   // what they reached for this strike
    public byte swingSrc, swingVariant; // who started the strike (0 = the player's own swing) and its variant (0 = plain)
    /**
     * Ticks default to -1000 so every "now - tick" window reads as long past at start.
     */
    public int swingTick = -1000, combo, lastSeen, lastSwingTime;
    public boolean wasSwinging, swingLeft, onGround = true, swingHit;
    public float hitPow;
    public int hitTick = -1000;   // last combat contact
    /** Pose-hold at contact, in seconds per unit of hit power. */
    public static final float HOLD = 0.07F;
    public float crossPull, xbPullHeld = 0;     // crossbow charge progress
    public int loadedTick = -1000, crossDur = 25; // crank time in ticks
    public float xbLoad, xbAim;                             // crank hand drop / aim raise (0..1 eased)
    public float xbLoadO, xbAimO;
    public int shotTick = -1000;                            // last crossbow shot
    public int xbStateTick = -1000;                         // last crossbow shot or load event
    public boolean xbLeft;                                  // which hand is on the crossbow
    public byte xbVanilla;                                   // vanilla pose: 1=charge 2=hold
    private boolean xbWasLoaded;                             // loaded state last tick, for the held pull
    public int drawTicks = -1;                  // bow/trident draw clock
    public int recoilTick = -1000;
    public int landTick = -1000;
    public float airTicks, prevVy, landPower;   // jump/land
    public float sprint, strafe, accel;         // velocity-reactive (eased)
    public float prevSpeed;
    public float yawVel, pitchVel;              // view-turn velocity (bank/tuck)
    public float prevYaw, prevPitch;
    public float back;                          // moving backward, 0..1 (eased)
    private boolean wasLoaded; private int wasSlot = -1;

    public float recoilPower = 1.0F;

    // ---- dig strokes ----
    public int digLast = -1000;
    int digStroke;

    /** End of the current chain of dig strokes, in seconds since the swing started. */
    float digEnd() { return (digStroke + 1) * PlayerAnim.swingLen(PlayerAnim.SW_DIG); }

    private boolean stillDigging(AbstractClientPlayer p, int now) {
        Minecraft mc = Minecraft.m_91087_();
        // Remote players: a dig swing within the last 4 ticks counts.
        if (p == mc.f_91074_) return mc.f_91072_ != null && mc.f_91072_.m_105296_();
        // remote players: a recent dig swing counts as still digging
        return now - digLast <= 4;
    }

    public float charge = 1.0F;
    public long frame = -1L;

    // ---- move state ----
    public int moveTick = -1000, lastMoveEnd = -1000, airKicks, breakfallTick = -1000;
    public final int[] cd = new int[Moves.COUNT]; // per-move cooldowns
    public boolean moveImpactDone;              // landing/impact fired once
    public byte moveKind = -1, moveDir, lastMove = -1;
    public byte pending = -1;
    public int gasp = -1000;
    public double mantleTop = Double.NaN; // ledge target; NaN = idle
    public Vec3 mantleFrom = Vec3.f_82478_;
    public float wallSlide;          // 0..1 eased
    public int hurtTick = -1000;
    public int idleTicks;            // ticks standing still
    public int useTicks;             // ticks in the current use animation
    public float hurtSide;           // signed lean toward the damage direction
    public float climbPhase, climb;  // ladder climb arm swing
    public float ridePhase;          // mount bob
    public float glide;              // elytra glide, 0..1 eased
    public float fatigue;            // 0..1 eased tiredness
    public byte useKind; public boolean useLeftHand;   // last use-anim, hand
    public double prevX, prevY, prevZ;
    float lastBodyYaw;
    public float nervous;            // 0..1 eased jitters

    // ---- elytra: wing angles eased once per frame, and the body pose RecraftedPlayerModel finished ----
    public long elytraFrame = -1L;
    public float elytraLX, elytraLY, elytraLZ, elytraRX, elytraRY, elytraRZ;
    public float modelBodyYRot, modelBodyXRot, modelBodyY, modelRLegXRot, modelLLegXRot, modelRLegZ, modelLLegZ;

    // ---- emotes and sitting: EmoteClient drives them, SitAnim fills the seat ----
    public int emote = -1;                     // EmoteAnim id; -1 = none
    public int emoteTick = -1000;              // start of the running emote
    public int emoteEndTick = -1;              // start of its fade-out; -1 while running
    public int inspectScene = -1, inspectTick = -1000; // item inspect: idle scene id, -1 = none
    public BlockPos sitBlock;                  // seat block; null = sitting in place
    public int sitPose, sitPosePrev, sitSwitchTick = -1000; // SitAnim poses; last pose switch
    public float sitYaw = Float.NaN;           // seat facing; NaN = the body keeps its own
    public float sitSeatY, sitStepX, sitStepZ; // body offsets that land the pose on the seat
    public double sitTargetX = Double.NaN, sitTargetY = Double.NaN, sitTargetZ = Double.NaN; // seat to step onto; NaN = none
    public boolean sitFurnace;                 // warming at a furnace rather than a campfire
    public boolean remoteGuarding, remoteProne; // guard and prone as last received
    public long leanFrame = -1L;                          // render frame the lean below was made in
    public final org.joml.Matrix4f leanInv = new org.joml.Matrix4f(); // undoes PlayerClient.lean's transform
    public final RummageState rm = new RummageState();  // rummaging in a box, backpack or station
    public final ImmersionState im = new ImmersionState(); // turns, skids, limp, steps, climb, wet and shake, block reaches
    final LiveRig rig = new LiveRig();                  // ground probes, body inertia, wall brace, blade clank
    public float throwCharge;                           // charge of a held throw, 0..1; nothing charges one in this build

    // ---- parkour: ParkourClient sets our own state, its packets everyone else's ----
    public byte parkour;             // 0 idle, 1/2 wall run (wall left/right), 3 hang, 4 climb-up, 5 wall climb, 6 dive, 7 aerial aim
    public byte parkourShimmy;       // shimmy along the ledge: -1, 0, 1
    private float wallRunW, runSide = 1, hangW, hangClimb, shimmyW, diveW, focusW;
    private float wallRunWO, hangWO, hangClimbO, shimmyWO, diveWO, focusWO;
    private byte parkourO;
    private int climbUpTick;

    // ---- executions (FinisherClient) and glory moves (GloryClient) ----
    public byte execStyle;           // finisher style of the last execution; 0 = none yet
    public int execTick = -1000;     // start of the last execution
    public int execTarget = -1;      // its victim
    public byte gloryMove;           // running glory move; 0 = none
    public int gloryTick = -1000, gloryTarget = -1;

    /** Starts an execution pose of the given finisher style on the target. */
    public void startExec(AbstractClientPlayer p, byte style, int now, int target) {
        execStyle = style;
        execTick = now;
        execTarget = target;
    }

    /** True while the execution started last is still playing. */
    public boolean executing(int now) {
        return execStyle != 0 && now - execTick < FinisherAnim.length(execStyle) * 20f;
    }

    /** Starts (move 0: clears) the glory pose of a move on the target. */
    public void startGlory(AbstractClientPlayer p, byte move, int now, int target) {
        gloryMove = move;
        gloryTick = now;
        gloryTarget = target;
    }

    /** A scripted swing of a glory move: it starts now, on the given hand, and holds at contact (longer on the last blow). */
    public void scriptSwing(AbstractClientPlayer p, byte kind, boolean left, int now, boolean last) {
        swingKind = kind;
        swingLeft = left;
        swingTick = now;
        swingHeld = held;
        swingSrc = 1;
        swingVariant = 0;
        charge = 1f;
        swingHit = true;
        hitPow = last ? 1f : 0.6f;
        digStroke = 0;
    }

    // ---- weapon stances ----
    /** The combo input the local player's last stance click queued (ComboGraph.INPUTS), its tick, and the last lunge's tick. */
    public byte pendingInput = -1;
    public int pendingTick = -1000, lungeTick = -1000;

    /** A stance blow the server reported: the node's pose plays now as a landed swing of the main hand. */
    public void stanceBlow(AbstractClientPlayer p, int now, byte node, byte kind, byte variant, byte flags) {
        swingKind = kind;
        swingVariant = variant;
        swingLeft = p.m_5737_() == HumanoidArm.LEFT;
        swingTick = now;
        swingHeld = held;
        swingSrc = 2;
        charge = 1f;
        swingHit = true;
        hitPow = (flags & ComboGraph.F_FINISHER) != 0 ? 1f : 0.6f;
        digStroke = 0;
    }

    /** A fight-worthy target: a living hostile, a mob with a target, or a player. */
    public static boolean combatTarget(Entity e) {
        return e instanceof LivingEntity le && le.m_6084_() && (e instanceof Enemy || e instanceof Player
                || e instanceof Mob m && m.m_5448_() != null);
    }

    /** Starts an inspect of the held item: the first idle scene of its kind plays now. */
    public void startInspect(int now) {
        int[] pool = IdleAnim.scenes(held);
        inspectScene = pool.length > 0 ? pool[0] : -1;
        inspectTick = now;
    }

    public float moveSeconds(float pt, int now) { return (now + pt - moveTick) / 20f; }
    public void flinch(int now, Entity from, float power) {
        hurtTick = now; hurtSide = 0;
        // A lastBodyYaw of exactly 0 is treated as not yet set, so the flinch has no side lean.
        if (from == null || lastBodyYaw == 0) return;
        // attacker bearing vs body facing -> signed lateral lean
        double ax = from.m_20185_() - prevX, az = from.m_20189_() - prevZ;
        // Subtracting 90 puts the atan2 bearing in the body-yaw degree frame. An attacker straight
        // ahead or behind gives no lean; one squarely to the side gives about ±1.
        float bearing = (float) Math.toDegrees(Math.atan2(az, ax)) - 90f;
        hurtSide = -Mth.m_14031_(Mth.m_14177_(bearing - lastBodyYaw) * 0.017453292F);
    }

    // ---- equipment lag: damped springs on look vs move ----
    // [0,1,2]=position, [3,4]=rotation deg
    final float[] lag = new float[5], lagV = new float[5], lagPrev = new float[5];
    private float lastVy, prevFwd;

    // ---- smooth body turn: ease a visual body yaw toward the entity body yaw ----
    public float visYaw, visYawO, tickBody;
    public boolean visActive; public int alignTail;
    static final float VIS_EASE = 0.38F;

    /** Springy displacement of the held items. Self-only; call once per tick. */
    void springs(AbstractClientPlayer p, Vec3 vel, boolean onGround) {
        // Snapshot before integrating so input() can lerp each lag between the previous and the
        // current tick.
        System.arraycopy(lag, 0, lagPrev, 0, 5);

        float dyaw = Mth.m_14177_(p.m_146908_() - prevYaw);
        float dpit = p.m_146909_() - prevPitch;
        float dvy = (float) vel.f_82480_ - lastVy; lastVy = (float) vel.f_82480_;
        float rad = p.m_146908_() * 0.017453292F;
        float fwd = (float) (-vel.f_82479_ * Mth.m_14031_(rad) + vel.f_82481_ * Mth.m_14089_(rad));
        float dfwd = fwd - prevFwd; prevFwd = fwd;

        // impulses from turning, looking up/down, vertical speed changes and forward acceleration
        lagV[0] += Mth.m_14036_(-dyaw * 0.0018F, -0.032F, 0.032F);
        lagV[1] += Mth.m_14036_(dpit * 0.0013F, -0.024F, 0.024F)
                 + Mth.m_14036_(-dvy * 0.080F, -0.045F, 0.045F);
        lagV[2] += Mth.m_14036_(dfwd * 0.550F, -0.045F, 0.045F);
        lagV[3] += Mth.m_14036_(-dvy * 9.0F, -4.5F, 4.5F)
                 + Mth.m_14036_(dfwd * 60.0F, -3.5F, 3.5F);
        lagV[4] += Mth.m_14036_(dyaw * 0.28F, -3.8F, 3.8F);

        for (int i = 0; i < 5; i++) {
            // Velocity is pulled back by 28% of the displacement, then damped to 62%. Example: lag
            // 0.1 at rest gives lagV -0.0174 and lag 0.0826 after one tick.
            lagV[i] = (lagV[i] - lag[i] * 0.28F) * 0.62F;   // damped spring
            lag[i] += lagV[i];
        }
        lag[0] = Mth.m_14036_(lag[0], -0.11F, 0.11F);
        lag[1] = Mth.m_14036_(lag[1], -0.09F, 0.08F);
        lag[2] = Mth.m_14036_(lag[2], -0.07F, 0.09F);
        lag[3] = Mth.m_14036_(lag[3], -14F, 14F);
        lag[4] = Mth.m_14036_(lag[4], -14F, 14F);
    }

    /** While a full-body move runs, locks the body to the head and eases the visual
        body yaw after it; once the move is over and the yaw has converged, control
        goes back to vanilla. */
    void alignBody(AbstractClientPlayer p, int now) {
        // Only moveKind 3 keeps the body locked past Moves.len.
        boolean rotating = Moves.fullBody(moveKind) && (moveSeconds(0, now) <= Moves.len(moveKind) || moveKind == 3);
        if (rotating) p.f_20883_ = p.f_20885_;
        visYawO = visYaw;
        if (!visActive) {
            if (!rotating) { visYaw = visYawO = p.f_20883_; alignTail = 0; return; }
            visActive = true; visYaw = visYawO = p.f_20884_; // capture, no jump on entry
        }
        float diff = Mth.m_14177_(p.f_20883_ - visYaw);
        // Closes 38% of the remaining gap per tick. Example: a 90° gap leaves 55.8° after one
        // tick.
        visYaw += diff * VIS_EASE;
        // Stays at 14 while rotating, then counts down one per tick to 0.
        alignTail = rotating ? 14 : (alignTail > 0 ? alignTail - 1 : 0);
        if (!rotating && Math.abs(Mth.m_14177_(p.f_20883_ - visYaw)) < 1.0F) {
            // converged: hand control back to vanilla
            visYaw = p.f_20883_; visActive = false; alignTail = 0;
        }
        tickBody = p.f_20883_;
    }

    // ---- item draw-out: swap detection ----
    public byte held, offHeld;                 // idle pose kind per hand
    public int drawItemTick = -1000;
    public int idleFadeTick = -1000;
    public float idleHold;                     // seconds idle at the moment the scene was canceled
    private static int lastDrawSound = -1000; // cooldown so swapping can't spam the sound
    private Item lastMain; private boolean seenMain;

    // ---- animation state driven by lerped inputs ----
    public final PlayerAnim.In in = new PlayerAnim.In();
    public final float[] o3 = new float[PlayerAnim.N3], o1 = new float[PlayerAnim.N1];
    private float vyO, sprintO, strafeO, backO, accelO, yawVelO, pitchVelO, airO, climbO, climbPhaseO, ridePhaseO, glideO, fatigueO, nervousO;
    private float curVy;
    /** Set once tick() has seeded the previous-tick snapshots. */
    private boolean ticked;

    public void tick(AbstractClientPlayer p, int now) {
        lastSeen = now;
        // Previous-tick values are captured before anything updates, so input() can interpolate
        // between the last and the current tick.
        sprintO = sprint; strafeO = strafe; backO = back; accelO = accel;
        yawVelO = yawVel; pitchVelO = pitchVel; airO = airNow(p); vyO = curVy;
        climbO = climb; climbPhaseO = climbPhase; ridePhaseO = ridePhase; glideO = glide;
        fatigueO = fatigue; nervousO = nervous;
        ItemStack main = p.m_21205_();
        item = kind(p.m_21211_().m_41619_() ? main : p.m_21211_());

        // swing detection
        boolean sw = p.f_20911_;
        // A new swing starts on the rising edge of f_20911_, or when f_20913_ drops below last
        // tick's value while still swinging, so a swing restarted without a released tick in
        // between is still caught.
        if (sw && (!wasSwinging || p.f_20913_ < lastSwingTime)) startSwing(p, now);
        wasSwinging = sw; lastSwingTime = p.f_20913_;

        // bow/trident draw (right-click held)
        boolean db = p.m_6117_() && (p.m_21211_().m_41720_() instanceof BowItem
            || p.m_21211_().m_41720_() instanceof TridentItem);
        if (db) drawTicks = drawTicks < 0 ? 0 : drawTicks + 1;
        else {
            // Only a draw held longer than 6 ticks recoils on release; shorter taps don't.
            if (drawTicks > 6) { recoilTick = now; recoilPower = 1f; }
            drawTicks = -1;
        }

        // crossbow load/shoot
        boolean xb = CrossbowItem.m_40932_(main) || CrossbowItem.m_40932_(p.m_21206_());
        boolean xbHeld = main.m_41720_() instanceof CrossbowItem || p.m_21206_().m_41720_() instanceof CrossbowItem;
        int slot = p.m_150109_().f_35977_;
        // A shot or load is only the loaded flag flipping while a crossbow stays held in the same
        // hotbar slot; switching slots to another crossbow changes the flag without firing either
        // event. wasSlot starts at -1, so the first tick never fires one.
        if (wasLoaded && !xb && xbHeld && slot == wasSlot) { shotTick = now; xbStateTick = now; }
        if (!wasLoaded && xb && xbHeld && slot == wasSlot) { loadedTick = now; xbStateTick = now; }
        wasLoaded = xb; wasSlot = slot;
        // read the using crossbow's charge duration so pull progress reaches 1.0 when charged
        ItemStack us = p.m_21211_();
        boolean cranking = p.m_6117_() && us.m_41720_() instanceof CrossbowItem && !CrossbowItem.m_40932_(us);
        // Floored at 1 so the division on the next line never divides by zero.
        if (cranking) crossDur = Math.max(1, CrossbowItem.m_40939_(us));
        // -1 marks "not cranking". The use classification only gives kind 6 when this is 0 or
        // more.
        crossPull = cranking ? Mth.m_14036_((float) p.m_21252_() / crossDur, 0f, 1f) : -1f;
        // xbPullHeld keeps the last pull level once the crank is released, so the pose can ease
        // out. It snaps to 1 as soon as the crossbow reports loaded.
        if (cranking) xbPullHeld = xb ? 1.0F : crossPull; // snap to full once charged
        else if (xb && !xbWasLoaded) xbPullHeld = 1.0F;   // just loaded
        xbWasLoaded = xb;

        boolean xbMain = CrossbowItem.m_40932_(main), xbOff = !xbMain && CrossbowItem.m_40932_(p.m_21206_());
        // Aim is up while holding a loaded crossbow without using, or for 7 ticks after a shot. It
        // is masked off while cranking, or while m_21255_ or m_6069_ holds.
        boolean aimNow = !p.m_6117_() && (xbMain || xbOff) || now - shotTick < 7 && xbHeld;
        aimNow &= !cranking && !p.m_21255_() && !p.m_6069_();
        xbLoadO = xbLoad; xbAimO = xbAim;
        // The clamp allows a rise of up to 0.34 per tick and a fall of up to 0.30, so it reaches 1
        // from 0 in three ticks. xbAim below rises by up to 0.35 but falls by only 0.22, taking
        // five ticks to drop from 1 to 0.
        xbLoad = Mth.m_14036_(xbLoad + Mth.m_14036_((cranking ? 1f : 0f) - xbLoad, -0.30F, 0.34F), 0f, 1f); // raise fast, lower smooth
        xbAim = Mth.m_14036_(xbAim + Mth.m_14036_((aimNow ? 1f : 0f) - xbAim, -0.22F, 0.35F), 0f, 1f);
        // hand holding the crossbow
        if (cranking) xbLeft = (p.m_7655_() == InteractionHand.MAIN_HAND ? p.m_5737_() : p.m_5737_().m_20828_()) == HumanoidArm.LEFT;
        else if (xbMain) xbLeft = p.m_5737_() == HumanoidArm.LEFT;
        else if (xbOff) xbLeft = p.m_5737_() != HumanoidArm.LEFT;

        // --- jump/land ---
        Vec3 vel = p.m_20184_(); boolean ground = p.m_20096_();
        if (!ground) airTicks++; else if (!onGround && airTicks > 3) {
            // This must read prevVy and airTicks before the lines below overwrite them. It needs
            // more than 3 airborne ticks. Example: prevVy -0.5 gives 0.25*1.6+0.25 = 0.65. prevVy
            // -0.8 gives 1.13, which is clamped to 1.0. Tiny drops floor at 0.2.
            landTick = now; landPower = Mth.m_14036_((-prevVy - 0.25F) * 1.6F + 0.25F, 0.2F, 1.0F);
        }
        if (ground) airTicks = 0;
        onGround = ground; prevVy = (float) vel.f_82480_;

        double h = Math.sqrt(vel.f_82479_*vel.f_82479_ + vel.f_82481_*vel.f_82481_);   // blocks/tick
        sprint += ((p.m_20142_() ? 1 : 0) - sprint) * 0.25F;          // ~4 tick tau
        accel += ((float)(h - prevSpeed) - accel) * 0.40F;
        prevSpeed = (float)h;
        // signed strafe, in player space
        float yr = p.m_146908_() * 0.017453292F;
        float strafeV = (float)(vel.f_82479_ * Math.cos(yr) + vel.f_82481_ * Math.sin(yr));
        strafe += (Mth.m_14036_(-strafeV * 5f, -1f, 1f) - strafe) * 0.30F;
        float back1 = (float)(-vel.f_82479_*Math.sin(yr) + vel.f_82481_*Math.cos(yr));
        // Gives the backward fraction of horizontal speed. Dividing by h is only reached when h >
        // 0.02; slower than that, it eases to 0.
        back += ((h > 0.02 && back1 < 0 ? Mth.m_14036_((float)(-back1 / h), 0f, 1f) : 0f) - back) * 0.25F;
        if (p == Minecraft.m_91087_().f_91074_) springs(p, vel, ground);
        yawVel += (Mth.m_14177_(p.m_146908_() - prevYaw) - yawVel) * 0.35F; prevYaw = p.m_146908_();
        pitchVel += (p.m_146909_() - prevPitch - pitchVel) * 0.35F; prevPitch = p.m_146909_();

        // flinch on a fresh hurt, leaning relative to the last attacker
        if (p.f_20916_ == p.f_20917_ && p.f_20917_ > 0 && now - hurtTick > 3)
            flinch(now, p.m_21188_(), 1f);

        // An emote ends once its fade is over, a one-shot once it has played; an inspect once
        // its scene has.
        if (emote >= 0 && (emoteEndTick >= 0 ? now - emoteEndTick >= EmoteAnim.FADE_TICKS
                : !EmoteAnim.loops(emote) && (now - emoteTick) / 20f >= EmoteAnim.len(emote))) {
            emote = -1;
            emoteEndTick = -1;
        }
        if (inspectScene >= 0 && (now - inspectTick) / 20f >= IdleAnim.len(inspectScene)) inspectScene = -1;
        alignBody(p, now);
        // seated: the body faces the seat, the frame SitAnim's offsets are in
        if (emote == 9 && emoteEndTick < 0 && !Float.isNaN(sitYaw)) p.f_20883_ = sitYaw;
        lastBodyYaw = p.f_20883_;
        // "idle" = standing still, not merely grounded
        boolean still = (h < 0.01) && ground && !p.f_20911_ && !p.m_6117_()
            && moveKind < 0;
        held = heldKind(main);
        offHeld = heldKind(p.m_21206_());
        // draw-out on item swap
        Item mi = main.m_41720_();
        // seenMain skips the first tick, so the first item seen after this instance is created
        // plays no draw-out. A swap also ends idling.
        if (seenMain && mi != lastMain) { drawItemTick = now; still = false;
            // lastDrawSound is static, so the cooldown is shared by all players: at most one draw
            // sound every 6 ticks in total.
            if (!main.m_41619_() && now - lastDrawSound > 5 && PlayerAnimConfig.enabled()) {
                boolean self = p == Minecraft.m_91087_().f_91074_;
                if (self || p.m_20238_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()) < 144) {
                    lastDrawSound = now;
                    p.m_9236_().m_7785_(p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(),
                        MovesSounds.P_DRAW_ITEM.get(),
                        SoundSource.PLAYERS,
                        self ? 0.32F : 0.20F, (PlayerAnim.bladed(kind(main)) ? 1.05F : 0.90F) + p.m_217043_().m_188501_() * 0.12F, false);
                }
            }
        }
        lastMain = mi; seenMain = true;
        // leaving a long idle records how long they stood there, for the fade-out
        if (!still && idleTicks >= 120) { idleHold = idleTicks / 20F; idleFadeTick = now; }
        int before = idleTicks;
        idleTicks = still ? idleTicks + 1 : 0;
        if (still && PlayerAnimConfig.idleScenes())
            idleSounds(p, before, idleTicks);
        boolean climbing = p.m_6147_() && !ground;
        climb += ((climbing ? 1 : 0) - climb) * 0.30F;
        // Advances with vertical movement since last tick, so climbing down runs the arm swing
        // backward.
        if (climbing) climbPhase += (float)(p.m_20186_() - prevY) * 5.2F;
        // classify the vanilla use-animation for the held-item poses
        ItemStack useStack = p.m_21211_(); byte uk = 0;
        if (p.m_6117_()) {
            UseAnim ua = useStack.m_41780_();
            uk = ua == UseAnim.EAT ? 1
               : ua == UseAnim.DRINK ? 2
               : ua == UseAnim.BLOCK ? 3
               : (ua == UseAnim.SPYGLASS || ua == UseAnim.TOOT_HORN) ? 4
               : ua == UseAnim.CROSSBOW && crossPull >= 0 ? (byte)6 : 0;
        }
        if (uk != useKind) { useKind = uk; useTicks = 0; } else useTicks++;
        // True for a main-hand use with a left main arm, or an off-hand use with a right main arm.
        useLeftHand = p.m_6117_() ? ((p.m_7655_() == InteractionHand.MAIN_HAND)
            == (p.m_5737_() == HumanoidArm.LEFT)) : false;

        // riding: bob paced by vehicle speed, boats follow their rowing
        if (p.m_20202_() != null) {
            Entity v = p.m_20202_();
            double vs = Math.hypot(v.m_20185_() - v.f_19854_, v.m_20189_() - v.f_19856_);
            // Boats set the phase directly instead of accumulating it. lerpPhase snaps on large
            // steps instead of sweeping through.
            if (v instanceof Boat bt) ridePhase = bt.m_38315_(0, 1f);
            else ridePhase += (float) vs * 2.6f;
        }
        // elytra glide, eased
        glide += ((p.m_21255_() ? 1 : 0) - glide) * 0.20F;
        // parkour weights ease toward the state byte; the run keeps its side and the climb its
        // progress (climb-up lasts 10 ticks) while they fade out
        wallRunWO = wallRunW; hangWO = hangW; hangClimbO = hangClimb; shimmyWO = shimmyW; diveWO = diveW; focusWO = focusW;
        if (parkour == 4 && parkourO != 4) climbUpTick = now;
        parkourO = parkour;
        if (parkour == 1 || parkour == 2) runSide = parkour == 1 ? -1F : 1F;
        wallRunW += ((parkour == 1 || parkour == 2 ? 1 : 0) - wallRunW) * 0.35F;
        hangW += ((parkour == 3 || parkour == 4 ? 1 : 0) - hangW) * 0.35F;
        if (parkour == 3) hangClimb = 0F;
        else if (parkour == 4) hangClimb = Mth.m_14036_((now - climbUpTick) / 10F, 0F, 1F);
        shimmyW += (parkourShimmy - shimmyW) * 0.35F;
        diveW += ((parkour == 6 ? 1 : 0) - diveW) * 0.35F;
        focusW += ((parkour == 7 ? 1 : 0) - focusW) * 0.35F;
        // tiredness from low stamina (self only) or low food
        float tired = Math.max(Mth.m_14036_((0.35F - (p == Minecraft.m_91087_().f_91074_ ? MoveClient.stamina/100f : 1f)) / 0.35F, 0f, 1f),
            p.m_36324_().m_38702_() <= 6 ? 0.6F : 0F);
        // tension adds to tiredness and drives nerves for the local player
        if (p == Minecraft.m_91087_().f_91074_) {
            // Tension 82.5 adds 0.46, capped at 0.55. Nerves start above 40 and reach 1 at 90.
            tired = Math.max(tired, Mth.m_14036_((RecraftedMovesApi.tension() - 55f) / 60f, 0f, 0.55f));
            nervous = Mth.m_14036_((RecraftedMovesApi.tension() - 40f) / 50f, 0f, 1f);
        }
        // Eases 5% of the gap per tick, so tiredness builds and fades over seconds.
        fatigue += (tired - fatigue) * 0.05F;
        rm.tick(p, now);
        im.tick(p, this, now);
        rig.tick(p, this, now);
        prevX = p.m_20185_(); prevY = p.m_20186_(); prevZ = p.m_20189_();
        curVy = (float) vel.f_82480_;
        // On the first tick the snapshots above held defaults. Copying the fresh values avoids a
        // one-frame lerp from zero.
        if (!ticked) { // seed snapshots so the very first frame has both endpoints
            sprintO = sprint; strafeO = strafe; backO = back; accelO = accel;
            yawVelO = yawVel; pitchVelO = pitchVel; airO = airNow(p); vyO = curVy;
            climbO = climb; climbPhaseO = climbPhase; ridePhaseO = ridePhase; glideO = glide;
            fatigueO = fatigue; nervousO = nervous;
            ticked = true;
        }
    }

    private static float lerpPhase(float pt, float a, float b) {
        // lerp small steps, jump straight to b on a large change
        return Math.abs(b - a) < 1.5F ? Mth.m_14179_(pt, a, b) : b;
    }

    /** Airborne factor; zero while riding, flying, gliding or in water. */
    private float airNow(AbstractClientPlayer p) {
        // Reaches 1 after 4 airborne ticks.
        return Mth.m_14036_(airTicks / 4f, 0f, 1f)
            * (!p.m_20159_() && !p.m_150110_().f_35935_
               && !p.m_21255_() && !p.m_20069_() ? 1f : 0f);
    }

    // sounds for idle scenes; nearby players only
    private void idleSounds(AbstractClientPlayer p, int before, int after) {
        if (fatigue >= 0.3F || nervous >= 0.2F || p.m_20159_() || climb > 0 || p.m_21255_()) return; // tired/nervous/riding/climbing/gliding
        Minecraft mc = Minecraft.m_91087_();
        boolean self = p == mc.f_91074_;
        if (!self && p.m_20238_(mc.f_91063_.m_109153_().m_90583_()) > 100) return;
        // Seeded from the UUID hash, the same seed input() passes on, so sounds line up with the
        // idle scene being drawn.
        int seed = p.m_20148_().hashCode();
        float t0 = before / 20F, t1 = after / 20F;
        int k = IdleAnim.sceneAt(seed, held, t1);
        if (k < 0) return;
        byte snd = IdleAnim.sound(k); if (snd == 0) return;
        float l0 = IdleAnim.localAt(seed, t0), l1 = IdleAnim.localAt(seed, t1);
        // A sound fires when the scene-local time crosses a mark between the previous and the
        // current tick, so each mark plays once per pass.
        for (float ts : IdleAnim.soundAt(k)) if (l0 < ts && l1 >= ts) {
            RegistryObject<SoundEvent> s = switch (snd) { case 1 -> MovesSounds.P_IDLE_BLADE; case 3 -> MovesSounds.P_IDLE_SLOSH; case 4 -> MovesSounds.P_IDLE_KNUCKLES; case 5 -> MovesSounds.P_IDLE_TOSS; default -> MovesSounds.P_IDLE_GRIP; };
            p.m_9236_().m_7785_(p.m_20185_(), p.m_20186_() + 1.2, p.m_20189_(), s.get(), SoundSource.PLAYERS, self ? 0.30F : 0.18F, 0.92F + p.m_217043_().m_188501_() * 0.16F, false);
        }
    }

    private void startSwing(AbstractClientPlayer p, int now) {
        boolean offhand = p.f_20912_ == InteractionHand.OFF_HAND;
        ItemStack st = offhand ? p.m_21206_() : p.m_21205_();
        byte k = kind(st);
        // Swings within 14 ticks (0.7 s) extend the combo; otherwise it restarts at 0. The combo
        // parity picks alternating strikes below.
        boolean recent = now - swingTick < 14;
        combo = recent ? combo + 1 : 0;
        boolean attack = Minecraft.m_91087_().f_91077_ != null
            && Minecraft.m_91087_().f_91077_.m_6662_() == HitResult.Type.ENTITY
            && p == Minecraft.m_91087_().f_91074_;
        // remote players get full charge
        charge = (p == Minecraft.m_91087_().f_91074_) ? p.m_36403_(0.5f) : 1f;
        boolean mining = p == Minecraft.m_91087_().f_91074_ && Minecraft.m_91087_().f_91072_ != null
            && Minecraft.m_91087_().f_91072_.m_105296_();
        boolean digging = mining || (p != Minecraft.m_91087_().f_91074_ && k == 3);
        // a dig swing still inside its stroke keeps going instead of restarting
        if (digging && swingKind == 6 && (now - swingTick)/20f < digEnd()) { digLast = now; return; }
        digStroke = 0; digLast = now;
        swingSrc = 0; // the player's own swing
        swingVariant = 0;

        byte h2 = heldKind(st);
        // throwables and rods swung with the use key play a throw / cast
        boolean useKey = p != Minecraft.m_91087_().f_91074_ || Minecraft.m_91087_().f_91066_.f_92095_.m_90857_();
        // Remote players always count as pressing the use key. The throw or cast needs no entity
        // under the crosshair and no mining.
        if (!attack && !mining && useKey && (h2 == PlayerAnim.H_THROW || h2 == PlayerAnim.H_ROD)) {
            swingKind = h2 == PlayerAnim.H_THROW ? PlayerAnim.SW_THROW : PlayerAnim.SW_CAST;
            swingLeft = (offhand ? p.m_5737_().m_20828_() : p.m_5737_()) == HumanoidArm.LEFT;
            // swingHit is true only if combat contact was recorded this tick or the one before.
            swingTick = now; swingHit = now - hitTick <= 1; swingHeld = h2;
            return;
        }
        swingHeld = h2;
        byte b;
        switch (k) {
            case 0:
                b = mining ? (byte) 6 : recent && combo % 2 == 1 && swingKind == 3 ? (byte) 9 : (byte) 3;
                break;
            case 1:
                b = !p.m_20096_() && p.f_19789_ > 0.0F && !p.m_20069_() ? (byte) 2
                        : combo % 2 == 0 ? (byte) 0 : (byte) 1;
                break;
            case 2:
                // Every third swing in a combo (combo 2, 5, ...) uses pose 0.
                b = mining && !attack ? (byte) 6 : combo % 3 == 2 ? (byte) 0 : (byte) 2;
                break;
            case 3:
                b = 6;
                break;
            case 5:
                b = 5;
                break;
            default:
                b = attack ? (byte) 3 : (byte) 4;
                break;
        }
        swingKind = b; swingLeft = (offhand ? p.m_5737_().m_20828_() : p.m_5737_()) == HumanoidArm.LEFT;
        // a blade that would meet a wall before its contact point thrusts instead
        swingKind = LiveRig.fit(p, swingKind, swingLeft);
        swingTick = now; swingHit = now - hitTick <= 1;
        if (PlayerAnim.bladed(k) && swingKind != 6) PlayerFx.swingStart(p, this);
    }

    public PlayerAnim.In input(AbstractClientPlayer p, float pt, int now, float limbSwing, float limbAmount) {
        float t = now + pt;
        in.limbSwing = limbSwing; in.limbAmount = limbAmount; in.age = p.f_19797_ + pt;
        in.sprint = Mth.m_14179_(pt, sprintO, sprint);
        in.vy = Mth.m_14179_(pt, vyO, curVy); in.air = Mth.m_14179_(pt, airO, airNow(p));
        float lt = (t - landTick) / 20f;
        // A half-sine over 0.35 s, peaking at 0.175 s, scaled by landPower.
        in.land = lt < 0.35F ? landPower * (float) Math.sin(Math.PI * Mth.m_14036_(lt / 0.35F, 0, 1)) : 0;
        in.strafe = Mth.m_14179_(pt, strafeO, strafe); in.back = Mth.m_14179_(pt, backO, back); in.accel = Mth.m_14179_(pt, accelO, accel);
        in.turnYaw = Mth.m_14179_(pt, yawVelO, yawVel); in.turnPitch = Mth.m_14179_(pt, pitchVelO, pitchVel);
        float st = (t - swingTick) / 20f;
        in.loopIn = false; in.loopOut = false;
        in.hitT = -1; in.hitPow = 0;
        if (swingKind == 6) {
            float len = PlayerAnim.swingLen(PlayerAnim.SW_DIG);
            int cyc = st < 0 ? 0 : (int)(st / len);
            // chain a new stroke near the end of the current one while still digging
            if (cyc == digStroke && (st - cyc*len) >= len - 0.11f && stillDigging(p, now)) digStroke = cyc + 1;
            if (st >= 0 && st < digEnd()) {
                in.swingKind = (byte) 6; in.swingT = st - cyc*len;
                in.loopIn = cyc > 0; in.loopOut = cyc < digStroke;   // cross-fade only between chained strokes
            } else { in.swingKind = -1; in.swingT = -1; }
        } else {
            // a partially-charged hit plays slower
            float p2 = st * (charge < 0.9F ? 1.35F : 1f);
            // a blade that clanked hard on a wall plays back from the clank; back at its start the swing is over
            p2 = rig.swingTime(this, p2);
            // pose-hold: on a hit the strike pauses at the contact beat, then catches up
            float cT = PlayerAnim.unsnap(swingKind, PlayerAnim.contactT(swingKind));
            float hold = swingHit ? HOLD * hitPow : 0f;
            boolean holding = swingHit && p2 >= cT;
            in.hitT = holding ? p2 - cT : -1F;
            in.hitPow = swingHit ? hitPow : 0f;
            // Worked numbers at hitPow 1: hold is 0.07 s. From cT to cT+0.07 the strike advances
            // at 12% speed, reaching cT+0.0084. After that it runs at p2-0.0616, which also gives
            // cT+0.0084 at the switch point, so there is no jump. The strike ends 0.0616 s later
            // than unheld.
            if (hold > 0 && p2 > cT)
                p2 = p2 < cT + hold ? cT + (p2 - cT) * 0.12F     // freeze at contact
                                    : p2 - hold * 0.88F;          // catch up
            in.swingKind = p2 >= 0 && p2 <= PlayerAnim.swingLen(swingKind) ? swingKind : (byte) -1;
            in.swingT = in.swingKind == -1 ? -1F : p2;
            if (in.swingT > PlayerAnim.swingLen(swingKind)) { in.swingKind = -1; in.swingT = -1F; }
        }
        in.drawT = (drawTicks < 0) ? -1F : (drawTicks + pt) / 20f;
        // Priority: bow/trident draw (full after 1 s), then crossbow use ticks over crossDur, then
        // the held crank pull while the crank pose is still easing out.
        in.pull = (in.drawT >= 0F) ? Mth.m_14036_(in.drawT, 0F, 1F)
            : (useKind == 6 ? Mth.m_14036_((useTicks + pt) / crossDur, 0F, 1F)
                            : (xbLoad > 0 || xbLoadO > 0 ? xbPullHeld : 0F));
        float ltld = (t - loadedTick) / 20f; in.loadedT = ltld >= 0 && ltld < 0.5F ? ltld : -1F;
        in.xbLoad = Mth.m_14179_(pt, xbLoadO, xbLoad); in.xbAim = Mth.m_14179_(pt, xbAimO, xbAim); in.xbLeft = xbLeft;
        // which vanilla crossbow pose is active: 1=charging, 2=holding charged
        ItemStack us = p.m_21211_();
        boolean vCharge = p.m_6117_() && p.m_21212_() > 0
            && (us.m_41780_() == UseAnim.CROSSBOW);
        boolean vHold = !p.m_6117_() && !p.f_20911_ && (CrossbowItem.m_40932_(p.m_21205_()) || CrossbowItem.m_40932_(p.m_21206_()));
        in.xbVanilla = vCharge ? (byte) 1 : vHold ? (byte) 2 : (byte) 0;
        float xt = (t - shotTick) / 20f; in.xbShotT = xt >= 0 && xt < 0.6F ? xt : -1F;
        float rt = (t - recoilTick) / 20f;
        // A half-sine over 0.3 s, tapered linearly to 70% at the end.
        in.recoil = rt < 0.3F ? (float) Math.sin(Math.PI * Mth.m_14036_(rt / 0.3F, 0, 1)) * (1f - rt / 0.3F * 0.3F) * recoilPower : 0;
        in.item = item; in.left = swingLeft;
        in.sneak = p.m_6047_();
        in.busyArms = p.m_6117_() || p.m_20159_() || p.m_21255_() || p.m_6069_() || p.m_20143_();
        float mt = moveSeconds(pt, now);
        boolean moving = Moves.valid(moveKind) && (mt <= Moves.len(moveKind) || moveKind == 3);
        in.moveKind = moving ? moveKind : -1; in.moveT = moving ? mt : -1F; in.moveDir = moveDir;
        if (moving && Moves.fullBody(moveKind)) { in.swingKind = -1; in.swingT = -1F; } // body belongs to the move
        float ht = (t - hurtTick) / 20f;
        // A half-sine over 0.35 s, ramped in linearly over the first 0.06 s.
        in.hurt = ht < 0.35F ? (float) Math.sin(Math.PI * Mth.m_14036_(ht / 0.35F, 0, 1)) * (ht < 0.06F ? ht / 0.06F : 1f) : 0f;
        in.hurtSide = hurtSide;
        in.death = p.f_20919_ > 0 ? Mth.m_14036_((p.f_20919_ + pt) / 20f, 0F, 1F) : 0f;
        in.climb = Mth.m_14179_(pt, climbO, climb); in.climbPhase = lerpPhase(pt, climbPhaseO, climbPhase);
        in.use = useKind; in.useT = (useTicks + pt) / 20f; in.useLeft = useLeftHand;
        // mount pose by vehicle class
        Entity v = p.m_20202_();
        in.ride = (byte)(v == null ? 0 : v instanceof Boat ? 2
            : v instanceof AbstractHorse
              || v instanceof Pig
              || v instanceof Strider
              || v instanceof Camel ? 1 : 3);
        in.rideSpeed = v == null ? 0 : Mth.m_14036_((float) v.m_20184_().m_165924_() * 3.5F, 0, 1);
        in.ridePhase = lerpPhase(pt, ridePhaseO, ridePhase);
        in.lagX = Mth.m_14179_(pt, lagPrev[0], lag[0]); in.lagY = Mth.m_14179_(pt, lagPrev[1], lag[1]);
        in.lagZ = Mth.m_14179_(pt, lagPrev[2], lag[2]);
        in.lagRX = Mth.m_14179_(pt, lagPrev[3], lag[3]); in.lagRZ = Mth.m_14179_(pt, lagPrev[4], lag[4]);
        float nv = Mth.m_14179_(pt, nervousO, nervous); in.glide = Mth.m_14179_(pt, glideO, glide);
        in.fatigue = Mth.m_14179_(pt, fatigueO, fatigue);
        // Nerves add up to 3 s to idle time. pt is only added while idle, so a fresh stand starts
        // at exactly 0.
        in.idleT = (idleTicks + (idleTicks > 0 ? pt : 0f)) / 20f + nv * 3f;
        in.nervous = nv;
        in.held = in.swingKind != -1 ? swingHeld : held;   // a running swing keeps the item it started with
        in.offHeld = offHeld;
        in.mainLeft = p.m_5737_() == HumanoidArm.LEFT;
        in.seed = p.m_20148_().hashCode();
        // fade out of a canceled idle over 0.2s
        float fade = (t - idleFadeTick) / 20f;
        in.idleHold = idleHold;
        in.idleFade = fade >= 0 && fade < 0.2F ? 1F - fade / 0.2F : 0F;
        float dt2 = (t - drawItemTick) / 20f; in.drawItemT = dt2 >= 0 && dt2 < 0.45F ? dt2 : -1F;
        in.scenes = PlayerAnimConfig.idleScenes();
        // body state for the elytra model
        in.water = p.m_20069_() ? 1f : 0f;
        in.swim = p.m_6069_() ? 1f : 0f;
        in.crawl = p.m_20143_() ? 1f : 0f;
        in.paraglide = Gliders.isGliding(p) ? 1f : 0f;
        in.sneakW = in.sneak ? 1f : 0f;
        // a sprint that just ended: the eased sprint still fading once the flag is off
        in.sprintStop = p.m_20142_() ? 0f : in.sprint;
        in.airSpeed = (float) p.m_20184_().m_82553_();
        in.pitch = Mth.m_14179_(pt, p.f_19860_, p.m_146909_());
        // a rocket shows as a surge of speed while gliding
        in.glideBoost = in.glide * Mth.m_14036_(in.accel * 5f, 0f, 1f);
        // emote and sit pose; a stopped emote fades out over FADE_TICKS
        in.emote = emote;
        in.emoteT = emote >= 0 ? (t - emoteTick) / 20f : 0f;
        in.emoteW = emote < 0 ? 0f : emoteEndTick < 0 ? 1f : Mth.m_14036_(1f - (t - emoteEndTick) / EmoteAnim.FADE_TICKS, 0f, 1f);
        // Aimed emotes turn the body toward the head, by this many degrees.
        in.emoteFace = emote >= 0 ? Mth.m_14177_(Mth.m_14189_(pt, p.f_20886_, p.f_20885_) - Mth.m_14189_(pt, p.f_20884_, p.f_20883_)) : 0f;
        in.sitPose = sitPose; in.sitPosePrev = sitPosePrev;
        in.sitSwitchT = Mth.m_14036_((t - sitSwitchTick) / 20f / SitAnim.SWITCH_LEN, 0f, 1f);
        in.sitSeatY = sitSeatY; in.sitStepX = sitStepX; in.sitStepZ = sitStepZ;
        in.inspectScene = inspectScene;
        in.wallRun = Mth.m_14179_(pt, wallRunWO, wallRunW); in.wallRunSide = runSide;
        in.hang = Mth.m_14179_(pt, hangWO, hangW); in.hangClimb = Mth.m_14179_(pt, hangClimbO, hangClimb);
        in.hangShimmy = Mth.m_14179_(pt, shimmyWO, shimmyW);
        in.dive = Mth.m_14179_(pt, diveWO, diveW); in.airFocus = Mth.m_14179_(pt, focusWO, focusW);
        // riding: how far the head looks aside of the body (which follows the mount)
        // executions and glory moves: style or move with their clocks; the ready glow for our own
        in.execStyle = execStyle;
        float et = (t - execTick) / 20f;
        in.execT = execStyle != 0 && et <= FinisherAnim.length(execStyle) ? et : -1F;
        in.execReady = p == Minecraft.m_91087_().f_91074_ ? FinisherClient.ready(pt) : 0F;
        in.gloryMove = gloryMove;
        in.gloryT = gloryMove != 0 ? (t - gloryTick) / 20f : -1F;
        in.rideLook = in.ride != 0 ? Mth.m_14177_(Mth.m_14189_(pt, p.f_20886_, p.f_20885_) - Mth.m_14189_(pt, p.f_20884_, p.f_20883_)) : 0F;
        rm.fill(in, p, pt, now);
        in.wallSlide = wallSlide;
        in.throwCharge = throwCharge;
        in.ikEnabled = PlayerAnimConfig.ikCombat();
        // Immersion first: the rig fades its foot offsets out as ground IK takes over.
        im.fill(in, pt, now);
        rig.fill(in, p, pt);
        return in;
    }
    /** seconds since the current swing started */
    public float swingSeconds(float pt, int now) { return (now + pt - swingTick) / 20f; }

    public static byte kind(ItemStack s) {
        if (s.m_41619_()) return 0;
        Item it = s.m_41720_();
        if (it instanceof SwordItem) return 1;
        if (it instanceof AxeItem) return 2;
        if (it instanceof TridentItem) return 5;
        if (it instanceof CrossbowItem) return 7; // cranks, doesn't swing
        if (it instanceof BowItem) return 4;
        if (it instanceof DiggerItem || it instanceof HoeItem
            || it instanceof ShovelItem || it instanceof PickaxeItem) return 3;
        if (s.m_204117_(RecraftedMovesApi.BLADES)) return 1; // tagged blades swing like swords
        return 6; // unarmed / other
    }

    /** Idle pose kind for a held stack. */
    public static byte heldKind(ItemStack s) {
        if (s.m_41619_()) return 0;
        Item it = s.m_41720_();
        // The blades tag is checked before the axe here, while kind() checks it only after all
        // tool classes. A tagged axe gets idle pose 1 but swings as kind 2.
        if (it instanceof SwordItem || s.m_204117_(RecraftedMovesApi.BLADES)) return 1;
        if (it instanceof AxeItem) return 2;
        if (it instanceof PickaxeItem) return 3;
        if (it instanceof ShovelItem) return 4;
        if (it instanceof HoeItem) return 5;
        // Checked after pickaxe, shovel and hoe so those specific tools keep their own poses.
        if (it instanceof DiggerItem) return 3;
        if (it instanceof TridentItem) return 8;
        if (it instanceof CrossbowItem) return 7;
        if (it instanceof BowItem) return 6;
        if (it instanceof ShieldItem) return 13;
        if (it instanceof FishingRodItem || it instanceof FoodOnAStickItem) return 14;
        // throwables
        if (it instanceof SnowballItem || it instanceof EggItem
            || it instanceof EnderpearlItem || it instanceof ThrowablePotionItem
            || it instanceof ExperienceBottleItem
            || it instanceof EnderEyeItem) return 15;
        // drinkables and bottles
        if (it instanceof PotionItem
            || it instanceof HoneyBottleItem
            || it instanceof MilkBucketItem
            || it instanceof BottleItem) return 12;
        if (it instanceof MapItem) return 16;
        if (it == Items.f_42747_) return 17;
        if (it instanceof InstrumentItem
            || it instanceof SpyglassItem) return 18;
        if (it == Items.f_42000_ || it == Items.f_42053_ || it == Items.f_41978_
            || it == Items.f_42778_ || it == Items.f_42779_) return 10;
        if (s.m_41614_()) return 11;
        if (it instanceof BlockItem) return 9;
        return 19;
    }

    /** Drops entries for players not seen for 200 ticks. */
    public static void cleanup(int now) { ALL.values().removeIf(pm -> now - pm.lastSeen > 200); }
}
