/*
 * Turns each weapon swing into a combo node and applies that node's effects only when a matching
 * blow lands, keeping per-player state in a map keyed by UUID. attack picks the node and stores it
 * together with the resolved profile, target id, tick and charge. hurt and shieldBlock act only
 * when a damage event hits that same target on that same server tick, and hurt clears the pending
 * target so the effects apply once. The end-of-tick handler stamps the air, sprint and crouch
 * ticks that input claims and lunges read, and it drives the brace counter. The static last*
 * fields are overwritten by each action as readouts, and a player's state is dropped on logout.
 */
package net.evviria.recrafted.moves;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.RecraftedMovesApi;
import net.evviria.recrafted.api.ComboNodeEvent;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Server side of the weapon stances: resolves the combo node for each
 * weapon swing, applies the node's effects once the blow lands (pierce,
 * backstab, body zones, posture, knockdown, sweep), breaks shields, and runs
 * the aim-assisted lunge and the crouched brace.
 */
public final class StanceServer {
  /**
   * Tick stamps start at -1000 so every "now - stamp <= N" window starts closed. At tick 0, now -
   * (-1000) = 1000, which is outside any window of a few ticks.
   */
  static final class State {
    final ComboGraph.Chain chain = new ComboGraph.Chain();
    ComboGraph.Node node;
    WeaponProfiles.Resolved res;
    /**
     * -1 means no blow is pending. hurt sets it back to -1 after using it, so a second damage
     * event on the same tick finds no match.
     */
    int hitTarget = -1;
    int hitTick = -1000;
    float hitCharge;
    boolean lungeNext;
    boolean inSweep;
    int lastLunge = -1000;
    /**
     * -1 means no claim; any other value is an index into ComboGraph.INPUTS.
     */
    byte claim = -1;
    int claimTick = -1000;
    int airTick = -1000, sprintTick = -1000, crouchTick = -1000;
    /**
     * Counts still, crouched, fully charged ticks. The brace is active from 10 through 70.
     */
    int braceTicks;
    boolean braceSpent;
  }

  /**
   * Entries are created lazily by state() and are removed only on logout; reset() leaves them in
   * place.
   */
  private static final Map<UUID, State> STATE = new HashMap<>();

  private StanceServer() {
  }

  /**
   * Creates the entry on first use. The event handlers use STATE.get instead, so players who never
   * swung have no effects to apply.
   */
  static State state(Player p) {
    return STATE.computeIfAbsent(p.m_20148_(), k -> new State());
  }

  /**
   * The single tick counter that every stamp in State is compared against.
   */
  private static int now(ServerPlayer sp) {
    return sp.f_8924_.m_129921_();
  }

  /** The combo timer runs on the server clock but expires in the player's
   *  own attack cooldown. */
  static float delay(Player p) {
    // Passed to chain.hit as the delay that decides whether the chain continues.
    return p.m_36333_();
  }

  /** Manual combo input from the packet layer, claimed for the next swing.
   *  It is checked against the player's visible state in {@link #input}. */
  public static void claimInput(ServerPlayer sp, byte input) {
    // Out-of-range codes are dropped, so a stored claim always indexes INPUTS.
    if (input < 0 || input >= ComboGraph.INPUTS.length) return;
    State s = state(sp);
    s.claim = input;
    s.claimTick = now(sp);
  }

  /**
   * A claim made at most 2 ticks before the swing wins over the player's own flags and is consumed
   * even when rejected. For a claim at tick 100, a swing at 102 uses it and a swing at 103 ignores
   * it, leaving the stale claim unused.
   */
  private static byte input(ServerPlayer sp, State s, int now) {
    byte own = ComboGraph.input(sp.m_20096_(), sp.m_20142_(), sp.m_6047_(),
        sp.f_19789_, sp.m_20069_());
    if (s.claim >= 0 && now - s.claimTick <= 2) {
      byte c = s.claim;
      s.claim = -1;
      // a claim only counts if the matching state is (or just was) visible
      boolean ok = switch (c) {
        case 1 -> sp.m_20142_() || now - s.sprintTick <= 3;
        case 2 -> !sp.m_20096_() || now - s.airTick <= 3;
        case 3 -> sp.m_6047_() || now - s.crouchTick <= 3;
        // Codes 0 and those above 3 need no visible state.
        default -> true;
      };
      return ok ? c : own;
    }
    return own;
  }

