/*
 * Simulates a creature's body as one rigid body: centre position x,y,z, velocity v, orientation q
 * and angular velocity w, stepped in sub-steps with sequential impulses against block collision
 * boxes. Contact points come from skeleton parts whose bear value is non-negative; points() poses
 * them and stores each as an offset from the centre of mass c0 in the body frame that bstd
 * defines. The constructor must build bstd before mass() and place(), because both read c0. Each
 * tick() runs either the free physics loop (gravity, water, anchor spring, orientation steering,
 * solve, lift and unwall) or the kinematic drivenTick(); both end by writing load, carried flags
 * and felt accelerations into the shared MobReact.Body. Terrain queries read a per-tick cache of
 * block boxes (shapes) and a grid of column tops (tops), and look() or tick() must refresh both
 * before groundAt or floorAt are used.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Rendering reads the pose through turn, middle, apply and frame, which blend between the values
 * before and after the last tick.
 */
final class Tumble implements MobReact.Limp {
  /**
   * G is the gravity lost from v.y per unit of dt, so five sub-steps of dt 1/5 remove G per tick;
   * DEG turns degrees into radians.
   */
  static final float G = 0.08f, DEG = (float) (Math.PI / 180.0);
  /**
   * SUB sub-steps of dt 1/5 make up one tick; ITER solver passes run per sub-step; MAXP caps the
   * contact points, and corners beyond it are dropped in points().
   */
  private static final int SUB = 5, ITER = 6, MAXP = 256;
  /**
   * MU limits tangential impulse to MU times the normal impulse and also decides in tipSpeed
   * whether a tip is possible; a point deeper than BURIED counts as inside a wall rather than
   * resting; HIT_MAX caps the speed a hit may give and the sinking correction in drivenTick.
   */
  private static final float MU = 0.8f, WALL = 0.7f, BURIED = 1.25f, HIT_MAX = 0.45f, RIM_MAX = 0.5f;

  final MobReact.Body b; final Rig.Skel s;
  /**
   * bstd maps model coordinates into an upright body frame in world units; bdir is its rotation
   * part with the scale px divided out, and bdirT is its transpose, used to map world directions
   * back to model space.
   */
  final Matrix4f bstd = new Matrix4f();
  final Matrix3f bdir = new Matrix3f(), bdirT = new Matrix3f();
  final float px;
  /**
   * comM is the centre of mass in model space and c0 the same point after bstd; every contact
   * offset and every rotation is taken about c0.
   */
  final Vector3f comM = new Vector3f(), c0 = new Vector3f();
  /**
   * i0 is the inertia tensor about c0 in the body frame, for a total mass of 1; inv0 is its
   * inverse.
   */
  final Matrix3f i0 = new Matrix3f(), inv0 = new Matrix3f();
  /**
   * reach is the largest distance from c0 to any corner of a solid box; leash is the slack allowed
   * from the anchor before an extra pull starts; hurry can raise the driven turn limit.
   */
  float reach, leash = 1f, hurry;
  private boolean heldNow;

  /**
   * xo, yo, zo and qo hold the values from the start of the tick, so the renderer can blend toward
   * x, y, z and q.
   */
  double x, y, z, xo, yo, zo;
  final Vector3f v = new Vector3f();
  final Quaternionf q = new Quaternionf(), qo = new Quaternionf();
  final Vector3f w = new Vector3f(), acc = new Vector3f(), angAcc = new Vector3f();
  /**
   * goal and goalW are the target orientation and angular velocity for the kp/kd steering and the
   * orientation that drivenTick turns toward.
   */
  final Quaternionf goal = new Quaternionf();
  final Vector3f goalW = new Vector3f();
  /**
   * airK scales the steering gain while not grounded.
   */
  float kp, kd, airK = 0.3f;
  /**
   * anchor holds the body; offK scales the rotated c0 offset around it, pull and match are the
   * spring and velocity matching gains, and drift is the direct slide rate while grounded.
   */
  Entity anchor; float offK = 1f, pull = 0.3f, match = 0.7f, drift;
  /**
   * bear is per part: -1 keeps a part out of the contact points, and a value of zero or more is
   * extra weight subtracted when b.load is worked out.
   */
  boolean driven; final float[] bear;

  private int np;
  /**
   * pr holds np body-frame offsets from c0, three floats per point, and pp holds the skeleton part
   * each point belongs to.
   */
  private final float[] pr = new float[MAXP * 3]; private final int[] pp = new int[MAXP];
  /**
   * rw holds the same offsets rotated by q, refreshed at the start of each solve.
   */
  private final float[] rw = new float[MAXP * 3];
  private final float[] pen = new float[MAXP]; private final boolean[] on = new boolean[MAXP];
  /**
   * Accumulated normal and tangential impulses per point, reset each sub-step and clamped as
   * totals, so a later pass can take back part of an earlier one.
   */
  private final float[] jn = new float[MAXP], jtx = new float[MAXP], jtz = new float[MAXP];
  /**
   * vn0 is each contact's normal velocity before the solve, used to size the bounce.
   */
  private final float[] vn0 = new float[MAXP];
  /**
   * partJ sums normal impulse per part within a sub-step, and load adds these sums up over the
   * whole tick.
   */
  private final float[] partJ; private final float[] load;
  private final boolean[] sat, touched;
  private final Quaternionf[] dq; private final Vector3f[] dt; private final float[] tmp = new float[30];

  /**
   * air counts ticks without ground contact; landing is the downward speed at the tick the body
   * touches down.
   */
  boolean grounded; int air; float landing;
  /**
   * softT counts down the sub-steps of strong spin damping that begin when the trunk first lands.
   */
  int contacts; float floorY, lowest; private boolean coreOn; private int softT;
  float lastE, lastH;
  private float totM = 1f;
  int still;
  private ClientLevel lv;
  /**
   * Collision boxes per packed block position, cleared at each look() and tick() so block changes
   * are seen the next tick.
   */
  private final Long2ObjectOpenHashMap<List<AABB>> shapes = new Long2ObjectOpenHashMap<>();
  private static final List<AABB> NO_BOXES = Collections.emptyList();
  private final boolean[] wall = new boolean[MAXP];
  /**
   * Wall contact data per point: outward normal, depth, accumulated normal impulse, accumulated
   * friction vector and the incoming normal speed.
   */
  private final float[] wn = new float[MAXP * 3], wdep = new float[MAXP], wj = new float[MAXP], wf = new float[MAXP * 3], wv0 = new float[MAXP];
  float wet; String jumpNote;
  float wallHit; final Vector3f wallAt = new Vector3f();
  /**
   * tops is a gw by gh grid of column top heights starting at block gx0, gz0; each side is capped
   * at 12 columns.
   */
  private int gx0, gz0, gw, gh; private float[] tops = new float[64];
  private final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
  private final Matrix3f iw = new Matrix3f(), rot = new Matrix3f();

  /**
   * The per-part arrays are sized by the skeleton's part count n, since fk writes one transform
   * per part into dq and dt.
   */
  Tumble(LivingEntity living, MobReact.Body b) {
    this.b = b; this.s = b.s;
    int n = s.n; bear = new float[n]; Arrays.fill(bear, -1f);
    partJ = new float[n]; load = new float[n]; sat = new boolean[n]; touched = new boolean[n];
    dq = new Quaternionf[n]; dt = new Vector3f[n];
    // When living.f_20919_ is positive no snapshot is taken, which forces the default frame below.
    Rig.Snap s0 = living.f_20919_ > 0 ? null : b.rig.snap(living);
    Matrix4f m = b.rig.modelToWorld(living, s0, new Matrix4f());
    Vector3f za = m.transformDirection(new Vector3f(0, 0, 1));
    Vector3f ya = m.transformDirection(new Vector3f(0, 1, 0));
    float k = za.length();
    // The default frame is used unless a snapshot exists, the model matrix has a usable scale k,
    // and the model y axis points almost straight down in world space (ya.y at most -0.9 k).
    if (s0 == null || k < 1.0e-6f || ya.y > -0.9f * k) {
      // k is the world length of one model unit, so sc = 16 k cancels the final 1/16 scale;
      // without a snapshot or with no usable scale, sc is 1.
      float sc = s0 != null && k > 1.0e-6f ? k * 16f : 1f;
      // Traced for sc 1: x is kept while y and z flip, and model y 24 becomes -0.001 while model y
      // 0 becomes 1.501, so a 24-unit model stands about 1.5 blocks tall with its feet at 0.
      bstd.identity().rotateY((float) Math.PI).scale(-sc, -sc, sc).translate(0, -1.501f, 0).scale(0.0625f);
    } else {
      // Upside-down model: keep the posed matrix, only undo its heading
      float ys = (float) Math.atan2(za.x, -za.z);
      // ys is the heading of the model z axis in the horizontal plane; rotating by it takes the
      // yaw out of the posed matrix and leaves its tilt.
      bstd.rotationY(ys).mul(m);
    }
    // px is the world length of one model unit under bstd; feel() divides by it to return to model
    // units.
    px = new Vector3f(bstd.m00(), bstd.m01(), bstd.m02()).length();
    bstd.get3x3(bdir); bdir.scale(1 / Math.max(1.0e-6f, px)); bdirT.set(bdir).transpose();
    mass();
    // place needs c0, which mass() has just set.
    place(living, living.f_20883_);
  }

