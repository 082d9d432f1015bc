/*
 * Produces client-side world effects for nearby players and the local player: footprint decals,
 * armour clinks, foliage rustle, water drips, skid bursts, shake clouds and a falling-wind loop.
 * tick runs once per client tick; it first prunes expired prints, then drives tickPlayer for each
 * player within range, and then drives the wind loop for the local player. Footprints are stored
 * in the shared PRINTS deque and drawn each frame by render. The drawing is done through quad and
 * v, after translucent blocks. Per-player cadence state lives in WALK, keyed by entity id. reset
 * clears everything except the cumulative counters.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

// Client-side immersion feedback: footprints that live in the world (a capped ring of ground quads), armour clink on movement,
// foliage rustle + tread sound in ferns and leaves, water drip, skid kick-up, the shake cloud, and the falling-wind loop.
public final class WorldFx {
  /**
   * Texture drawn on every footprint quad; the left foot uses it mirrored along u.
   */
  private static final ResourceLocation PRINT = new ResourceLocation("recrafted_moves", "textures/fx/footprint.png");

  // A ground print: world position, facing, left/right foot, surface color, and the tick at which it was stamped (it lingers, then fades
  // and is auto-pruned). Base alpha is decided by the surface at stamp time.
  private record Print(double x, double y, double z, float yaw, boolean left, float r, float g, float b, float a, int born, int life) {}

  /**
   * Once the deque holds this many prints, footprint drops the oldest before adding a new one, so
   * memory stays bounded however long players walk.
   */
  private static final int MAX_PRINTS = 240;
  /**
   * Prints are always appended at the tail with the current tick, so the head is the oldest stamp.
   * Pruning and the size cap both take from the head.
   */
  private static final ArrayDeque<Print> PRINTS = new ArrayDeque<>();
  // Per-entity footstep accumulators (every player, not just the local one).
  private static final Map<Integer, Walk> WALK = new HashMap<>();

  /**
   * Cumulative counts, incremented each time an effect fires; reset does not touch them.
   */
  static int prints, drips, rustles, armour, skids, shakes;

  private WorldFx() {}

  /**
   * Stride and rustle progress per player. left flips on every stamp, so consecutive prints
   * alternate feet.
   */
  private static final class Walk {
    float step, rustle, clink;
    boolean left;
  }

  // Emits the dynamic feedback off each nearby player's state.
  static void tick(Minecraft mc, int tick) {
    while (!PRINTS.isEmpty() && tick - PRINTS.peekFirst().born > PRINTS.peekFirst().life) PRINTS.pollFirst();
    // World effects run only with a level, a local player and the config switch on. When the
    // switch is off but a level exists, nothing is cleared; render also skips drawing in that
    // case.
    if (mc.f_91073_ != null && mc.f_91074_ != null && PlayerAnimConfig.worldFx()) {
      var cam = mc.f_91063_.m_109153_().m_90583_();
      for (var pl : mc.f_91073_.m_6907_()) {
        // Skips spectator-like and non-client players and anyone 48 or more blocks from the
        // camera, compared as squared distance (2304) to avoid a square root.
        if (!(pl instanceof AbstractClientPlayer ap) || ap.m_5833_() || ap.m_20238_(cam) >= 48 * 48.0) continue;
        tickPlayer(mc, ap, PlayerMotion.of(ap), tick);
      }
      // Every 200 ticks, accumulators are dropped for ids the level no longer resolves, so WALK
      // does not grow with players who have left.
      if (tick % 200 == 0) WALK.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
      tickWind(mc, mc.f_91074_);
      return;
    }
    // With no level loaded, prints and accumulators are discarded so nothing carries into the next
    // world.
    if (mc.f_91073_ == null) {
      PRINTS.clear();
      WALK.clear();
    }
  }

  private static void tickPlayer(Minecraft mc, AbstractClientPlayer p, PlayerMotion m, int tick) {
    var im = m.im;
    Level lvl = p.m_9236_();
    RandomSource r = p.m_217043_();
    // Created lazily, so a newly seen player starts with zero progress and its first stamp is a
    // left print.
    Walk w = WALK.computeIfAbsent(p.m_19879_(), k -> new Walk());
    float hs = im.hs;

    // Water drip from the soaked player.
    if (im.wet > 0.15f && !p.m_20069_() && r.m_188501_() < im.wet * 0.45f) {
      double a = r.m_188500_() * Math.PI * 2, rad = 0.2 + r.m_188500_() * 0.15;
      lvl.m_7106_(ParticleTypes.f_123804_, p.m_20185_() + Math.cos(a) * rad, p.m_20186_() + 0.4 + r.m_188500_() * 1.2, p.m_20189_() + Math.sin(a) * rad, 0, 0, 0);
      drips++;
    }

    // Movement-driven fx need to be on the ground and actually moving.
    if (!p.m_20096_() || p.m_20159_() || p.m_6069_() || p.m_20069_() || hs < 0.01f) return;

    // Samples 0.2 below the feet so the block walked on is found even when the player stands
    // exactly on a block boundary.
    BlockPos underPos = BlockPos.m_274561_(p.m_20185_(), p.m_20186_() - 0.2, p.m_20189_());
    BlockState under = lvl.m_8055_(underPos);
    BlockPos foot = p.m_20183_();
    BlockState inBlock = lvl.m_8055_(foot);

    // Footprint cadence: stamp every stride, alternating feet.
    w.step += hs;
    // Each tick adds horizontal speed to step. At hs 0.2 the sums run 0.2, 0.4, 0.6, 0.8, 1.0, so
    // a print lands every 5 ticks. Faster movement stamps proportionally more often.
    if (w.step > 0.85f) {
      w.step = 0;
      w.left = !w.left;
      footprint(p, inBlock, under, underPos, w.left, im.wet, tick);
      // A clink follows only left-foot stamps, so it sounds every other stride; at hs 0.2 that is
      // every 10 ticks.
      if (w.left) clink(p, hs);
    }

    // Foliage rustle: tall grass / ferns / leaves at the feet or head.
    BlockState plant = (inBlock.m_60734_() instanceof BushBlock || inBlock.m_60734_() instanceof LeavesBlock) ? inBlock : lvl.m_8055_(foot.m_7494_());
    // The feet are checked first; otherwise the block above the feet is used. This lets leaves at
    // head height rustle too.
    if (plant.m_60734_() instanceof BushBlock || plant.m_60734_() instanceof LeavesBlock) {
      w.rustle += hs;
      if (w.rustle > 0.7f) {
        w.rustle = 0;
        SoundType st = plant.m_60827_();
        // Volume grows with speed but the bonus is capped. At hs 0.2 volume is 0.22 + 0.2 = 0.42,
        // and no speed pushes it past 0.42.
        lvl.m_7785_(p.m_20185_(), p.m_20186_() + 0.5, p.m_20189_(), st.m_56778_(), SoundSource.BLOCKS, 0.22f + Math.min(0.2f, hs), 0.9f + r.m_188501_() * 0.3f, false);
        for (int i = 0; i < 3; i++)
          lvl.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, plant), p.m_20185_() + (r.m_188500_() - 0.5) * 0.6, p.m_20186_() + 0.3 + r.m_188500_() * 0.6, p.m_20189_() + (r.m_188500_() - 0.5) * 0.6, 0, 0.05, 0);
        rustles++;
      }
    } else {
      // Outside foliage, progress is clamped to 0.5 rather than zeroed. Re-entering plants then
      // rustles after a short distance (0.2 more at most) instead of instantly.
      w.rustle = Math.min(w.rustle, 0.5f);
    }
  }

  // Stamp one footstep decal on the surface (or on a snow layer block). Fading is handled by the renderer; lifetime by tick.
  private static void footprint(AbstractClientPlayer p, BlockState inBlock, BlockState under, BlockPos underPos, boolean left, float wet, int tick) {
    // When standing inside a snow layer, that layer is the surface. The print height then comes
    // from its shape rather than from the block below.
    boolean inSnow = inBlock.m_60713_(Blocks.f_50125_);
    BlockState surf = inSnow ? inBlock : under;
    float r, g, b, a;
    int life;
    // Only the listed surfaces, or wet solid ground, leave prints. Every other surface returns
    // early, leaving no print and no counter change.
    if (inSnow || surf.m_60713_(Blocks.f_50127_) || surf.m_60713_(Blocks.f_152499_)) {
      r = 0.42f; g = 0.5f; b = 0.66f; a = 0.6f; life = 900; // cool indigo shadow in snow
    } else if (surf.m_204336_(BlockTags.f_13029_) || surf.m_60713_(Blocks.f_220864_) || surf.m_60713_(Blocks.f_50135_) || surf.m_60713_(Blocks.f_49994_) || surf.m_60713_(Blocks.f_50129_)) {
      r = 0.36f; g = 0.28f; b = 0.17f; a = 0.55f; life = 600;
    } else if (wet > 0.25f && surf.m_60804_(p.m_9236_(), underPos)) {
      // Alpha scales with wetness until it saturates. For example, wet 0.5 gives 0.45 × 0.7 =
      // 0.315, and wet above about 0.714 gives the full 0.45.
      r = 0.05f; g = 0.06f; b = 0.08f; a = 0.45f * Math.min(1, wet * 1.4f); life = 160; // smudge on wet ground
    } else return;

    double py = inSnow ? p.m_20183_().m_123342_() + inBlock.m_60808_(p.m_9236_(), p.m_20183_()).m_83297_(Direction.Axis.Y) : p.m_20186_();
    float yaw = p.f_20883_;
    float rad = yaw * 0.017453292F;
    double side = left ? 0.12 : -0.12;
    // Offsets the print 0.12 sideways, perpendicular to the body facing used by quad's forward
    // vector. The left foot goes to the positive side, so alternate prints form two tracks.
    double x = p.m_20185_() + Mth.m_14089_(rad) * side, z = p.m_20189_() + Mth.m_14031_(rad) * side;
    if (PRINTS.size() >= MAX_PRINTS) PRINTS.pollFirst();
    // Lifted 0.012 above the higher of the surface and the player's feet so the flat quad does not
    // z-fight the block top.
    PRINTS.addLast(new Print(x, Math.max(py, p.m_20186_()) + 0.012, z, yaw, left, r, g, b, a, tick, life));
    prints++;
  }

  // Light clink off the worn chest armor (or the legs if there is no chestplate), with sound and pitch keyed by armor material.
  @SuppressWarnings("java:S6541")
  private static void clink(AbstractClientPlayer p, float hs) {
    var ch = p.m_6844_(net.minecraft.world.entity.EquipmentSlot.CHEST);
    var lg = p.m_6844_(net.minecraft.world.entity.EquipmentSlot.LEGS);
    // Falls back to the leggings only when the chest slot holds no armour item. With neither, no
    // sound plays.
    var armorStack = ch.m_41720_() instanceof net.minecraft.world.item.ArmorItem ? ch : lg;
    if (!(armorStack.m_41720_() instanceof net.minecraft.world.item.ArmorItem ar)) return;
    net.minecraft.sounds.SoundEvent snd;
    float pitch;
    if (ar.m_40401_() == net.minecraft.world.item.ArmorMaterials.LEATHER) { snd = SoundEvents.f_11678_; pitch = 1.5f; }
    else if (ar.m_40401_() == net.minecraft.world.item.ArmorMaterials.CHAIN) { snd = SoundEvents.f_11672_; pitch = 1.45f; }
    else if (ar.m_40401_() == net.minecraft.world.item.ArmorMaterials.GOLD) { snd = SoundEvents.f_11676_; pitch = 1.5f; }
    else if (ar.m_40401_() == net.minecraft.world.item.ArmorMaterials.DIAMOND) { snd = SoundEvents.f_11673_; pitch = 1.55f; }
    else if (ar.m_40401_() == net.minecraft.world.item.ArmorMaterials.NETHERITE) { snd = SoundEvents.f_11679_; pitch = 1.35f; }
    else { snd = SoundEvents.f_11677_; pitch = 1.5f; }
    // Volume rises with speed inside a narrow band. At hs 0.2 it is 0.04 + 0.07 = 0.11, and from
    // about hs 0.286 upward it is capped at 0.14.
    float vol = Mth.m_14036_(0.04f + hs * 0.35f, 0.04f, 0.14f);
    p.m_9236_().m_7785_(p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), snd, SoundSource.PLAYERS, vol, pitch + p.m_217043_().m_188501_() * 0.15f, false);
    armour++;
  }

  // Slide/skid kick-up: a burst of the ground block under the player plus a scrape.
  static void skid(AbstractClientPlayer p, float yaw) {
    Level lvl = p.m_9236_();
    BlockPos under = BlockPos.m_274561_(p.m_20185_(), p.m_20186_() - 0.2, p.m_20189_());
    BlockState gb = lvl.m_8055_(under);
    // When the block below is rejected, nothing is emitted and skids is not counted.
    if (gb.m_60795_()) return;
    RandomSource r = p.m_217043_();
    float rad = yaw * 0.017453292F;
    // Particles of the ground block, kicked along the heading.
    for (int i = 0; i < 10; i++)
      lvl.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, gb), p.m_20185_() + (r.m_188500_() - 0.5) * 0.5, p.m_20186_() + 0.05, p.m_20189_() + (r.m_188500_() - 0.5) * 0.5, -Mth.m_14031_(rad) * 0.15, 0.08, Mth.m_14089_(rad) * 0.15);
    SoundType st = gb.m_60827_();
    lvl.m_7785_(p.m_20185_(), p.m_20186_(), p.m_20189_(), st.m_56778_(), SoundSource.PLAYERS, 0.5f, 0.75f, false);
    skids++;
  }

  // Shake cloud: a ring of particles bursting outward around the player plus a short sound cue.
  static void shake(AbstractClientPlayer p) {
    Level lvl = p.m_9236_();
    RandomSource r = p.m_217043_();
    for (int i = 0; i < 18; i++) {
      double a = r.m_188500_() * Math.PI * 2;
      // Particles start on a 0.35-radius ring at a random height between 0.6 and 1.6. Each moves
      // outward along its own angle at 0.15.
      lvl.m_7106_(ParticleTypes.f_123769_, p.m_20185_() + Math.cos(a) * 0.35, p.m_20186_() + 0.6 + r.m_188500_() * 1.0, p.m_20189_() + Math.sin(a) * 0.35, Math.cos(a) * 0.15, 0.1, Math.sin(a) * 0.15);
    }
    lvl.m_7785_(p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), SoundEvents.f_12277_, SoundSource.PLAYERS, 0.12f, 1.7f, false);
    shakes++;
  }

  // ---------- falling wind loop (local player) ----------

  private static FallWind wind;

  private static boolean falling(LocalPlayer p) {
    // The wind starts only for a free fall. It needs vertical speed below −0.55 and the player
    // must not be on the ground, in any of the excluded movement states, or gliding.
    return !p.m_20096_() && !p.m_21255_() && !p.m_20069_() && !p.m_150110_().f_35935_ && !net.evviria.recrafted.glider.Gliders.isGliding(p) && p.m_20184_().f_82480_ < -0.55;
  }

  private static void tickWind(Minecraft mc, LocalPlayer p) {
    // A new loop is created only when none exists or the previous one has stopped, so at most one
    // wind instance plays at a time.
    if ((wind == null || wind.m_7801_()) && falling(p)) {
      wind = new FallWind(p);
      mc.m_91106_().m_120367_(wind);
    }
  }

  /**
   * Reports audible wind only above 0.02 volume, so the near-silent start and tail of the loop
   * count as not playing.
   */
  static boolean windPlaying() { return wind != null && !wind.m_7801_() && wind.m_7769_() > 0.02f; }

  // A pitch-rising wind rush that fades in with downward speed and stops once it has faded out after the fall ends.
  private static final class FallWind extends AbstractTickableSoundInstance {
    private final LocalPlayer player;
    FallWind(LocalPlayer p) {
      super(SoundEvents.f_11886_, SoundSource.PLAYERS, SoundInstance.m_235150_());
      // Starts at 0.01 volume so the loop can swell from near silence rather than popping in.
      player = p; f_119578_ = true; f_119579_ = 0; f_119573_ = 0.01f; f_119582_ = false; // world-located, follows the player
    }
    @Override public void m_7788_() {
      // Stops immediately if the player is gone, so a removed player never keeps the sound alive.
      if (player.m_213877_()) { m_119609_(); return; }
      f_119575_ = player.m_20185_(); f_119576_ = player.m_20186_(); f_119577_ = player.m_20189_();
      // Target intensity from downward speed, smoothed for a natural swell/cut.
      float target = 0;
      if (falling(player)) {
        float down = (float) -player.m_20184_().f_82480_;
        // Target volume rises with downward speed past the start threshold. Falling at 1.5 gives
        // (1.5 − 0.55) × 0.55 ≈ 0.52, and the target is capped at 0.7.
        target = Mth.m_14036_((down - 0.55f) * 0.55f, 0, 0.7f);
      }
      // Moves 15% of the gap per tick when rising and 30% when falling, so the wind builds
      // gradually but cuts out about twice as fast.
      f_119573_ += (target - f_119573_) * (target > f_119573_ ? 0.15f : 0.3f);
      // Pitch follows volume, from 0.7 at silence to 1.05 at the 0.7 volume cap.
      f_119574_ = 0.7f + Mth.m_14036_(f_119573_, 0, 0.7f) * 0.5f;
      // Stopping needs both a zero target and a volume already below 0.01. This way the fade-out
      // completes before the instance ends and tickWind may replace it.
      if (target <= 0 && f_119573_ < 0.01f) m_119609_();
    }
  }

  // ---------- ground print render ----------
  public static void render(RenderLevelStageEvent e) {
    // Drawing after translucent blocks keeps water and glass from covering prints.
    if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || PRINTS.isEmpty()) return;
    if (!PlayerAnimConfig.worldFx()) return;
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null) return;
    // Lifetimes are measured in PlayerClient ticks; add the partial tick for a smooth fade.
    float tNow = PlayerClient.ticks() + e.getPartialTick();
    var cam = e.getCamera().m_90583_();
    PoseStack pose = e.getPoseStack();
    pose.m_85836_();
    // Vertices are given in world coordinates, so the pose is shifted by the camera position to
    // make them camera-relative. The push at the top is paired with the pop at the end.
    pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
    Matrix4f mat = pose.m_85850_().m_252922_();
    MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
    RenderType rt = RenderType.m_110473_(PRINT);
    VertexConsumer vc = buf.m_6299_(rt);
    for (Print pr : PRINTS) {
      // Age is the fraction of lifetime used. Prints already past life stay in the deque until the
      // head is pruned, and they are skipped here.
      float age = (tNow - pr.born) / pr.life;
      // Prints more than 40 blocks from the camera along x or z are not drawn.
      if (age >= 1 || pr.x - cam.f_82479_ > 40 || cam.f_82479_ - pr.x > 40 || pr.z - cam.f_82481_ > 40 || cam.f_82481_ - pr.z > 40) continue;
      // Keep the print at full strength for most of its life, then fade it out over the last 30%.
      float fade = age < 0.7f ? 1f : 1f - (age - 0.7f) / 0.3f;
      // Light is sampled just above the print so the block it rests on does not darken it.
      int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(pr.x, pr.y + 0.1, pr.z));
      quad(vc, mat, pr, pr.a * fade, light);
    }
    // Flushes this render type right away so the prints are drawn under the pose set above, before
    // it is popped.
    buf.m_109912_(rt);
    pose.m_85849_();
  }

  private static void quad(VertexConsumer vc, Matrix4f mat, Print pr, float a, int light) {
    float yaw = pr.yaw * 0.017453292F;
    float fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw); // forward
    // Left is forward rotated a quarter turn in the horizontal plane, so the two vectors span the
    // quad.
    float lx = fz, lz = -fx; // left
    float hl = 0.125f, hw = 0.125f; // half length/width (~1/4 block)
    // u is swapped for the left foot, so one texture serves both feet as mirror images.
    float u0 = pr.left ? 1 : 0, u1 = pr.left ? 0 : 1;
    float y = (float) pr.y;
    // Corners go front-right, front-left, back-left, back-right, forming a 0.25 × 0.25 square
    // centred on the print. Changing this order would twist or flip the quad.
    v(vc, mat, pr.x + fx * hl - lx * hw, y, pr.z + fz * hl - lz * hw, u1, 0, pr, a, light);
    v(vc, mat, pr.x + fx * hl + lx * hw, y, pr.z + fz * hl + lz * hw, u0, 0, pr, a, light);
    v(vc, mat, pr.x - fx * hl + lx * hw, y, pr.z - fz * hl + lz * hw, u0, 1, pr, a, light);
    v(vc, mat, pr.x - fx * hl - lx * hw, y, pr.z - fz * hl - lz * hw, u1, 1, pr, a, light);
  }

  private static void v(VertexConsumer vc, Matrix4f mat, double x, float y, double z, float u, float vC, Print pr, float a, int light) {
    // The normal points straight up, matching the flat quad on the ground.
    vc.m_252986_(mat, (float) x, y, (float) z).m_85950_(pr.r, pr.g, pr.b, a).m_7421_(u, vC).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_5601_(0, 1, 0).m_5752_();
  }

  // Number of live prints.
  static int printCount() { return PRINTS.size(); }

  /**
   * Also forgets the wind instance, so the next fall starts a fresh loop. The counters keep their
   * values.
   */
  static void reset() { PRINTS.clear(); WALK.clear(); wind = null; }
}