  /** Resolves the combo node for a weapon swing; its effects are applied in
   *  {@link #hurt} once the blow actually lands. */
  @SubscribeEvent
  public static void attack(AttackEntityEvent e) {
    if (!(e.getEntity() instanceof ServerPlayer sp) || !MovesConfig.weaponStances()) return;
    // offhand move swings don't advance the weapon chain
    MoveServer.S ms = MoveServer.STATE.get(sp.m_20148_());
    if (ms != null && ms.inOffhandAttack) return;
    State s = state(sp);
    int now = now(sp);
    if (Finishers.executing(sp)) {
      // a finisher in progress breaks the chain
      s.chain.reset();
      s.node = null;
      s.lungeNext = false;
      return;
    }
    WeaponProfiles.Resolved r = WeaponProfiles.of(sp);
    // Any swing that is not a weapon swing at a living target breaks the chain, so the next weapon
    // swing starts fresh.
    if (!r.weapon() || r.graph == null || !(e.getTarget() instanceof LivingEntity t)) {
      s.chain.reset();
      s.node = null;
      s.lungeNext = false;
      return;
    }
    // A charge of 0.9 or more counts as "full" in hurt, shieldBlock, lunge and the brace.
    float charge = sp.m_36403_(0.5F);
    byte input = input(sp, s, now);
    // The readouts are taken before chain.hit updates the chain, so lastSince is the tick gap
    // since the previous swing.
    lastCharge = charge;
    lastSince = now - s.chain.last;
    lastConnected = s.chain.connected;
    int node;
    if (s.lungeNext) {
      // a pending lunge forces the graph's lunge node
      s.lungeNext = false;
      node = r.graph.lungeNode();
      s.chain.force(r.graph, node, now);
    } else {
      // Returns a graph index. graph.node may yield null; then no packet is sent and hurt returns
      // early.
      node = s.chain.hit(r.graph, now, delay(sp), input, charge);
    }
    ComboGraph.Node chosen = r.graph.node(node);
    // Listeners may cancel the chosen node; the chain then resets.
    if (chosen != null && MinecraftForge.EVENT_BUS.post(new ComboNodeEvent(
        sp, t, r.profile, chosen.id, chosen.move, chosen.flags, charge))) {
      s.chain.reset();
      s.node = null;
      lastNode = "";
      return;
    }
    // confirmed in LivingHurtEvent once the blow actually lands
    s.chain.connected = false;
    s.node = chosen;
    s.res = r;
    // Target id and tick form the key that hurt and shieldBlock match, so a blow landing on a
    // later tick or on another entity gets no node effects.
    s.hitTarget = t.m_19879_();
    s.hitTick = now;
    s.hitCharge = charge;
    lastNode = s.node == null ? "" : s.node.id;
    lastProfile = r.profile;
    lastInput = input;
    // tell tracking clients which node was struck
    if (s.node != null) {
      MovesNetwork.toTracking(sp, new MovePackets.StanceBlow(sp.m_19879_(),
          (byte) node, s.node.kind, s.node.variant, (byte) s.node.flags));
    }
  }