  /**
   * Only solid parts count, so hidden or merged parts add no mass or inertia.
   */
  private void mass() {
    Rig.Skel s = this.s; float tot = 0; Vector3f cm = new Vector3f();
    for (int i = 0; i < s.n; i++) {
      if (!solid(i)) continue; tot += s.mass[i];
      cm.add(s.com[i * 3] * s.mass[i], s.com[i * 3 + 1] * s.mass[i], s.com[i * 3 + 2] * s.mass[i]);
    }
    // With no massive part, the centre is put half the height above the feet and tot is set to 1,
    // so the divisions below stay finite.
    if (tot <= 0) { cm.set(s.feetX, s.ground - s.height * 0.5f, s.feetZ); tot = 1; } else cm.div(tot);
    totM = tot; comM.set(cm); bstd.transformPosition(c0.set(cm));
    Matrix3f in = new Matrix3f().zero(); Vector3f lo = new Vector3f(), hi = new Vector3f(), c = new Vector3f();
    float reach = 0.1f;
    for (int i = 0; i < s.n; i++) {
      if (!solid(i)) continue; lo.set(Float.MAX_VALUE); hi.set(-Float.MAX_VALUE);
      // Bits 0, 1 and 2 of k pick the minimum or maximum of x, y and z, which walks all eight box
      // corners.
      for (int k = 0; k < 8; k++) {
        c.set(s.box[i * 6 + ((k & 1) == 0 ? 0 : 3)], s.box[i * 6 + ((k & 2) == 0 ? 1 : 4)], s.box[i * 6 + ((k & 4) == 0 ? 2 : 5)]);
        bstd.transformPosition(c); lo.min(c); hi.max(c); reach = Math.max(reach, c.distance(c0));
      }
      // Box inertia plus parallel-axis term about the centre of mass
      float m = s.mass[i] / tot, hx = (hi.x - lo.x) * 0.5f, hy = (hi.y - lo.y) * 0.5f, hz = (hi.z - lo.z) * 0.5f;
      float dx = (hi.x + lo.x) * 0.5f - c0.x, dy = (hi.y + lo.y) * 0.5f - c0.y, dz = (hi.z + lo.z) * 0.5f - c0.z;
      float d2 = dx * dx + dy * dy + dz * dz;
      in.m00 += m * ((hy * hy + hz * hz) / 3 + d2 - dx * dx);
      in.m11 += m * ((hx * hx + hz * hz) / 3 + d2 - dy * dy);
      in.m22 += m * ((hx * hx + hy * hy) / 3 + d2 - dz * dz);
      // The off-diagonal entries are negated products of inertia, written symmetrically.
      in.m01 -= m * dx * dy; in.m10 -= m * dx * dy; in.m02 -= m * dx * dz;
      in.m20 -= m * dx * dz; in.m12 -= m * dy * dz; in.m21 -= m * dy * dz;
    }
    // For reach 1 the leash is 1, and for reach 3 it is 2.
    this.reach = reach; leash = 0.5f * reach + 0.5f;
    // A lower bound on each diagonal entry keeps thin bodies from an almost singular inverse; for
    // reach 1 the bound is 0.035.
    float floor = 0.035f * reach * reach;
    in.m00 = Math.max(in.m00, floor); in.m11 = Math.max(in.m11, floor); in.m22 = Math.max(in.m22, floor);
    i0.set(in); inv0.set(in).invert();
  }

  /**
   * Adds spin about the horizontal axis up × dir, just enough to carry the body over its lowest
   * edge in direction dir at k times the needed speed, plus a small margin.
   */
  void tip(Vector3f dir, float k) {
    // A negative value from tipSpeed means the body cannot tip that way, so nothing is added.
    float s = tipSpeed(dir); if (s < 0) return;
    float need = s * k + 0.012f;
    Vector3f ax = new Vector3f(dir.z, 0, -dir.x);
    // Spin already present about the axis counts toward need, and no spin is ever taken away.
    float have = w.dot(ax); float add = Math.max(0, need - have);
    Vector3f r = new Vector3f(); Vector3f edge = null; float low = Float.MAX_VALUE;
    for (int i = 0; i < np; i++) { q.transform(r.set(pr[i * 3], pr[i * 3 + 1], pr[i * 3 + 2])); low = Math.min(low, r.y); }
    float best = -Float.MAX_VALUE;
    for (int i = 0; i < np; i++) {
      q.transform(r.set(pr[i * 3], pr[i * 3 + 1], pr[i * 3 + 2]));
      float e = r.x * dir.x + r.z * dir.z;
      // The edge is the lowest-band point (within 0.08 of the lowest) reaching furthest along dir,
      // which the body pivots over.
      if (r.y < low + 0.08f && e > best) { best = e; edge = new Vector3f(r); }
    }
    Vector3f dw = new Vector3f(ax).mul(add); w.add(dw);
    // Adding dw × (−edge) to v keeps the edge point's velocity unchanged by the new spin, so it
    // pivots about the edge; if that point still moves down, v.y is raised to stop it sinking.
    if (edge != null) { v.add(dw.cross(new Vector3f(edge).negate(), new Vector3f())); float ve = v.y + (w.z * edge.x - w.x * edge.z); if (ve < 0) v.y -= ve; }
  }

  /**
   * True while the body is fairly upright and spinning about a horizontal axis with no loaded
   * contact lying behind the roll direction; tick then skips extra damping and ground friction so
   * the roll can finish.
   */
  private boolean overEdge() {
    if (upright() < 0.5f) return false;
    // (-w.z, w.x) is the horizontal direction the top moves in; for spin about up × dir it comes
    // back as dir.
    float dx = -w.z, dz = w.x, dl = (float) Math.sqrt(dx * dx + dz * dz);
    if (dl < 0.01f) return false; dx /= dl; dz /= dl;
    for (int i = 0; i < np; i++) if (on[i] && jn[i] > 0 && rw[i * 3] * dx + rw[i * 3 + 2] * dz < -0.02f) return false;
    return true;
  }

  /**
   * Returns how far the core part's lowest point sits above the body's lowest point at the current
   * orientation, or NaN when the core has no contact points.
   */
  float coreClear() {
    points(); Vector3f r = new Vector3f(); float low = Float.MAX_VALUE, core = Float.MAX_VALUE;
    for (int i = 0; i < np; i++) {
      q.transform(r.set(pr[i * 3], pr[i * 3 + 1], pr[i * 3 + 2])); low = Math.min(low, r.y);
      if (pp[i] == s.core) core = Math.min(core, r.y);
    }
    return core == Float.MAX_VALUE ? Float.NaN : core - low;
  }

  /**
   * Returns the spin needed to lift c0 over the edge of the lowest band along dir: 0 when there
   * are no points or the edge is not ahead of c0, and -1 when h < MU e.
   */
  float tipSpeed(Vector3f dir) {
    points(); Vector3f r = new Vector3f(); float low = Float.MAX_VALUE;
    for (int i = 0; i < np; i++) { q.transform(r.set(pr[i * 3], pr[i * 3 + 1], pr[i * 3 + 2])); low = Math.min(low, r.y); }
    if (low == Float.MAX_VALUE) return 0;
    float e = -Float.MAX_VALUE;
    for (int i = 0; i < np; i++) { q.transform(r.set(pr[i * 3], pr[i * 3 + 1], pr[i * 3 + 2])); if (r.y < low + 0.08f) e = Math.max(e, r.x * dir.x + r.z * dir.z); }
    // h is the height of c0 above the lowest point and e the edge's horizontal distance; both are
    // kept in lastE and lastH.
    if (e <= 0) return 0; float h = -low; lastE = e; lastH = h;
    if (h < MU * e) return -1;
    Vector3f a = new Vector3f(dir.z, 0, -dir.x); rot.set(q);
    // The inertia is rotated into the world frame as R i0 Rᵀ before it is taken about the axis a.
    Vector3f ia = new Matrix3f(rot).mul(i0).mul(new Matrix3f(rot).transpose()).transform(new Vector3f(a));
    // Pivoting over the edge adds e²+h² to the inertia by the parallel-axis rule and raises c0 by
    // dh; for example e 0.3 and h 0.4 give a distance of 0.5 and dh 0.1.
    float ie = a.dot(ia) + e * e + h * h; float dh = (float) Math.sqrt(e * e + h * h) - h;
    return (float) Math.sqrt(0.16f * Math.max(0, dh) / Math.max(1.0e-4f, ie));
  }