  /** Applies the struck node's effects to the blow resolved in
   *  {@link #attack}; secondary sweep hits are skipped via inSweep. */
  @SubscribeEvent(priority = EventPriority.LOW)
  public static void hurt(LivingHurtEvent e) {
    // LOW priority runs after normal-priority listeners, so the multiplier scales the amount they
    // left. Both source entities must be this player.
    if (!(e.getSource().m_7640_() instanceof ServerPlayer sp) || e.getSource().m_7639_() != sp
        || !MovesConfig.weaponStances()) return;
    State s = STATE.get(sp.m_20148_());
    LivingEntity t = e.getEntity();
    // inSweep keeps the sweep's own secondary hits from re-entering here.
    if (s == null || s.inSweep || s.node == null || s.res == null
        || s.hitTarget != t.m_19879_() || s.hitTick != now(sp)) return;
    s.hitTarget = -1;
    // Counterpart of the reset in attack: the chain counts as connected only once a blow lands.
    s.chain.connected = true;

    WeaponProfiles.Resolved r = s.res;
    ComboGraph.Node n = s.node;
    boolean full = s.hitCharge >= StanceMath.FULL;
    float pierce = 0.0F;
    // piercing needs an empty offhand
    if (n.has(1) && sp.m_21206_().m_41619_()) {
      pierce = StanceMath.pierce(t.m_21230_(), r.tune(WeaponProfile.T_PIERCE_PER_ARMOR), r.tune(WeaponProfile.T_PIERCE_MAX));
      if (pierce > 0) lastPierceTarget = t.m_19879_();
    }
    float back = 0.0F;
    // A backstab needs a positive tune(5) and StanceMath.behind to judge the player behind the
    // target, using the target's f_20883_.
    if (r.tune(WeaponProfile.T_BACKSTAB) > 0
        && StanceMath.behind(sp.m_20185_(), sp.m_20189_(), t.m_20185_(), t.m_20189_(), t.f_20883_)) {
      back = r.tune(WeaponProfile.T_BACKSTAB);
      lastBackstabTarget = t.m_19879_();
      if (t.m_9236_() instanceof ServerLevel sl) {
        sl.m_8767_(ParticleTypes.f_123797_, t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.65,
            t.m_20189_(), 10, 0.25, 0.25, 0.25, 0.3);
      }
    }
    // Combines node damage scaled by tune(0) with pierce, backstab, downed state, the config
    // factor and whether the target is a player. The event amount is multiplied, not replaced.
    float mul = StanceMath.multiplier(n.damage * r.tune(WeaponProfile.T_DAMAGE), pierce, back,
        MoveServer.isDown(t), MovesConfig.stanceDamage(), t instanceof Player);
    e.setAmount(e.getAmount() * mul);
    lastMultiplier = mul;

    // Body zone: sweep nodes always strike the legs; otherwise the aim ray
    // against the target's bounding box picks the zone.
    byte zone = StanceMath.ZONE_BODY;
    if (Posture.zoned(t)) {
      if (n.has(8)) {
        zone = StanceMath.ZONE_LEGS;
      } else {
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        AABB box = t.m_20191_();
        // The aim ray reaches half a block past the player's reach.
        zone = StanceMath.zone(eye.f_82479_, eye.f_82480_, eye.f_82481_, look.f_82479_, look.f_82480_,
            look.f_82481_, box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_,
            box.f_82293_, sp.getEntityReach() + 0.5);
      }
    }
    // Stamped even when zone stays 0, so legsHit reads this blow only on this tick.
    lastZone = zone;
    lastZoneTarget = t.m_19879_();
    lastZoneTick = now(sp);
    float zoneMul = Posture.zoneEffect(t, zone, full, sp);

    // Posture damage: heavier for flag-32 nodes, archetype 3 and breaking
    // blows; a shield broken on this same tick opens the guard further.
    boolean posture = Posture.applies(t);
    // Example: a plain node gives 3. Flag 32 or archetype 3 gives 6, flag 2 raises it to at least
    // 8, and a shield broken on this target this tick raises it to 20.
    float base = n.has(32) || r.archetype == 3
        ? 6.0F : 3.0F;
    if (n.has(2)) base = Math.max(base, 8.0F);
    // Reads the stamps that shieldBlock sets when the break happens on the same tick.
    if (lastShieldBreakTarget == t.m_19879_() && shieldBrokeTick == now(sp)) base = Math.max(base, 20.0F);
    boolean broke = posture && Posture.hit(t, base, s.hitCharge, zoneMul, back > 0.0F, sp);
    if (full && n.has(2) && !broke) {
      // a full breaking blow knocks down when posture is untracked or low
      int ticks = Math.round(r.tune(WeaponProfile.T_KNOCKDOWN_TICKS));
      // tune(8), rounded, is the knockdown length. A zero or negative value disables it.
      boolean downs = !posture || Posture.share(t) >= PostureMath.KNOCKDOWN_AT;
      if (ticks > 0 && downs
          && MoveServer.knockdown(t, ticks, sp, StanceMath.KNOCKDOWN_IMMUNITY) > 0) lastKnockdownTarget = t.m_19879_();
    } else if (broke) {
      // a posture break counts as a knockdown
      lastKnockdownTarget = t.m_19879_();
    }
    // Only a full-charge flag-8 node sweeps.
    if (full && n.has(8)) sweep(sp, s, t, r);
    if (n.has(32) && full && t.m_9236_() instanceof ServerLevel sl) {
      sl.m_6263_(null, t.m_20185_(), t.m_20186_() + 1, t.m_20189_(), SoundEvents.f_12316_,
          SoundSource.PLAYERS, 0.7F, 0.8F + sl.f_46441_.m_188501_() * 0.15F);
    }
  }

  /** A full-charge shield-breaking node breaks the guard it was blocked by. */
  @SubscribeEvent
  public static void shieldBlock(ShieldBlockEvent e) {
    DamageSource src = e.getDamageSource();
    if (!(src.m_7640_() instanceof ServerPlayer sp) || src.m_7639_() != sp
        || !MovesConfig.weaponStances()) return;
    State s = STATE.get(sp.m_20148_());
    LivingEntity v = e.getEntity();
    if (s == null || s.node == null || s.res == null
        || s.hitTarget != v.m_19879_() || s.hitTick != now(sp)) return;
    // tune(7), rounded, is the break length. Flag 4, full charge and a positive length are all
    // required. hitTarget is left set, so hurt can still match this blow.
    int ticks = Math.round(s.res.tune(WeaponProfile.T_SHIELD_BREAK_TICKS));
    if (!s.node.has(4) || s.hitCharge < StanceMath.FULL || ticks <= 0) return;
    if (breakShield(v, ticks)) {
      lastShieldBreakTarget = v.m_19879_();
      shieldBrokeTick = now(sp);
    }
  }

  /** Breaks a guard: players get their shield disabled unless it is already
   *  on cooldown, other entities drop their guard and are kept from raising
   *  it again for {@code ticks}. Returns whether it landed. */
  static boolean breakShield(LivingEntity v, int ticks) {
    if (v instanceof Player tp) {
      // A player whose held item is already on cooldown is not broken again, and the caller
      // records nothing.
      if (tp.m_36335_().m_41519_(tp.m_21211_().m_41720_())) return false;
      tp.m_36384_(true);
      return true;
    }
    v.m_5810_();
    // Stores a game-time deadline: at game time 1000 with 60 ticks it stores 1060, which
    // livingTick compares against.
    v.getPersistentData().m_128356_(SHIELD_BROKEN, v.m_9236_().m_46467_() + ticks);
    if (v.m_9236_() instanceof ServerLevel sl) {
      sl.m_6263_(null, v.m_20185_(), v.m_20186_() + 1, v.m_20189_(), SoundEvents.f_12347_,
          SoundSource.PLAYERS, 1f, 0.85F + sl.f_46441_.m_188501_() * 0.2F);
    }
    return true;
  }

  static final String SHIELD_BROKEN = "recrafted_moves_shield_broken";

  /** Keeps a mob's shield lowered server-side until its broken window
   *  passes. */
  @SubscribeEvent
  public static void livingTick(LivingEvent.LivingTickEvent e) {
    LivingEntity v = e.getEntity();
    // Runs server-side only. Players are handled in breakShield instead.
    if (v.m_9236_().f_46443_ || v instanceof Player) return;
    // The key is checked only while m_6117_ is true, so an expired key stays stored until that
    // next happens.
    if (!v.m_6117_() || !v.getPersistentData().m_128441_(SHIELD_BROKEN)) return;
    // Once the deadline passes the key is removed; until then every blocking use is stopped again
    // each tick.
    if (v.getPersistentData().m_128454_(SHIELD_BROKEN) <= v.m_9236_().m_46467_()) {
      v.getPersistentData().m_128473_(SHIELD_BROKEN);
    } else if (v.m_21211_().m_41780_() == UseAnim.BLOCK) {
      v.m_5810_();
    }
  }