  /**
   * A part is solid only when it is its own master, has positive mass and is not of kind 6.
   */
  private boolean solid(int i) { return s.master[i] == i && s.mass[i] > 0 && s.kind[i] != 6; }

  /**
   * Resets the body to the entity's values at yaw: the centre is the entity values plus c0 turned
   * by the yaw, the old pose equals the new so nothing is blended, velocity comes from the entity
   * and spin is cleared.
   */
  void place(LivingEntity living, float yaw) {
    q.rotationY(-yaw * DEG); Vector3f c = q.transform(new Vector3f(c0));
    x = living.m_20185_() + c.x; y = living.m_20186_() + c.y; z = living.m_20189_() + c.z;
    xo = x; yo = y; zo = z; qo.set(q); Vec3 delta = living.m_20184_();
    v.set((float) delta.f_82479_, (float) delta.f_82480_, (float) delta.f_82481_); w.zero(); goal.set(q);
  }

  /**
   * The point and dir are in model space; r becomes the lever arm about c0 and d the world
   * direction scaled by impulse.
   */
  void hit(float[] point, float[] dir, float impulse) {
    Vector3f r = q.transform(bstd.transformPosition(new Vector3f(point[0], point[1], point[2])).sub(c0));
    Vector3f d = q.transform(bdir.transform(new Vector3f(dir[0], dir[1], dir[2])));
    if (d.lengthSquared() < 1.0e-8f) return; d.normalize().mul(impulse);
    // The angular change is I⁻¹ (r × d), while the linear change gets only a quarter of the
    // impulse.
    Vector3f t = r.cross(d, new Vector3f()); worldInertiaInv().transform(t);
    Vector3f lin = new Vector3f(d).mul(0.25f);
    // sp is the hit point's resulting speed (t × r plus lin); above HIT_MAX both parts shrink by
    // the same factor, so 0.9 halves them.
    float sp = new Vector3f(t).cross(r).add(lin).length();
    if (sp > HIT_MAX) { t.mul(HIT_MAX / sp); lin.mul(HIT_MAX / sp); }
    w.add(t); v.add(lin); spinCap();
  }

  /**
   * Caps spin so the rim speed w·reach stays at or below 0.5; for reach 2 the cap is 0.25 radians
   * per tick.
   */
  private void spinCap() { float wl = w.length(), cap = RIM_MAX / Math.max(0.25f, reach); if (wl > cap) w.mul(cap / wl); }

  /**
   * Applies a full impulse on unit mass at world offset r: v gets it directly and w gets I⁻¹ (r ×
   * impulse).
   */
  void push(Vector3f r, Vector3f impulse) {
    v.add(impulse); Vector3f t = r.cross(impulse, new Vector3f()); worldInertiaInv().transform(t); w.add(t);
  }

  /**
   * Returns the shared iw field, so the result is overwritten by the next call; solve keeps it
   * only for its own sub-step.
   */
  Matrix3f worldInertiaInv() {
    rot.set(q); return iw.set(rot).mul(inv0).mul(new Matrix3f(rot).transpose());
  }

  /**
   * Refreshes the terrain caches and contact points without stepping.
   */
  void look(ClientLevel level) { lv = level; shapes.clear(); points(); columns(level); }

  void tick(ClientLevel level) {
    xo = x; yo = y; zo = z; qo.set(q);
    Vector3f v0 = new Vector3f(v), w0 = new Vector3f(w);
    // Caches and points are rebuilt at the starting position; load, wallHit and the shove budget
    // start from zero each tick.
    Arrays.fill(load, 0); lv = level; shapes.clear(); wallHit = 0; shoved = 0; points(); columns(level); wet = wetness();
    boolean was = grounded; landing = 0; float dt = 1f / SUB;
    boolean coreBefore = coreOn;
    double ax = 0, az = 0, ay = 0; float evx = 0, evy = 0, evz = 0;
    // The body counts as held while anchor is set and anchor.m_213877_() is false.
    boolean held = anchor != null && !anchor.m_213877_(); heldNow = held;
    if (held) {
      // The anchor is cast to LivingEntity to turn c0 by its f_20883_ value, so only living
      // anchors work here.
      Entity e = anchor; Vector3f off = new Quaternionf().rotationY(-((LivingEntity) e).f_20883_ * DEG).transform(new Vector3f(c0));
      ax = e.m_20185_() + off.x * offK; az = e.m_20189_() + off.z * offK; ay = e.m_20186_();
      // evx..evz are the anchor's coordinates minus its f_19854_..f_19856_ fields, the velocity
      // the body tries to match.
      evx = (float) (e.m_20185_() - e.f_19854_); evy = (float) (e.m_20186_() - e.f_19855_); evz = (float) (e.m_20189_() - e.f_19856_);
    }
    // Driven mode replaces the whole physics step below.
    if (driven) { drivenTick(held, ax, ay, az, v0, w0); return; }
    // While grounded, a held body also slides straight toward the anchor by drift times the gap,
    // at most 0.07 per tick; the slide is undone if it pushes points more than 0.002 deeper into a
    // wall.
    if (held && drift > 0 && grounded) {
      float dx = (float) (ax - x), dz = (float) (az - z), dl = (float) Math.sqrt(dx * dx + dz * dz);
      float step = Math.min(dl * drift, 0.07f);
      if (dl > 1.0e-4f) {
        float wallWas = wallDepth(q);
        x += dx / dl * step; z += dz / dl * step;
        if (wallDepth(q) > wallWas + 0.002f) { x -= dx / dl * step; z -= dz / dl * step; }
      }
    }
    Quaternionf err = new Quaternionf(); Vector3f rv = new Vector3f();
    for (int sub = 0; sub < SUB; sub++) {
      // In water gravity weakens with wet: at wet 1 a held body keeps 5% of G and a free one 25%.
      v.y -= G * dt * (1 - (held ? 0.95f : 0.75f) * wet);
      // Each of five sub-steps multiplies by 0.98^(1/5), giving 0.98 per tick; horizontal drag of
      // 0.91 per tick applies only in the air.
      v.y *= (float) Math.pow(0.98, dt);
      if (wet > 0) { float wd = (float) Math.pow(1 - 0.3f * wet, dt); v.mul(wd); w.mul((float) Math.pow(1 - 0.2f * wet, dt)); }
      if (!grounded) { float dh = (float) Math.pow(0.91, dt); v.x *= dh; v.z *= dh; }
      if (held) {
        // A spring toward the anchor point plus damping toward the anchor's velocity.
        float kx = (float) (pull * (ax - x)) + match * (evx - v.x), kz = (float) (pull * (az - z)) + match * (evz - v.z);
        v.x += kx * dt; v.z += kz * dt;
        float lx = (float) (ax - x), lz = (float) (az - z), ld = (float) Math.sqrt(lx * lx + lz * lz);
        // Beyond the leash an extra pull grows with the excess distance and with any speed away
        // from the anchor.
        if (ld > leash) { lx /= ld; lz /= ld; float away = -(v.x * lx + v.z * lz); float k = 0.3f * (ld - leash) + Math.max(0, away) * 0.8f; v.x += lx * k * dt; v.z += lz * k * dt; }
        // Vertically the body is free within a band from 1.2 reach below the anchor to 2 reach +
        // 0.6 above it, and is pulled back outside that band.
        double below = ay - reach * 1.2 - y, above = y - (ay + reach * 2.0 + 0.6);
        if (below > 0) v.y += (float) (0.25 * below) * dt + (evy - v.y) * 0.3f * dt;
        else if (above > 0) v.y -= (float) (0.25 * above) * dt;
      }
      if (kp > 0) {
        // PD steering of the orientation towards goal
        err.set(goal).mul(new Quaternionf(q).conjugate());
        // err = goal · q⁻¹ is the world-frame rotation still to make; it is flipped to the w ≥ 0
        // side so steering takes the short way round.
        if (err.w < 0) err.set(-err.x, -err.y, -err.z, -err.w);
        float sn = (float) Math.sqrt(err.x * err.x + err.y * err.y + err.z * err.z), ang = 2 * (float) Math.atan2(sn, err.w);
        if (sn > 1.0e-6f) rv.set(err.x / sn * ang, err.y / sn * ang, err.z / sn * ang); else rv.zero();
        // In the air the gain is scaled by airK and the damping by √airK, which keeps the damping
        // ratio d/(2√k) the same.
        float k = kp * (grounded ? 1 : airK), d = kd * (float) Math.sqrt(grounded ? 1 : airK);
        w.x += (k * rv.x - d * (w.x - goalW.x)) * dt; w.y += (k * rv.y - d * (w.y - goalW.y)) * dt; w.z += (k * rv.z - d * (w.z - goalW.z)) * dt;
      }
      solve(dt, sub == 0);
      // The trunk counts as down when the core part touched ground this sub-step and the body's up
      // axis has tipped below 0.75.
      boolean trunkDown = s.core >= 0 && touched[s.core] && upright() < 0.75f;
      if (trunkDown && !coreBefore && softT == 0) softT = SUB;
      // The first time the trunk lands in a tick, spin is cut by 0.75 per sub-step for SUB
      // sub-steps; with three or more contacts and no roll in progress the factor is 0.93, and
      // otherwise 0.997.
      if (trunkDown && softT > 0) w.mul(0.75f);
      else if (contacts >= 3 && !overEdge()) w.mul(0.93f);
      else w.mul(0.997f);
      // Ground friction on horizontal speed works out to 0.55 per tick with three or more contacts
      // and 0.8 otherwise; held bodies and rolls over an edge skip it.
      if (!held && grounded && !overEdge()) { float rub = (float) Math.pow(contacts >= 3 ? 0.55 : 0.8, dt); v.x *= rub; v.z *= rub; }
      x += v.x * dt; y += v.y * dt; z += v.z * dt;
      float wl = w.length();
      // premul applies the rotation in world axes, matching w being a world-frame vector;
      // normalising stops drift in q.
      if (wl > 1.0e-7f) q.premul(new Quaternionf().rotationAxis(wl * dt, w.x / wl, w.y / wl, w.z / wl)).normalize();
    }
    spinCap();
    {
      // After the sub-steps, lift raises buried points and unwall pushes out of walls; jx, jz keep
      // the position between the two, so a large jump can be split into its wall part in jumpNote.
      double jx = x, jz = z; lift(); unwall();
      if (Math.abs(x - xo) + Math.abs(z - zo) > 0.9)
          jumpNote = String.format(Locale.ROOT, "free jump: moved (%.2f %.2f), of it out of a wall (%.2f %.2f), held %b",
              x - xo, z - zo, x - jx, z - jz, held);
    }
    // landing uses the downward speed from before the tick, since contacts have already cancelled
    // it by now.
    if (grounded) air = 0; else air++; if (!was && grounded) landing = Math.max(landing, -v0.y);
    // still counts grounded ticks in a row with almost no motion; resting() needs 8 of them.
    if (grounded && v.length() < 0.015f && w.length() < 0.015f) still++; else still = 0;
    acc.set(v).sub(v0); angAcc.set(w).sub(w0);
    // coreOn carries the trunk-down state to the next tick, so softT starts only on a new landing.
    coreOn = s.core >= 0 && touched[s.core] && upright() < 0.75f;
    if (softT > 0) softT--;
    for (int j = 0; j < s.n; j++) {
      float own = s.sm[j] / totM;
      // Load is given in units of G: the tick's normal impulse minus the part's own mass share and
      // bear weight; for example 0.05 with own 0.2 and bear 0 gives (0.05 − 0.016) / 0.08 ≈ 0.43,
      // and it never goes below zero.
      b.load[j] = Math.max(0, load[j] - (Math.max(0, bear[j]) + own) * G) / G;
    }
    feel();
  }

  /**
   * Moves the body kinematically: it turns toward goal at a capped rate, rolls about its resting
   * points, follows the anchor, settles on the ground and then derives v and w from the motion.
   */
  private void drivenTick(boolean held, double ax, double ay, double az, Vector3f v0, Vector3f w0) {
    boolean was = grounded;
    Quaternionf qp = new Quaternionf(q), qn = new Quaternionf(goal);
    // Keeping qn in the same hemisphere as qp makes the angle and the slerp take the short way.
    if (qn.dot(qp) < 0) qn.set(-qn.x, -qn.y, -qn.z, -qn.w);
    float ang = 2 * (float) Math.acos(Math.min(1, Math.abs(qn.dot(qp))));
    // For reach 1 the turn limit is 0.30 radians per tick and for reach 4 it is 0.1375; hurry can
    // raise it up to min(0.30, 1/reach), so hurry 0.3 at reach 4 gives 0.25.
    float most = Math.min(0.30f, 0.55f / Math.max(0.5f, reach));
    most = Math.max(most, Math.min(Math.min(0.30f, 1f / Math.max(0.5f, reach)), hurry));
    if (ang > most) qn.set(qp).slerp(goal, most / ang);
    float was0 = wallDepth(qp);
    // If the new orientation pushes points into a wall deeper than 0.08, or 0.02 past the old
    // depth, the turn is halved twice and then dropped.
    for (int k = 0; k < 3 && wallDepth(qn) > Math.max(0.08f, was0 + 0.02f); k++) {
      Quaternionf to = new Quaternionf(qn); qn.set(qp).slerp(to, k == 2 ? 0 : 0.5f);
    }
    Vector3f r = new Vector3f(), before = new Vector3f(), after = new Vector3f();
    // Resting points are the unburied points within 0.05 of the lowest clearance after the turn.
    float low = lowAfter(qn); int n = 0;
    for (int i = 0; i < np; i++) {
      int o = i * 3; qn.transform(r.set(pr[o], pr[o + 1], pr[o + 2]));
      float d = above(r);
      if (d > -BURIED && d < low + 0.05f) {
        after.add(r); before.add(qp.transform(new Vector3f(pr[o], pr[o + 1], pr[o + 2]))); n++;
      }
    }
    double sx0 = x, sz0 = z;
    // Keep the resting points in place while the body turns
    if (n > 0 && low < 0.15f) { x += (before.x - after.x) / n; z += (before.z - after.z) / n; }
    double sx1 = x, sz1 = z;
    q.set(qn);
    if (held) {
      float wasIn = wallDepth(q);
      double px0 = x, pz0 = z;
      // The body moves the fraction pull of the way to the anchor each tick, but not if that goes
      // deeper into a wall; beyond the leash, half of the excess is then closed.
      x += (ax - x) * pull; z += (az - z) * pull;
      if (wallDepth(q) > wasIn + 0.002f) { x = px0; z = pz0; }
      double lx = ax - x, lz = az - z, ld = Math.sqrt(lx * lx + lz * lz);
      if (ld > leash) { x += lx / ld * (ld - leash) * 0.5; z += lz / ld * (ld - leash) * 0.5; }
    }
    double sx2 = x, sz2 = z;
    low = lowAfter(q); float climb = 0;
    // Climbing needs a held body, wet of 0.3 or less and anchor.m_20096_() true; need is the
    // anchor's height over the ground under the body's bottom point.
    if (held && wet <= 0.3f && anchor.m_20096_()) {
      float bottom = Float.MAX_VALUE; Vector3f rp = new Vector3f();
      for (int i = 0; i < np; i++) { int o = i * 3; bottom = Math.min(bottom, q.transform(rp.set(pr[o], pr[o + 1], pr[o + 2])).y); }
      double under = y + bottom - low;
      double hx = ax - x, hz = az - z;
      float need = (float) (ay - under);
      // Climbing starts above 0.45 and within reach + 1.5 horizontally, at 30% of need capped at
      // 0.15 per tick, so need 0.46 gives 0.138 and need 1 gives 0.15.
      if (bottom != Float.MAX_VALUE && need > 0.45f && hx * hx + hz * hz < (reach + 1.5f) * (reach + 1.5f))
        climb = Math.min(0.15f, need * 0.3f);
    }
    // Only one vertical case runs: climb when not sunk, lift when sunk, float toward the anchor
    // height in deep water, or else fall with gravity but never further than the clearance low, so
    // the fall ends exactly on the ground.
    if (climb > 0 && low >= 0) { y += climb; v.y = 0; }
    else if (low < 0) {
      // Sinking is undone by at most max(HIT_MAX, 0.12 reach) per tick; low −0.6 at reach 2 raises
      // y by 0.45.
      y -= Math.max(low, -Math.max(HIT_MAX, 0.12f * reach)); v.y = 0;
    }
    else if (held && wet > 0.3f) {
      v.y = Math.max(-low, (float) (ay + c0.y - y) * 0.15f); y += v.y;
    }
    else { v.y = Math.max(v.y - G, -low); y += v.y; if (low + v.y <= 0.001f) v.y = 0; }
    unwall();
    if (Math.abs(x - sx0) + Math.abs(z - sz0) > 0.4)
        jumpNote = String.format(Locale.ROOT,
            "driven jump: rest (%.2f %.2f) of %d points, low %.2f; pull (%.2f %.2f) to (%.2f %.2f); wall (%.2f %.2f)",
            sx1 - sx0, sz1 - sz0, n, low, sx2 - sx1, sz2 - sz1, ax - sx1, az - sz1, x - sx2, z - sz2);
    // grounded here means the lowest clearance is under 0.04, and contacts is the count of resting
    // points.
    grounded = low < 0.04f; contacts = n; air = grounded ? 0 : air + 1; landing = (!was && grounded) ? Math.max(0, -v0.y) : 0;
    // v and w are taken from this tick's displacement and turn, so acc, still and any later free
    // tick see the kinematic motion.
    v.x = (float) (x - xo); v.z = (float) (z - zo);
    Quaternionf dq = new Quaternionf(q).mul(new Quaternionf(qp).conjugate());
    if (dq.w < 0) dq.set(-dq.x, -dq.y, -dq.z, -dq.w);
    float sn = (float) Math.sqrt(dq.x * dq.x + dq.y * dq.y + dq.z * dq.z), a = 2 * (float) Math.atan2(sn, dq.w);
    if (sn > 1.0e-6f) w.set(dq.x / sn * a, dq.y / sn * a, dq.z / sn * a); else w.zero();
    still = (v.length() < 0.015f && w.length() < 0.015f) ? still + 1 : 0;
    // Parts are marked carried when one of their points sits less than 0.06 above the ground
    // without being buried.
    Arrays.fill(b.carried, false);
    for (int i = 0; i < np; i++) {
      int o = i * 3; q.transform(r.set(pr[o], pr[o + 1], pr[o + 2]));
      float d = above(r);
      if (d < 0.06f && d > -BURIED) b.carried[pp[i]] = true;
    }
    Arrays.fill(b.load, 0);
    lowest = lowAfter(q);
    acc.set(v).sub(v0); angAcc.set(w).sub(w0);
    feel();
  }