  /** Sweeping edge: strikes the sweepable entities around the player,
   *  nearest first up to the tuned cap, with half the attack damage, a
   *  posture hit and a trip; the main target is tripped as well. */
  static void sweep(ServerPlayer sp, State s, LivingEntity main, WeaponProfiles.Resolved r) {
    // tune(9) is the radius, tune(10) the cap and tune(8) the trip length shared with knockdowns.
    // A radius of 0 or less disables the sweep, including the main target's trip.
    float radius = r.tune(WeaponProfile.T_SWEEP_RADIUS);
    int most = Math.round(r.tune(WeaponProfile.T_SWEEP_TARGETS));
    int trip = Math.round(r.tune(WeaponProfile.T_KNOCKDOWN_TICKS));
    if (radius <= 0.0F) return;
    List<LivingEntity> near = new ArrayList<>();
    for (LivingEntity o : MoveServer.targets(sp, radius, StanceMath.SWEEP_COS)) {
      if (o != main && sweepable(sp, o)) near.add(o);
    }
    // nearest first: the cap cuts off the far ones
    near.sort(Comparator.comparingDouble(o -> o.m_20280_(sp)));
    // Half the attack attribute: 7 becomes 3.5.
    float dmg = (float) sp.m_21133_(Attributes.f_22281_) * 0.5F;
    int n = 0;
    // The finally block restores inSweep even if a hurt call throws, so later blows are not
    // silently skipped.
    s.inSweep = true;
    try {
      for (LivingEntity o : near) {
        if (n >= most) break;
        // Only hits that land count toward the cap, so a refused hit lets the next-nearest entity
        // be tried.
        if (o.m_6469_(sp.m_269291_().m_269075_(sp), dmg)) {
          n++;
          Posture.hit(o, 3.0F, 1.0F, StanceMath.ZONE_POSTURE[StanceMath.ZONE_LEGS], false, sp);
          trip(o, trip, sp);
        }
      }
    } finally {
      s.inSweep = false;
    }
    // The main target is tripped even when no secondary was struck.
    trip(main, trip, sp);
    // Counts only secondaries that took damage.
    lastSweepCount = n;
    sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_() + 0.3, sp.m_20189_(),
        SoundEvents.f_12317_, SoundSource.PLAYERS, 1f, 0.7F);
    if (sp.m_9236_() instanceof ServerLevel sl) {
      Vec3 look = MoveWorld.horizontalLook(sp);
      sl.m_8767_(ParticleTypes.f_123766_, sp.m_20185_() + look.f_82479_ * 1.4,
          sp.m_20186_() + 0.25, sp.m_20189_() + look.f_82481_ * 1.4, 1, 0, 0, 0, 0);
    }
  }

  /** Players, hostiles and mobs targeting this player can be swept or
   *  braced against. */
  private static boolean sweepable(ServerPlayer sp, LivingEntity o) {
    if (o instanceof Player) return true;
    return o instanceof Enemy || (o instanceof Mob m && m.m_5448_() == sp);
  }

  /** Trips a living non-boss: players get a brief slowness, others a
   *  knockdown. */
  private static void trip(LivingEntity o, int ticks, ServerPlayer by) {
    // Zero or negative ticks disable the trip; bosses and dead entities are never tripped.
    if (ticks <= 0 || !o.m_6084_() || RecraftedMovesApi.isBoss(o)) return;
    if (o instanceof Player op) {
      // Players get a 10-tick effect at amplifier 1 instead of a knockdown. Other entities pass 80
      // to knockdown, where hurt passes 100.
      op.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 1, false, false, true));
    } else if (MoveServer.knockdown(o, ticks, by, StanceMath.TRIP_IMMUNITY) > 0) {
      lastKnockdownTarget = o.m_19879_();
    }
  }

  /** Aim-assisted lunge: with full charge while sprinting (or just after),
   *  a visible, attackable target under the crosshair within the weapon's
   *  lunge reach is struck with the graph's lunge node. */
  public static void lunge(ServerPlayer sp, int targetId) {
    if (!MovesConfig.weaponStances() || !sp.m_6084_() || sp.m_5833_() || MoveServer.stunned(sp)
        || sp.m_20159_()) return;
    WeaponProfiles.Resolved r = WeaponProfiles.of(sp);
    float reach = r.tune(WeaponProfile.T_LUNGE_REACH);
    State s = state(sp);
    int now = now(sp);
    // Lunges are at least 30 ticks apart, and a lungeNode below 0 means the graph has none.
    if (r.graph == null || reach <= 0.0F || r.graph.lungeNode() < 0 || now - s.lastLunge < StanceMath.LUNGE_COOLDOWN) return;
    if (sp.m_36403_(0.5F) < StanceMath.FULL) return; // needs full charge
    // Sprinting now, or a sprint stamp within the last 6 ticks.
    if (!sp.m_20142_() && now - s.sprintTick > 6) return; // sprinting or just stopped
    // targetId is only a hint; the entity is looked up here and every condition is checked again.
    Entity ent = sp.m_9236_().m_6815_(targetId);
    if (!(ent instanceof LivingEntity t) || !t.m_6084_() || t == sp) return;
    if (ent instanceof ArmorStand as && as.m_31677_()) return;
    if (sp.m_7307_(t) || (t instanceof Player tp && (!sp.m_7099_(tp) || tp.m_7500_()))) return;
    Vec3 eye = sp.m_146892_();
    Vec3 look = sp.m_20154_();
    AABB box = t.m_20191_();
    Vec3 c = box.m_82399_();
    // Tests the look ray against the target box's centre and half extents within reach + 0.6.
    if (!StanceMath.lungeAim(eye.f_82479_, eye.f_82480_, eye.f_82481_, look.f_82479_, look.f_82480_,
        look.f_82481_, c.f_82479_, c.f_82480_, c.f_82481_, box.m_82362_() * 0.5, box.m_82376_() * 0.5,
        reach + 0.6)) return;
    if (!sp.m_142582_(t)) return;

    // The cooldown starts before the strike, so it holds even if attack cancels the node.
    s.lastLunge = now;
    // attack consumes this flag when the strike reaches it. Clearing it afterwards keeps a strike
    // that never reached attack from turning the next swing into a lunge.
    s.lungeNext = true;
    Vec3 to = t.m_20182_().m_82546_(sp.m_20182_());
    // Horizontal gap to the target's edge: centres 4.0 apart with width 0.6 gives 3.7.
    lastLungeReach = (float) (Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_)
        - t.m_20205_() * 0.5);
    lastLungeTarget = t.m_19879_();
    sp.m_5706_(t);
    s.lungeNext = false;
    sp.m_36334_();
    sp.m_36399_(0.3F);
  }

  /** Readouts of the last stance actions. */
  public static volatile String lastNode = "", lastProfile = "";
  public static volatile float lastMultiplier = 1.0F;
  public static volatile int lastLungeTarget = -1;
  public static volatile float lastLungeReach = 0.0F;

  /** target id a shield break last landed on (-1 none) */
  public static volatile int lastShieldBreakTarget = -1;
  /** target id last knocked down (-1 none) */
  public static volatile int lastKnockdownTarget = -1;
  /** target id of the last backstab (-1 none) */
  public static volatile int lastBackstabTarget = -1;
  /** secondaries the last sweep struck (-1 none) */
  public static volatile int lastSweepCount = -1;
  /** target id last pierced (-1 none) */
  public static volatile int lastPierceTarget = -1;
  /** target id a brace last struck (-1 none) */
  public static volatile int lastBraceTarget = -1;
  /** input code + charge + ticks-since-prev of the last classified swing */
  public static volatile byte lastInput = -1;
  public static volatile float lastCharge;
  public static volatile int lastSince;
  public static volatile boolean lastConnected;

  /** the zone read on the last stance hit (1 = legs) */
  public static volatile byte lastZone = -1;
  /** the (target, server tick) the last zone read belongs to */
  static int lastZoneTarget = -1, lastZoneTick = -1;
  /** server tick of the last shield break */
  static int shieldBrokeTick = -1;

  /** Whether this tick's stance blow on {@code t} struck the legs. */
  static boolean legsHit(Entity t) {
    // Zone 1 on the target's current server tick. It returns false when m_20194_ is null.
    return lastZoneTarget == t.m_19879_() && lastZone == StanceMath.ZONE_LEGS
        && t.m_20194_() != null && lastZoneTick == t.m_20194_().m_129921_();
  }

  /**
   * The node stays set after its blow resolves, until a later swing or a reset replaces it.
   */
  public static String nodeOf(Player p) {
    State s = STATE.get(p.m_20148_());
    return s == null || s.node == null ? "" : s.node.id;
  }

  /**
   * Claims and air, sprint and crouch stamps are kept. Setting lastLunge to -1000 reopens the
   * lunge cooldown.
   */
  public static void reset(Player p) {
    State s = STATE.get(p.m_20148_());
    if (s != null) {
      s.chain.reset();
      s.node = null;
      s.lastLunge = -1000;
      s.braceTicks = 0;
      s.braceSpent = false;
    }
  }

  // the brace

  /** Tracks the air/sprint/crouch timestamps used by input claims and runs
   *  the brace: a still, crouched, fully charged player strikes the first
   *  sweepable entity in front that the brace damages. */
  @SubscribeEvent
  public static void tick(TickEvent.PlayerTickEvent e) {
    if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer sp)) return;
    State s = STATE.get(sp.m_20148_());
    // A player without state gets one only once crouching or sprinting, so idle players never
    // enter the map.
    if (s == null) {
      if (!sp.m_6047_() && !sp.m_20142_()) return;
      s = state(sp);
    }
    int now = now(sp);
    if (!sp.m_20096_()) s.airTick = now;
    if (sp.m_20142_()) s.sprintTick = now;
    if (sp.m_6047_()) s.crouchTick = now;
    else {
      // standing up ends the brace and allows a new one
      s.braceTicks = 0;
      s.braceSpent = false;
    }
    if (!MovesConfig.weaponStances()) return;

    // Movement since the last tick. "Still" means horizontal speed squared below 0.0025, that is
    // under 0.05 blocks per tick.
    Vec3 v = sp.m_20182_().m_82492_(sp.f_19854_, sp.f_19855_, sp.f_19856_);
    boolean still = sp.m_6047_() && sp.m_20096_() && v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_ < 0.0025
        && !sp.m_6117_() && !sp.m_20159_();
    // The profile is resolved only while a brace could start. tune(6) is the brace's damage cap,
    // and 0 or less means the weapon cannot brace.
    WeaponProfiles.Resolved r = still && !s.braceSpent ? WeaponProfiles.of(sp) : null;
    float max = r == null ? 0.0F : r.tune(WeaponProfile.T_BRACE);
    // A still player whose charge is low keeps the count without adding to it; moving clears it.
    if (max <= 0.0F || sp.m_36403_(0.5F) < StanceMath.FULL) {
      if (!still) s.braceTicks = 0;
      return;
    }
    s.braceTicks++;
    // Example: the 10th qualifying tick arms the brace and the 71st spends it.
    if (s.braceTicks < StanceMath.BRACE_SET) return;
    if (s.braceTicks > 70) {
      // held too long: the brace lapses until the player stands up
      s.braceSpent = true;
      return;
    }
    Vec3 look = MoveWorld.horizontalLook(sp);
    // Candidates come from a 3.5 box around the block position and are then limited to 2.8 plus
    // half their width horizontally.
    List<LivingEntity> near = sp.m_9236_().m_45976_(LivingEntity.class,
        new AABB(sp.m_20183_()).m_82400_(3.5));
    for (LivingEntity o : near) {
      if (o == sp || !o.m_6084_() || sp.m_7307_(o) || !sweepable(sp, o)) continue;
      if (o instanceof Player op && (!sp.m_7099_(op) || op.m_7500_())) continue;
      Vec3 d = sp.m_20182_().m_82546_(o.m_20182_());
      double h = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
      if (h > 2.8 + o.m_20205_() * 0.5 || h < 1e-3) continue;
      // d points from the entity to the player. The dot product of -d with look, divided by h, is
      // the cosine of the angle to the entity, and 0.5 allows 60 degrees to each side.
      if ((-d.f_82479_ * look.f_82479_ - d.f_82481_ * look.f_82481_) / h < 0.5) continue; // only in front
      // closing speed of whatever carries the entity, towards the player
      Entity mover = o.m_20202_() != null ? o.m_20202_() : o;
      Vec3 mv = mover.m_20182_().m_82492_(mover.f_19854_, mover.f_19855_, mover.f_19856_);
      // Positive when the mover heads toward the player. Moving 0.4 per tick straight at the
      // player gives 0.4.
      float closing = (float) ((mv.f_82479_ * d.f_82479_ + mv.f_82481_ * d.f_82481_) / h);
      // The config factor is floored at 0.2, so even a zero setting leaves a fifth of the damage.
      float dmg = StanceMath.brace((float) sp.m_21133_(Attributes.f_22281_), closing, max)
          * Math.max(0.2F, MovesConfig.stanceDamage());
      // Only the first entity that actually takes damage is struck, after which the method
      // returns. Order follows the list that m_45976_ returns.
      if (dmg <= 0.0F || !o.m_6469_(sp.m_269291_().m_269075_(sp), dmg)) continue;
      s.braceSpent = true;
      sp.m_36334_();
      // the brace wears the main-hand weapon
      sp.m_21205_().m_41622_(1, sp, x -> x.m_21190_(InteractionHand.MAIN_HAND));
      if (closing >= StanceMath.BRACE_DISMOUNT && o.m_20159_()) o.m_8127_();
      // The push shrinks with the f_22278_ attribute: 0.4 gives res 0.6, so a horizontal push of
      // 0.33 and a lift of 0.108.
      double res = 1.0 - Math.min(1.0, o.m_21133_(Attributes.f_22278_));
      MobKnock.set(o, -d.f_82479_ / h * 0.55 * res, 0.18 * res, -d.f_82481_ / h * 0.55 * res);
      o.f_19864_ = true;
      // non-players are stunned
      if (!(o instanceof Player)) MoveServer.stun(o, 20);
      lastBraceTarget = o.m_19879_();
      sp.m_9236_().m_6263_(null, o.m_20185_(), o.m_20186_() + 1, o.m_20189_(), SoundEvents.f_12514_,
          SoundSource.PLAYERS, 1.0F, 0.8F);
      return;
    }
  }

  /** Whether {@code p} currently holds an active brace. */
  public static boolean braced(Player p) {
    State s = STATE.get(p.m_20148_());
    // Mirrors the window and spent flag used in tick.
    return s != null && !s.braceSpent && s.braceTicks >= StanceMath.BRACE_SET && s.braceTicks <= 70;
  }

  // contextual reads

  /** Whether {@code sp} is sprinting or sprinted within the last
   *  {@code ticks} ticks. */
  public static boolean sprintedRecently(ServerPlayer sp, int ticks) {
    State s = STATE.get(sp.m_20148_());
    // A player without state counts only while sprinting now.
    return sp.m_20142_() || (s != null && now(sp) - s.sprintTick <= ticks);
  }

  /** Whether this tick's swing of {@code sp} is a full-charge
   *  shield-breaking node. */
  public static boolean breaksShieldNow(ServerPlayer sp) {
    State s = STATE.get(sp.m_20148_());
    // Same node, charge and tick test as shieldBlock, without its target match or tune(7) check.
    return s != null && s.node != null && s.node.has(4)
        && s.hitCharge >= StanceMath.FULL && s.hitTick == now(sp);
  }

  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
    // The only removal from STATE. reset() keeps the entry.
    STATE.remove(e.getEntity().m_20148_());
  }
}