  /**
   * Height of an offset point above the ground under it; a point inside a wall gets −BURIED − 1,
   * which callers drop with their d > −BURIED test.
   */
  private float above(Vector3f r) {
    double wy = y + r.y; float g = groundAt(x + r.x, wy, z + r.z);
    return Float.isNaN(g) ? -BURIED - 1 : (float) (wy - g);
  }

  /**
   * Deepest wall exit distance among points that would sit inside a wall at orientation qn and the
   * current centre; 0 when none do.
   */
  private float wallDepth(Quaternionf qn) {
    Vector3f r = new Vector3f(); float deep = 0;
    for (int i = 0; i < np; i++) {
      int o = i * 3; qn.transform(r.set(pr[o], pr[o + 1], pr[o + 2]));
      double wx = x + r.x, wy = y + r.y, wz = z + r.z;
      if (Float.isNaN(groundAt(wx, wy, wz))) { float[] w = wallOut(wx, wy, wz); if (w != null) deep = Math.max(deep, w[3]); }
    }
    return deep;
  }

  /**
   * Lowest clearance among unburied points at orientation qn, or 0 when every point is buried or
   * there are none.
   */
  private float lowAfter(Quaternionf qn) {
    Vector3f r = new Vector3f(); float low = Float.MAX_VALUE;
    for (int i = 0; i < np; i++) { int o = i * 3; qn.transform(r.set(pr[o], pr[o + 1], pr[o + 2])); float d = above(r); if (d > -BURIED) low = Math.min(low, d); }
    return low == Float.MAX_VALUE ? 0 : low;
  }

  void points() {
    // Runs forward kinematics into dq and dt, then gathers the corners of each bearing part in
    // s.jorder order, as offsets from c0 in the body frame.
    Rig.Skel s = this.s; MobReact.fk(b, dq, dt); np = 0; Vector3f p = new Vector3f();
    for (int j : s.jorder) {
      if (bear[j] < 0 || dq[j] == null) continue; int c = MobReact.corners(b, j, dq[j], dt[j], tmp);
      for (int k = 0; k < c && np < MAXP; k++) {
        bstd.transformPosition(p.set(tmp[k * 3], tmp[k * 3 + 1], tmp[k * 3 + 2])).sub(c0); int o = np * 3;
        pr[o] = p.x; pr[o + 1] = p.y; pr[o + 2] = p.z; pp[np++] = j;
      }
    }
  }

  private void columns(ClientLevel level) {
    // The grid spans reach + 0.75 around the centre, so moves within a tick usually stay inside
    // it; at most 12 by 12 columns are scanned.
    float r = reach + 0.75f; gx0 = Mth.m_14107_(x - r); gz0 = Mth.m_14107_(z - r);
    gw = Math.min(12, Mth.m_14107_(x + r) - gx0 + 1); gh = Math.min(12, Mth.m_14107_(z + r) - gz0 + 1);
    if (tops.length < gw * gh) tops = new float[gw * gh];
    // Tops are searched from 0.6 reach + 0.6 above the centre down to reach + 3 below it.
    double hi = y + reach * 0.6 + 0.6, lo = y - reach - 3;
    for (int i = 0; i < gw; i++) for (int k = 0; k < gh; k++) tops[i * gh + k] = top(level, gx0 + i, gz0 + k, lo, hi);
    floorY = floorAt((float) x, (float) z);
  }

  private float top(ClientLevel level, int bx, int bz, double lo, double hi) {
    // Scans from the top of the window down and returns the first non-empty shape top not above
    // hi; with none it returns lo − 64.
    for (int by = Mth.m_14107_(hi); by >= Mth.m_14107_(lo); by--) {
      BlockState st = level.m_8055_(mp.m_122178_(bx, by, bz)); if (st.m_60795_()) continue;
      VoxelShape sh = st.m_60812_(level, mp); if (sh.m_83281_()) continue;
      double t = by + sh.m_83297_(Direction.Axis.Y); if (t <= hi + 1.0e-3) return (float) t;
    }
    return (float) (lo - 64);
  }

  /**
   * Fraction of contact points in a fluid that is in FluidTags.f_13131_ and below the block's y
   * plus fs.m_76155_; it is 0 with no level or no points.
   */
  private float wetness() {
    if (lv == null || np == 0) return 0; Vector3f r = new Vector3f(); int in = 0;
    for (int i = 0; i < np; i++) {
      int o = i * 3; q.transform(r.set(pr[o], pr[o + 1], pr[o + 2]));
      double wx = x + r.x, wy = y + r.y, wz = z + r.z;
      FluidState fs = lv.m_6425_(mp.m_122178_(Mth.m_14107_(wx), Mth.m_14107_(wy), Mth.m_14107_(wz)));
      if (!fs.m_76178_() && fs.m_205070_(FluidTags.f_13131_) && wy < mp.m_123342_() + fs.m_76155_(lv, mp)) in++;
    }
    return (float) in / np;
  }

  private List<AABB> boxes(int bx, int by, int bz) {
    // With no level every block reports no boxes; an empty block state is cached as the shared
    // empty list.
    if (lv == null) return NO_BOXES; long k = BlockPos.m_121882_(bx, by, bz); List<AABB> l = shapes.get(k);
    if (l == null) { BlockState st = lv.m_8055_(mp.m_122178_(bx, by, bz)); l = st.m_60795_() ? NO_BOXES : st.m_60812_(lv, mp).m_83299_(); shapes.put(k, l); }
    return l;
  }

  private AABB inBox(double wx, double wy, double wz) {
    int bx = Mth.m_14107_(wx), by = Mth.m_14107_(wy), bz = Mth.m_14107_(wz);
    double lx = wx - bx, ly = wy - by, lz = wz - bz;
    // Strict bounds, so a point exactly on a face is outside; the matching box is returned moved
    // into world coordinates.
    for (AABB a : boxes(bx, by, bz)) if (lx > a.f_82288_ && lx < a.f_82291_ && ly > a.f_82289_ && ly < a.f_82292_ && lz > a.f_82290_ && lz < a.f_82293_) return a.m_82386_(bx, by, bz);
    return null;
  }

  // Surface height under a world point, or NaN when the point sits inside a wall
  float groundAt(double wx, double wy, double wz) {
    // Inside a box, the top is followed up through at most four stacked boxes, and deep is how far
    // the point sits under it.
    AABB a; if ((a = inBox(wx, wy, wz)) != null) {
      double top = a.f_82292_;
      for (int i = 0; i < 4; i++) { AABB on = inBox(wx, top + 0.01, wz); if (on == null) break; top = on.f_82292_; }
      double deep = top - wy;
      // Deeper than 0.7, the point is in a wall (NaN) if it is past BURIED, the top is over 0.75
      // above floorY, or any wall exit exists; otherwise it steps up onto the top.
      if (deep > WALL) return (deep > BURIED || top > floorY + 0.75 || wallOut(wx, wy, wz) != null) ? Float.NaN : (float) top;
      // For a middle depth, a sideways exit shorter than half the depth means wall: a point 0.6
      // under a block top with a 0.2 side exit gets NaN.
      if (deep > Math.max(0.15f, 0.06f * reach)) {
        float[] side = wallOut(wx, wy, wz);
        if (side != null && side[1] == 0 && side[3] < 0.5 * deep) return Float.NaN;
      }
      return (float) top;
    }
    // Outside any box, the highest box top at or below the point in its column is searched over
    // five block layers; with none the result is wy − 64.
    int bx = Mth.m_14107_(wx), bz = Mth.m_14107_(wz); double lx = wx - bx, lz = wz - bz;
    for (int by = Mth.m_14107_(wy), y0 = by; by >= y0 - 4; by--) {
      double best = -Double.MAX_VALUE;
      for (AABB b : boxes(bx, by, bz)) if (lx >= b.f_82288_ && lx <= b.f_82291_ && lz >= b.f_82290_ && lz <= b.f_82293_ && by + b.f_82292_ <= wy + 1.0e-4) best = Math.max(best, by + b.f_82292_);
      if (best > -Double.MAX_VALUE) return (float) best;
    }
    return (float) wy - 64;
  }

  // Shortest way out of the box holding the point as {nx, ny, nz, depth}, or null
  private float[] wallOut(double wx, double wy, double wz) {
    // Only side faces and the bottom face are tried, so the normal never points up; e puts each
    // probe 0.02 past the face.
    AABB a = inBox(wx, wy, wz); if (a == null) return null;
    float[] out = null; double best = 0.75; double e = 0.02;
    double[][] faces = { { wx - a.f_82288_, -1, 0, 0, a.f_82288_ - e, wy, wz }, { a.f_82291_ - wx, 1, 0, 0, a.f_82291_ + e, wy, wz },
        { wz - a.f_82290_, 0, 0, -1, wx, wy, a.f_82290_ - e }, { a.f_82293_ - wz, 0, 0, 1, wx, wy, a.f_82293_ + e },
        { wy - a.f_82289_, 0, -1, 0, wx, a.f_82289_ - e, wz } };
    // The nearest face under 0.75 whose probe lands in free space wins.
    for (double[] f : faces) if (f[0] < best && inBox(f[4], f[5], f[6]) == null) { best = f[0]; out = new float[] { (float) f[1], (float) f[2], (float) f[3], (float) f[0] }; }
    if (out == null) for (double[] f : faces) {
      // If no near face is free, each direction is marched in 0.1 steps up to BURIED, and the
      // shortest way found wins; null means the point is buried on every side.
      double d = f[0] + e;
      while (d < BURIED && inBox(wx + f[1] * d, wy + f[2] * d, wz + f[3] * d) != null) d += 0.1;
      if (d < BURIED && (out == null || d < out[3])) out = new float[] { (float) f[1], (float) f[2], (float) f[3], (float) d };
    }
    return out;
  }

  /**
   * One pass of sequential impulses for wall points, on unit mass: a normal impulse that never
   * pulls, then friction.
   */
  private void walls(Matrix3f iw, float dt, int n) {
    for (int i = 0; i < n; i++) {
      if (!wall[i]) continue; int o = i * 3;
      float rx = rw[o], ry = rw[o + 1], rz = rw[o + 2], nx = wn[o], ny = wn[o + 1], nz = wn[o + 2];
      float vx = v.x + w.y * rz - w.z * ry, vy = v.y + w.z * rx - w.x * rz, vz = v.z + w.x * ry - w.y * rx;
      float vn = vx * nx + vy * ny + vz * nz;
      Vector3f ta = iw.transform(new Vector3f(ry * nz - rz * ny, rz * nx - rx * nz, rx * ny - ry * nx));
      // kn is 1 + n·((I⁻¹(r×n))×r), the inverse effective mass along the normal at the contact.
      float kn = 1 + ((ta.y * rz - ta.z * ry) * nx + (ta.z * rx - ta.x * rz) * ny + (ta.x * ry - ta.y * rx) * nz);
      // The push-out speed is 0.25 of depth beyond 0.01 per dt, capped at 0.05; incoming speed
      // over 0.15 bounces back at 0.25 of it.
      float bias = Math.min(0.05f, Math.max(0, wdep[i] - 0.01f) * 0.25f / dt);
      float bounce = wv0[i] < -0.15f ? -0.25f * wv0[i] : 0;
      float dj = (Math.max(bias, bounce) - vn) / kn, nj = Math.max(0, wj[i] + dj); dj = nj - wj[i]; wj[i] = nj;
      if (dj != 0) { v.add(nx * dj, ny * dj, nz * dj); w.add(ta.x * dj, ta.y * dj, ta.z * dj); }
      vx = v.x + w.y * rz - w.z * ry; vy = v.y + w.z * rx - w.x * rz; vz = v.z + w.x * ry - w.y * rx;
      vn = vx * nx + vy * ny + vz * nz;
      float tx = vx - vn * nx, ty = vy - vn * ny, tz = vz - vn * nz, vt = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
      if (vt < 1.0e-6f) continue; tx /= vt; ty /= vt; tz /= vt;
      Vector3f tb = iw.transform(new Vector3f(ry * tz - rz * ty, rz * tx - rx * tz, rx * ty - ry * tx));
      float kt = 1 + ((tb.y * rz - tb.z * ry) * tx + (tb.z * rx - tb.x * rz) * ty + (tb.x * ry - tb.y * rx) * tz);
      float d = -vt / kt;
      float fx = wf[o] + d * tx, fy = wf[o + 1] + d * ty, fz = wf[o + 2] + d * tz;
      // Friction is limited to 0.15 of the normal impulse while held and 0.6 otherwise, so a held
      // body slides along walls more easily.
      float lim = (heldNow ? 0.15f : 0.6f) * wj[i], fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
      if (fl > lim) { float k = lim / Math.max(1e-9f, fl); fx *= k; fy *= k; fz *= k; }
      float ix = fx - wf[o], iy = fy - wf[o + 1], iz = fz - wf[o + 2]; wf[o] = fx; wf[o + 1] = fy; wf[o + 2] = fz;
      if (ix != 0 || iy != 0 || iz != 0) {
        v.add(ix, iy, iz);
        w.add(iw.transform(new Vector3f(ry * iz - rz * iy, rz * ix - rx * iz, rx * iy - ry * ix)));
      }
    }
  }

  private void unwall() {
    // Only the deepest exit over 0.06 is used; the body moves 60% of (depth − 0.04), so depth 0.3
    // moves it 0.156, and velocity into the wall is removed.
    Vector3f r = new Vector3f(); float best = 0.06f; float[] way = null;
    for (int i = 0; i < np; i++) {
      int o = i * 3; q.transform(r.set(pr[o], pr[o + 1], pr[o + 2]));
      double wx = x + r.x, wy = y + r.y, wz = z + r.z;
      if (!Float.isNaN(groundAt(wx, wy, wz))) continue;
      float[] w = wallOut(wx, wy, wz);
      if (w != null && w[3] > best) { best = w[3]; way = w; }
    }
    if (way == null) return;
    float k = (best - 0.04f) * 0.6f; x += way[0] * k; y += way[1] * k; z += way[2] * k;
    float into = v.x * way[0] + v.y * way[1] + v.z * way[2];
    if (into < 0) v.sub(way[0] * into, way[1] * into, way[2] * into);
  }

  float floorAt(float wx, float wz) {
    int i = Mth.m_14143_(wx) - gx0, k = Mth.m_14143_(wz) - gz0;
    // Outside the grid the value falls back to floorY.
    if (i < 0 || k < 0 || i >= gw || k >= gh) return floorY;
    return tops[i * gh + k];
  }

  // Sequential impulses for ground and wall contacts over one sub-step
  private void solve(float dt, boolean first) {
    // Every point's impulses are reset here, so nothing carries over between sub-steps.
    Matrix3f iw = worldInertiaInv();
    Vector3f r = new Vector3f(), t = new Vector3f(); int n = np, active = 0, walls = 0;
    for (int i = 0; i < n; i++) {
      int o = i * 3; q.transform(r.set(pr[o], pr[o + 1], pr[o + 2])); rw[o] = r.x; rw[o + 1] = r.y; rw[o + 2] = r.z;
      double wx = x + r.x, wyd = y + r.y, wz = z + r.z; float wy = (float) wyd;
      float f = groundAt(wx, wyd, wz); jn[i] = 0; jtx[i] = 0; jtz[i] = 0;
      wall[i] = false; wj[i] = 0; wf[o] = 0; wf[o + 1] = 0; wf[o + 2] = 0;
      // A point inside a wall makes no ground contact and becomes a wall contact if an exit
      // exists.
      if (Float.isNaN(f)) {
        pen[i] = 0; on[i] = false;
        float[] wo = wallOut(wx, wyd, wz);
        if (wo != null) {
          wall[i] = true; wn[o] = wo[0]; wn[o + 1] = wo[1]; wn[o + 2] = wo[2]; wdep[i] = wo[3];
          wv0[i] = (v.x + w.y * r.z - w.z * r.y) * wo[0] + (v.y + w.z * r.x - w.x * r.z) * wo[1] + (v.z + w.x * r.y - w.y * r.x) * wo[2];
          // wallHit and wallAt keep the fastest wall impact of the tick.
          if (-wv0[i] > wallHit) { wallHit = -wv0[i]; wallAt.set((float) wx, wy, (float) wz); }
          walls++;
        }
      } else {
        // A ground contact counts from 0.02 above the surface down to BURIED below it.
        float p = f - wy; pen[i] = p; on[i] = p > -0.02f && p < BURIED;
        if (on[i]) { vn0[i] = v.y + (w.z * r.x - w.x * r.z); active++; }
      }
    }
    Arrays.fill(partJ, 0); Arrays.fill(sat, false); Arrays.fill(touched, false);
    // grounded depends only on ground contacts; with neither ground nor wall contacts the solve
    // ends early and load and carried keep their old values.
    contacts = active; grounded = active > 0; if (active == 0 && walls == 0) return;
    float cap0 = G * dt;
    for (int it = 0; it < ITER; it++) {
      if (walls > 0) walls(iw, dt, n);
      for (int i = 0; i < n; i++) {
      if (!on[i]) continue; int o = i * 3;
      float rx = rw[o], ry = rw[o + 1], rz = rw[o + 2]; int part = pp[i]; touched[part] = true;
      float vn = v.y + (w.z * rx - w.x * rz);
      // The normal is +y, so r × n is (−rz, 0, rx) and kn reduces to 1 + (t.z rx − t.x rz).
      t.set(-rz, 0, rx); iw.transform(t); float kn = 1 + (t.z * rx - t.x * rz);
      // Penetration beyond 0.005 is pushed out at 0.25 per dt, capped at 0.05: penetration 0.105
      // at dt 0.2 asks 0.125 and gets 0.05.
      float bias = Math.min(0.05f, Math.max(0, pen[i] - 0.005f) * 0.25f / dt);
      // Contacts that hit faster than 0.2 bounce back at 0.2 of their incoming speed.
      float bounce = vn0[i] < -0.2f ? -0.2f * vn0[i] : 0; float want = Math.max(bias, bounce);
      // Clamping the running total jn at zero, not each step, lets later passes undo earlier
      // impulse without the ground ever pulling.
      float dj = (want - vn) / kn; float nj = Math.max(0, jn[i] + dj); dj = nj - jn[i]; jn[i] = nj; partJ[part] += dj;
      if (dj != 0) { v.y += dj; w.x += t.x * dj; w.y += t.y * dj; w.z += t.z * dj; }
      float vx = v.x + (w.y * rz - w.z * ry), vz = v.z + (w.x * ry - w.y * rx), vt = (float) Math.sqrt(vx * vx + vz * vz);
      if (vt < 1.0e-6f) continue; float tx = vx / vt, tz = vz / vt;
      Vector3f u = new Vector3f(ry * tz, rz * tx - rx * tz, -ry * tx); iw.transform(u);
      float kt = 1 + ((u.y * rz - u.z * ry) * tx + (u.x * ry - u.y * rx) * tz), d = -vt / kt;
      // Tangential impulse is clamped to the friction limit MU·jn of the current normal impulse.
      float ox = jtx[i], oz = jtz[i], nx = ox + d * tx, nz = oz + d * tz, lim = MU * jn[i], nl = (float) Math.sqrt(nx * nx + nz * nz);
      if (nl > lim) { float k = lim / Math.max(1e-9f, nl); nx *= k; nz *= k; }
      float ix = nx - ox, iz = nz - oz; jtx[i] = nx; jtz[i] = nz;
      if (ix != 0 || iz != 0) { v.x += ix; v.z += iz; Vector3f a = iw.transform(new Vector3f(ry * iz, rz * ix - rx * iz, -ry * ix)); w.add(a); }
      }
    }
    // load adds up over all sub-steps, while carried shows only the last sub-step's touches.
    for (int j = 0; j < s.n; j++) { load[j] += partJ[j]; b.carried[j] = touched[j]; }
  }

  /**
   * Raises the body by the deepest ground penetration minus 0.035, at most 0.35 per tick, and
   * stops any fall; deepest 0.2 gives 0.165, and lowest records the resulting minimum clearance.
   */
  private void lift() {
    Vector3f r = new Vector3f(); float deepest = 0, low = Float.MAX_VALUE;
    for (int i = 0; i < np; i++) {
      int o = i * 3; q.transform(r.set(pr[o], pr[o + 1], pr[o + 2]));
      float f = groundAt(x + r.x, y + r.y, z + r.z); if (Float.isNaN(f)) continue; float p = f - (float) (y + r.y);
      if (p < BURIED) low = Math.min(low, -p); if (p > deepest && p < BURIED) deepest = p;
    }
    if (deepest > 0.035f) { float d = Math.min(deepest - 0.035f, 0.35f); y += d; if (v.y < 0) v.y = 0; low += d; }
    lowest = low == Float.MAX_VALUE ? 0 : low;
  }

  /**
   * Passes to the pose solver gravity, angular acceleration capped at 0.6 and linear acceleration
   * capped at 12, all in model axes, with linear values divided by px into model units and the
   * centre of mass as the pivot.
   */
  private void feel() {
    Quaternionf qi = new Quaternionf(q).conjugate();
    Vector3f g = bdirT.transform(qi.transform(new Vector3f(0, -1, 0))); g.normalize();
    b.grav[0] = g.x; b.grav[1] = g.y; b.grav[2] = g.z;
    Vector3f a = bdirT.transform(qi.transform(new Vector3f(angAcc))); float am = a.length();
    if (am > 0.6f) a.mul(0.6f / am); b.extA[0] = a.x; b.extA[1] = a.y; b.extA[2] = a.z;
    Vector3f l = bdirT.transform(qi.transform(new Vector3f(acc))).div(Math.max(1.0e-4f, px));
    float lm = l.length(); if (lm > 12f) l.mul(12f / lm); b.extL[0] = l.x; b.extL[1] = l.y; b.extL[2] = l.z;
    b.pivot[0] = comM.x; b.pivot[1] = comM.y; b.pivot[2] = comM.z;
  }

  public float frame(Matrix4f mw, float[] g, float[] alpha) {
    // The matrix has no horizontal move: it lifts by y − floorY, rotates about c0 and applies
    // bstd.
    mw.identity().translate(0, (float) (y - floorY), 0).rotate(q).translate(-c0.x, -c0.y, -c0.z).mul(bstd);
    g[0] = b.grav[0]; g[1] = b.grav[1]; g[2] = b.grav[2];
    alpha[0] = b.extA[0]; alpha[1] = b.extA[1]; alpha[2] = b.extA[2]; return 0;
  }

  /**
   * shoved is the per-tick push budget spent by shove(); tick() resets it to zero.
   */
  int limbWorst = -1; private float shoved;

  /**
   * Returns the deepest block penetration of any solid part's corners: slot 0 for parts that rest
   * on the ground themselves or through their owner, slot 1 for others, whose worst part goes into
   * limbWorst; where, when given, gets a readable note per slot.
   */
  float[] clip(ClientLevel level, String[] where) {
    MobReact.fk(b, dq, dt);
    float[] out = new float[2]; limbWorst = -1; Vector3f p = new Vector3f(); BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
    for (int i = 0; i < s.n; i++) {
      if (!solid(i)) continue;
      // Corners use the owner's forward kinematics transform; an owner out of range gives no
      // transform.
      int o = s.owner[i]; Quaternionf jq = o >= 0 && o < s.n ? dq[o] : null; Vector3f jt = o >= 0 && o < s.n ? dt[o] : null;
      int c = MobReact.corners(b, i, jq, jq == null ? null : jt, tmp);
      boolean rests = bear[i] >= 0 || (o >= 0 && o < s.n && bear[o] >= 0);
      for (int k = 0; k < c; k++) {
        bstd.transformPosition(p.set(tmp[k * 3], tmp[k * 3 + 1], tmp[k * 3 + 2])).sub(c0);
        q.transform(p).add((float) x, (float) y, (float) z);
        float dpt = depthIn(level, bp, p);
        int slot = rests ? 0 : 1;
        if (dpt > out[slot]) {
          out[slot] = dpt;
          if (slot == 1) limbWorst = i;
          if (where != null) where[slot] = String.format(Locale.ROOT, "%s %.2f into %s", s.names[i], dpt,
              BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(bp.m_122178_(
                  Mth.m_14143_(p.x), Mth.m_14143_(p.y), Mth.m_14143_(p.z))).m_60734_()).m_135815_());
        }
      }
    }
    return out;
  }

  /**
   * Returns how deep a point sits in the block at its position, taken as the shortest way out of
   * any box holding it.
   */
  static float depthIn(ClientLevel level, BlockPos.MutableBlockPos bp, Vector3f p) {
    int bx = Mth.m_14143_(p.x), by = Mth.m_14143_(p.y), bz = Mth.m_14143_(p.z);
    BlockState st = level.m_8055_(bp.m_122178_(bx, by, bz)); if (st.m_60795_()) return 0;
    VoxelShape sh = st.m_60812_(level, bp); if (sh.m_83281_()) return 0;
    double lx = p.x - bx, ly = p.y - by, lz = p.z - bz; float best = 0;
    for (AABB a : sh.m_83299_()) {
      if (lx <= a.f_82288_ || lx >= a.f_82291_ || ly <= a.f_82289_ || ly >= a.f_82292_ || lz <= a.f_82290_ || lz >= a.f_82293_) continue;
      // Faces flush against a full neighbour block are no way out
      double d = Double.MAX_VALUE;
      // A face flush with a full neighbour block is skipped as an exit.
      d = Math.min(d, a.f_82288_ <= 0.001 && full(level, bp, bx - 1, by, bz) ? Double.MAX_VALUE : lx - a.f_82288_);
      d = Math.min(d, a.f_82291_ >= 0.999 && full(level, bp, bx + 1, by, bz) ? Double.MAX_VALUE : a.f_82291_ - lx);
      d = Math.min(d, a.f_82289_ <= 0.001 && full(level, bp, bx, by - 1, bz) ? Double.MAX_VALUE : ly - a.f_82289_);
      d = Math.min(d, a.f_82292_ >= 0.999 && full(level, bp, bx, by + 1, bz) ? Double.MAX_VALUE : a.f_82292_ - ly);
      d = Math.min(d, a.f_82290_ <= 0.001 && full(level, bp, bx, by, bz - 1) ? Double.MAX_VALUE : lz - a.f_82290_);
      d = Math.min(d, a.f_82293_ >= 0.999 && full(level, bp, bx, by, bz + 1) ? Double.MAX_VALUE : a.f_82293_ - lz);
      // If every face is blocked, the nearest face counts anyway, so the depth stays finite.
      if (d == Double.MAX_VALUE) d = Math.min(Math.min(Math.min(lx - a.f_82288_, a.f_82291_ - lx), Math.min(ly - a.f_82289_, a.f_82292_ - ly)), Math.min(lz - a.f_82290_, a.f_82293_ - lz));
      best = Math.max(best, (float) d);
    }
    return best;
  }

  /**
   * True when the block is not empty and Block.m_49916_ holds for its collision shape.
   */
  private static boolean full(ClientLevel level, BlockPos.MutableBlockPos bp, int x, int y, int z) {
    BlockState st = level.m_8055_(bp.m_122178_(x, y, z));
    return !st.m_60795_() && Block.m_49916_(st.m_60812_(level, bp));
  }

  public void shove(float nx, float ny, float nz, float depth) {
    // Each call moves at most half of min(depth, 0.3), and all calls in a tick share a budget of
    // 0.15; depth 0.2 moves 0.1, then a second call moves 0.05.
    float k = Math.min(Math.min(depth, 0.3f) * 0.5f, 0.15f - shoved); if (k <= 0) return; shoved += k;
    // The vertical push never goes down, and velocity into the surface is removed.
    x += nx * k; y += Math.max(0, ny) * k; z += nz * k;
    float into = v.x * nx + v.y * ny + v.z * nz;
    if (into < 0) v.sub(nx * into, ny * into, nz * into);
  }

  /**
   * Point given relative to x, floorY and z: returns an up normal with the height gap to the
   * ground, or wallOut's exit, or null.
   */
  public float[] touch(float fx, float fy, float fz, float floor) {
    double wx = x + fx, wy = floorY + fy, wz = z + fz;
    float g = groundAt(wx, wy, wz);
    if (!Float.isNaN(g)) return new float[] { 0, 1, 0, (float) (g - wy) };
    return wallOut(wx, wy, wz);
  }

  Quaternionf turn(float partial, Quaternionf out) { return out.set(qo).slerp(q, partial); }

  double[] middle(float partial) {
    return new double[] { xo + (x - xo) * partial, yo + (y - yo) * partial, zo + (z - zo) * partial };
  }

  /**
   * The PoseStack steps are, in order: move to the blended centre relative to ex..ez, rotate, undo
   * c0, then turn by yaw; toStand of 1 or more fully blends toward the standing pose at the
   * entity.
   */
  void apply(PoseStack ps, float partial, double ex, double ey, double ez, float yaw, float toStand) {
    Quaternionf qi = turn(partial, new Quaternionf());
    double[] m = middle(partial);
    if (toStand > 0) {
      Quaternionf qs = new Quaternionf().rotationY(-yaw * DEG);
      Vector3f c = qs.transform(new Vector3f(c0));
      float k = Math.min(1, toStand);
      m[0] += (ex + c.x - m[0]) * k; m[1] += (ey + c.y - m[1]) * k; m[2] += (ez + c.z - m[2]) * k;
      qi.slerp(qs, k);
    }
    ps.m_85837_(m[0] - ex, m[1] - ey, m[2] - ez);
    ps.m_252781_(qi);
    ps.m_252880_(-c0.x, -c0.y, -c0.z);
    ps.m_252781_(new Quaternionf().rotationY(yaw * DEG));
  }

  Vector3f world(float mx, float my, float mz, Vector3f out) {
    bstd.transformPosition(out.set(mx, my, mz)).sub(c0); q.transform(out); return out.add((float) x, (float) y, (float) z);
  }
  Vector3f worldDir(Vector3f model, Vector3f out) { return q.transform(bdir.transform(out.set(model))); }
  Vector3f modelDir(Vector3f dw, Vector3f out) { return bdirT.transform(new Quaternionf(q).conjugate().transform(out.set(dw))); }
  Vector3f up(Vector3f out) { return q.transform(out.set(0, 1, 0)); }
  /**
   * resting() needs eight still ticks in a row.
   */
  boolean resting() { return still >= 8; }
  /**
   * 1 when the body's up axis points straight up, −1 when upside down.
   */
  float upright() { return q.transform(new Vector3f(0, 1, 0)).y; }
}
