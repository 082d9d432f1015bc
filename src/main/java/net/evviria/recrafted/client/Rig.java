/*
 * Reads a creature's skeleton out of its model. A Rig is made once per model (of) and lists the
 * model's parts, parents before children, as the model's ModelPart fields and their children hold
 * them. skel measures the rest pose into a Skel: each part's boxes, mass and centre in model space
 * (sixteenths of a block, y down), what kind of part it is, which parts are joints, and how the
 * joints hang together. A Snap keeps the part fields of one entity's pose with its body yaw;
 * copySnap hands a dying mob's pose to its corpse. All geometry is plain model-space math, so the
 * same Rig serves every entity drawn with that model. Each part carries a Hook ahead of its own
 * cubes: while an entity is drawn, the hook turns, curls and thins the part for that entity and
 * records its pose for LimbClient and BurnClient, leaving the model's fields as they were.
 */
package net.evviria.recrafted.client;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A model's parts and the skeleton measured from them. */
final class Rig {
    /** Part fields kept per part in a Snap: offset, rotation, scale. */
    static final int F = 9;

    private static final Map<EntityModel<?>, WeakReference<Rig>> RIGS = new WeakHashMap<>();
    /** Poses handed to corpses, by the corpse's id; the oldest go first. */
    private static final Map<Integer, Snap> SNAPS = new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, Snap> e) { return size() > 64; }
    };
    private static Field cubesField, childrenField;
    /** The entity being drawn, its partial tick and the rig of its renderer's model, from Pre to Post. */
    private static LivingEntity drawing;
    private static float drawPt;
    private static Rig drawn;

    final EntityModel<?> model;
    final ModelPart[] parts;
    final int n;
    /** Parent part of each part in the part tree, -1 at the top. */
    final int[] parent;
    final String[] names;
    /** Nothing could be measured: no parts, no solid part, or the model could not be read. */
    boolean broken;
    /** Measured on the first skel call; null before that. */
    Skel skel;
    /** Rigs of the models the renderer's layers draw over this one. */
    final List<Rig> layers = new ArrayList<>();
    /** For a layer rig: the part of the main rig each of its parts follows, -1 for none. */
    int[] link;
    private boolean layersRead;

    /** Marks a cube a Rig put into a part; it is not part of the creature's shape. */
    static final class Hook extends ModelPart.Cube {
        final Rig rig;
        final int i;

        Hook(Rig rig, int i) {
            super(0, 0, 0, 0, 0, 0, 0, 0, 0, false, 1, 1);
            this.rig = rig;
            this.i = i;
        }

        /** Draws nothing: poses its part for the entity being drawn, before the part's cubes and children. */
        @Override
        public void m_171332_(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay, float r, float g, float b, float a) {
            if (drawing != null) rig.draw(i, pose);
        }
    }

    /** One entity's pose: the part fields (F per part) and the body yaw it was taken at. */
    static final class Snap {
        final float[] f;
        final float yaw;

        Snap(float[] f, float yaw) {
            this.f = f;
            this.yaw = yaw;
        }
    }

    /**
     * The measured skeleton, per part unless noted. Kinds: 0 no shape, 1 core (the trunk), 2
     * head, 3 arm, 4 leg, 5 other massive part, 6 shell over another part (hat, jacket).
     */
    static final class Skel {
        int n, core = -1, supports;
        String[] names;
        byte[] kind;
        /** Rotates on its own; shells and shapeless parts do not. */
        boolean[] joint;
        /** The part a shell lies over, else the part itself. */
        int[] master;
        /** The joint that moves the part. */
        int[] owner;
        /** Parent joint of a joint (the core for top-level limbs), -1 for the core. */
        int[] jp;
        /** Joints, parents first, starting at the core. */
        int[] jorder;
        int[][] kids;
        /** Volume in cubic pixels; sm sums it over the parts a joint moves. */
        float[] mass, sm;
        /** Axis-aligned box (min xyz, max xyz), its eight oriented corners, the pivot and the centre of mass. */
        float[] box, obox, jm, com;
        /** Knee height of a leg (NaN without a knee) and the leg's length from its pivot. */
        float[] kneeY, legLen;
        float feetX, feetZ, ground, height;
    }

    private Rig(EntityModel<?> model, List<ModelPart> parts, List<Integer> parent, List<String> names) {
        this.model = model;
        this.parts = parts.toArray(new ModelPart[0]);
        this.n = this.parts.length;
        this.parent = parent.stream().mapToInt(Integer::intValue).toArray();
        this.names = names.toArray(new String[0]);
        this.broken = n == 0;
    }

    /** The rig of a model, made once; null for a null model. */
    static Rig of(EntityModel<?> model) {
        if (model == null) return null;
        synchronized (RIGS) {
            WeakReference<Rig> w = RIGS.get(model);
            Rig r = w == null ? null : w.get();
            if (r == null) {
                r = read(model);
                RIGS.put(model, new WeakReference<>(r));
            }
            return r;
        }
    }

    /** The rig of the model this entity is drawn with, or null when its renderer has none. */
    static Rig forEntity(LivingEntity le) {
        EntityRenderer<? super LivingEntity> r;
        try {
            r = Minecraft.m_91087_().m_91290_().m_114382_(le);
        } catch (RuntimeException ex) {
            return null;
        }
        if (!(r instanceof LivingEntityRenderer<?, ?> lr)) return null;
        Rig rig = of(lr.m_7200_());
        if (rig != null && !rig.layersRead) rig.readLayers(lr);
        return rig;
    }

    /** Whether the entity stands on legs that its rig can pose. */
    static boolean walks(LivingEntity le) {
        Rig rig = forEntity(le);
        Skel s = rig == null || rig.broken ? null : rig.skel(le);
        return s != null && s.supports > 0 && !le.m_20068_();
    }

    /** The skeleton, measured from the model's rest pose on the first call. */
    Skel skel(LivingEntity le) {
        if (skel == null && !broken) {
            try {
                skel = measure(rest());
            } catch (RuntimeException ex) {
                net.evviria.recrafted.RecraftedMoves.LOGGER.debug("Recrafted rig not measured: {}", ex.toString());
            }
            if (skel == null) broken = true;
        }
        return skel;
    }

    /** The entity's pose: the one a corpse was handed, else the model posed for it now; null while dying or when the model throws. */
    Snap snap(LivingEntity le) {
        synchronized (SNAPS) {
            Snap s = SNAPS.get(le.m_19879_());
            if (s != null) return s;
        }
        return le.f_20919_ > 0 ? null : capture(le);
    }

    /** Hands the pose of the entity with one id to the entity with another, for good. */
    static void copySnap(int fromId, int toId) {
        Minecraft mc = Minecraft.m_91087_();
        Snap s;
        synchronized (SNAPS) {
            s = SNAPS.get(fromId);
        }
        if (s == null && mc.f_91073_ != null && mc.f_91073_.m_6815_(fromId) instanceof LivingEntity le) {
            Rig rig = forEntity(le);
            s = rig == null ? null : rig.capture(le);
        }
        if (s == null) return;
        synchronized (SNAPS) {
            SNAPS.put(toId, s);
        }
    }

    /**
     * Model space (pixels) to world offsets from the entity's feet, as the living renderer draws:
     * turned by the body yaw (the snapshot's when given), flipped and lowered by 1.501 blocks.
     */
    Matrix4f modelToWorld(LivingEntity le, Snap snap, Matrix4f out) {
        float yaw = snap != null ? snap.yaw : le.f_20883_;
        return out.rotationY((180f - yaw) * (float) Math.PI / 180f).scale(-1f, -1f, 1f).translate(0, -1.501f, 0).scale(1f / 16f);
    }

    /** Before a living entity is drawn: the hooks of its model's rig and layers act for it until Post. */
    static void drawing(RenderLivingEvent.Pre<?, ?> e) {
        synchronized (RIGS) {
            WeakReference<Rig> w = RIGS.get(e.getRenderer().m_7200_());
            drawn = w == null ? null : w.get();
        }
        drawing = drawn == null ? null : e.getEntity();
        drawPt = e.getPartialTick();
    }

    static void done(RenderLivingEvent.Post<?, ?> e) {
        drawing = null;
        drawn = null;
    }

    /**
     * Part i as it is drawn for the entity being drawn; pose is the part's own, before its cubes
     * and children. A layer part stands for the main part it is linked to. Its rotation takes the
     * limb, burn and fall (or corpse) warps added to it, then the reaction's th turns it about its
     * pivot in its parent's frame, as MobReact.fk does; a burnt corpse curls it in its own frame
     * and char thins it along its own axes. A part gone with a severed arm collapses. The main
     * rig's parts are recorded as drawn.
     */
    private void draw(int i, PoseStack.Pose pose) {
        LivingEntity le = drawing;
        Rig main = drawn;
        int j = this == main ? i : link != null && main.layers.contains(this) ? link[i] : -1;
        Skel s = j < 0 ? null : main.skel(le);
        if (s == null) return;
        // A shell turns with its master, unless it hangs below a part that already took that turn.
        int k = follows(s, i);
        for (int p = parent[i]; k >= 0 && p >= 0; p = parent[p]) if (follows(s, p) == k) k = -1;
        if (k >= 0) {
            ModelPart p = parts[i];
            Vector3f th = new Vector3f();
            LimbClient.theta(le, s, k, p, drawPt, th);
            BurnClient.theta(le, s, k, p, drawPt, th);
            warp(le, s, k, p, th);
            Quaternionf turn = new Quaternionf().rotationZYX(p.f_104205_, p.f_104204_, p.f_104203_).conjugate()
                    .mul(MobReact.turn(le, s, k))
                    .mul(new Quaternionf().rotationZYX(p.f_104205_ + th.z, p.f_104204_ + th.y, p.f_104203_ + th.x));
            pose.m_252922_().rotate(turn);
            pose.m_252943_().rotate(turn);
            BurnClient.bend(le, main, k, pose);
        }
        float[] thin = BurnClient.thin(le, main, j);
        if (thin != null) {
            pose.m_252922_().scale(thin[0], thin[1], thin[2]);
            pose.m_252943_().scale(1 / thin[0], 1 / thin[1], 1 / thin[2]);
        }
        // A severed arm and the parts hanging off it are left off the body: they collapse to a point.
        if (LimbClient.gone(le, s, j)) {
            pose.m_252922_().scale(0f);
            if (this == main) LimbClient.armsHidden++;
        }
        if (this == main) LimbClient.capture(le, i, pose);
    }

    /** The main joint whose turn part i of this rig takes: a joint its own, a shell its master's; -1 for none. */
    private int follows(Skel s, int i) {
        int j = this == drawn ? i : link[i];
        return j < 0 ? -1 : s.joint[j] ? j : s.kind[j] == 6 ? s.owner[j] : -1;
    }

    /**
     * A ragdoll corpse's whole rotations (the trunk upright), else a toppling humanoid's limb
     * offsets: arms pitch and spread, legs apart, head pitch, legs pitch; added to th for joint k.
     */
    private static void warp(LivingEntity le, Skel s, int k, ModelPart p, Vector3f th) {
        // +x is the mob's left.
        boolean left = s.com[k * 3] > 0;
        Ragdoll.Pose c = MobCorpses.pose(le);
        if (c != null) {
            float[] a = switch (s.kind[k]) {
                case 1 -> new float[3];
                case 2 -> new float[] { c.headX, c.headY, c.headZ };
                case 3 -> left ? new float[] { c.lArmX, c.lArmY, c.lArmZ } : new float[] { c.rArmX, c.rArmY, c.rArmZ };
                case 4 -> left ? new float[] { c.lLegX, c.lLegY, c.lLegZ } : new float[] { c.rLegX, c.rLegY, c.rLegZ };
                default -> null;
            };
            if (a != null) th.add(a[0] - p.f_104203_, a[1] - p.f_104204_, a[2] - p.f_104205_);
            return;
        }
        float[] o = MobFall.limbs(le, drawPt);
        if (o == null) return;
        float side = left ? 1f : -1f;
        switch (s.kind[k]) {
            case 2 -> th.x += o[3];
            case 3 -> { th.x += o[0]; th.z -= side * o[1]; }
            case 4 -> th.x += o[4] + side * o[2];
            default -> { }
        }
    }

    /** The part's cubes as the model holds them (hooks included). */
    static List<ModelPart.Cube> cubesOf(ModelPart p) {
        try {
            @SuppressWarnings("unchecked")
            List<ModelPart.Cube> l = (List<ModelPart.Cube>) partField(true).get(p);
            return l == null ? List.of() : Collections.unmodifiableList(l);
        } catch (IllegalAccessException ex) {
            return List.of();
        }
    }

    /** The part's own cubes, without hooks. */
    List<ModelPart.Cube> real(int i) {
        List<ModelPart.Cube> out = new ArrayList<>();
        for (ModelPart.Cube c : cubesOf(parts[i])) if (!(c instanceof Hook)) out.add(c);
        return out;
    }

    /** The part fields as the model holds them now. */
    float[] fieldsNow() {
        float[] f = new float[n * F];
        for (int i = 0; i < n; i++) {
            ModelPart p = parts[i];
            int o = i * F;
            f[o] = p.f_104200_; f[o + 1] = p.f_104201_; f[o + 2] = p.f_104202_;
            f[o + 3] = p.f_104203_; f[o + 4] = p.f_104204_; f[o + 5] = p.f_104205_;
            f[o + 6] = p.f_233553_; f[o + 7] = p.f_233554_; f[o + 8] = p.f_233555_;
        }
        return f;
    }

    /**
     * Each part's place in model space for the given fields: a cube point c lands at t + q c.
     * Parents are placed first, so a child carries its parent's turn; part scales are left out.
     */
    void pose(float[] f, Quaternionf[] q, Vector3f[] t) {
        for (int i = 0; i < n; i++) {
            int o = i * F;
            Quaternionf lq = new Quaternionf().rotationZYX(f[o + 5], f[o + 4], f[o + 3]);
            Vector3f lt = new Vector3f(f[o], f[o + 1], f[o + 2]);
            int p = parent[i];
            if (p < 0) {
                q[i].set(lq);
                t[i].set(lt);
            } else {
                t[i].set(q[p].transform(lt)).add(t[p]);
                q[i].set(q[p]).mul(lq);
            }
        }
    }

    // ---- reading the model --------------------------------------------------------------------

    private static Field partField(boolean cubes) {
        if (cubesField == null) {
            for (Field f : ModelPart.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (List.class.isAssignableFrom(f.getType())) cubesField = f;
                else if (Map.class.isAssignableFrom(f.getType())) childrenField = f;
            }
            if (cubesField == null || childrenField == null) throw new IllegalStateException("ModelPart has no cube list or child map");
            cubesField.setAccessible(true);
            childrenField.setAccessible(true);
        }
        return cubes ? cubesField : childrenField;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ModelPart> children(ModelPart p) {
        try {
            Map<String, ModelPart> m = (Map<String, ModelPart>) partField(false).get(p);
            return m == null ? Map.of() : m;
        } catch (IllegalAccessException ex) {
            return Map.of();
        }
    }

    /** The model's ModelPart fields, superclass fields first, each with its children below it. */
    private static Rig read(EntityModel<?> model) {
        List<ModelPart> parts = new ArrayList<>();
        List<Integer> parent = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try {
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = model.getClass(); c != null && c != Object.class; c = c.getSuperclass()) chain.add(0, c);
            Map<ModelPart, Integer> seen = new IdentityHashMap<>();
            // A field that is also some other field's child keeps the child's place and name.
            List<ModelPart> tops = new ArrayList<>();
            List<String> topNames = new ArrayList<>();
            for (Class<?> c : chain) for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType() != ModelPart.class) continue;
                f.setAccessible(true);
                ModelPart p = (ModelPart) f.get(model);
                if (p != null) { tops.add(p); topNames.add(f.getName()); }
            }
            Map<ModelPart, Boolean> nested = new IdentityHashMap<>();
            for (ModelPart p : tops) markBelow(p, nested);
            for (int i = 0; i < tops.size(); i++)
                if (!nested.containsKey(tops.get(i))) add(tops.get(i), topNames.get(i), -1, parts, parent, names, seen);
        } catch (IllegalAccessException | RuntimeException ex) {
            net.evviria.recrafted.RecraftedMoves.LOGGER.debug("Recrafted rig not read: {}", ex.toString());
            parts.clear();
            parent.clear();
            names.clear();
        }
        Rig rig = new Rig(model, parts, parent, names);
        for (int i = 0; i < rig.n; i++) rig.hook(i);
        return rig;
    }

    /** Puts a Hook ahead of part i's own cubes, so that it poses the part before they draw. */
    private void hook(int i) {
        List<ModelPart.Cube> l = new ArrayList<>(cubesOf(parts[i]));
        l.add(0, new Hook(this, i));
        try {
            partField(true).set(parts[i], l);
        } catch (IllegalAccessException ex) {
            net.evviria.recrafted.RecraftedMoves.LOGGER.debug("Recrafted rig hook not placed: {}", ex.toString());
        }
    }

    private static void markBelow(ModelPart p, Map<ModelPart, Boolean> nested) {
        for (ModelPart c : children(p).values()) if (nested.put(c, true) == null) markBelow(c, nested);
    }

    private static void add(ModelPart p, String name, int up, List<ModelPart> parts, List<Integer> parent,
                            List<String> names, Map<ModelPart, Integer> seen) {
        if (seen.containsKey(p)) return;
        int i = parts.size();
        seen.put(p, i);
        parts.add(p);
        parent.add(up);
        names.add(name);
        for (Map.Entry<String, ModelPart> e : children(p).entrySet()) add(e.getValue(), e.getKey(), i, parts, parent, names, seen);
    }

    /** Layer models follow the main model's parts; each layer part is linked to the main part at its pivot. */
    private void readLayers(LivingEntityRenderer<?, ?> r) {
        layersRead = true;
        List<?> ls;
        try {
            ls = net.minecraftforge.fml.util.ObfuscationReflectionHelper.getPrivateValue(LivingEntityRenderer.class, r, "f_115291_");
        } catch (RuntimeException ex) {
            return;
        }
        if (ls == null) return;
        float[] mine = rest();
        for (Object layer : ls) {
            for (Class<?> c = layer.getClass(); c != null && c != Object.class; c = c.getSuperclass()) for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !EntityModel.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    Rig lr = of((EntityModel<?>) f.get(layer));
                    if (lr == null || lr == this || lr.broken || layers.contains(lr)) continue;
                    lr.link = lr.linkTo(this, mine);
                    layers.add(lr);
                } catch (IllegalAccessException | RuntimeException ex) {
                    // a layer that cannot be read is left out
                }
            }
        }
    }

    /** For each of this rig's parts, the main rig's part with the same name or, failing that, the nearest pivot within a pixel. */
    private int[] linkTo(Rig main, float[] mainRest) {
        float[] mine = rest();
        int[] l = new int[n];
        for (int i = 0; i < n; i++) {
            l[i] = -1;
            float best = 1f;
            for (int j = 0; j < main.n; j++) {
                if (names[i].equals(main.names[j])) { l[i] = j; break; }
                float d = Math.abs(mine[i * F] - mainRest[j * F]) + Math.abs(mine[i * F + 1] - mainRest[j * F + 1])
                        + Math.abs(mine[i * F + 2] - mainRest[j * F + 2]);
                if (d < best) { best = d; l[i] = j; }
            }
        }
        return l;
    }

    /** The part fields of the model's rest pose; the model is left as it was. */
    private float[] rest() {
        float[] now = fieldsNow();
        for (ModelPart p : parts) p.m_233569_();
        float[] r = fieldsNow();
        put(now);
        return r;
    }

    private void put(float[] f) {
        for (int i = 0; i < n; i++) {
            ModelPart p = parts[i];
            int o = i * F;
            p.f_104200_ = f[o]; p.f_104201_ = f[o + 1]; p.f_104202_ = f[o + 2];
            p.f_104203_ = f[o + 3]; p.f_104204_ = f[o + 4]; p.f_104205_ = f[o + 5];
            p.f_233553_ = f[o + 6]; p.f_233554_ = f[o + 7]; p.f_233555_ = f[o + 8];
        }
    }

    /** The model posed for the entity as its renderer would at the end of this tick. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Snap capture(LivingEntity le) {
        if (broken || n == 0) return null;
        float[] was = fieldsNow();
        try {
            EntityModel m = model;
            float limbSpeed = le.m_20159_() ? 0 : Math.min(1f, le.f_267362_.m_267711_(1f));
            float limbPos = le.m_20159_() ? 0 : le.f_267362_.m_267590_(1f);
            m.m_6839_(le, limbPos, limbSpeed, 1f);
            m.m_6973_(le, limbPos, limbSpeed, le.f_19797_ + 1f, Mth.m_14177_(le.f_20885_ - le.f_20883_), le.m_146909_());
            return new Snap(fieldsNow(), le.f_20883_);
        } catch (RuntimeException ex) {
            return null;
        } finally {
            put(was);
        }
    }

    // ---- measuring ------------------------------------------------------------------------------

    private Skel measure(float[] f) {
        Skel s = new Skel();
        s.n = n;
        s.names = names.clone();
        s.kind = new byte[n];
        s.joint = new boolean[n];
        s.master = new int[n];
        s.owner = new int[n];
        s.jp = new int[n];
        s.kids = new int[n][];
        s.mass = new float[n];
        s.sm = new float[n];
        s.box = new float[n * 6];
        s.obox = new float[n * 24];
        s.jm = new float[n * 3];
        s.com = new float[n * 3];
        s.kneeY = new float[n];
        s.legLen = new float[n];
        java.util.Arrays.fill(s.kneeY, Float.NaN);
        Quaternionf[] q = new Quaternionf[n];
        Vector3f[] t = new Vector3f[n];
        for (int i = 0; i < n; i++) { q[i] = new Quaternionf(); t[i] = new Vector3f(); }
        pose(f, q, t);

        boolean[] solid = new boolean[n];
        Vector3f c = new Vector3f();
        for (int i = 0; i < n; i++) {
            s.master[i] = i;
            s.jm[i * 3] = t[i].x; s.jm[i * 3 + 1] = t[i].y; s.jm[i * 3 + 2] = t[i].z;
            List<ModelPart.Cube> cubes = real(i);
            if (cubes.isEmpty()) { s.box[i * 6] = s.box[i * 6 + 3] = t[i].x; s.box[i * 6 + 1] = s.box[i * 6 + 4] = t[i].y; s.box[i * 6 + 2] = s.box[i * 6 + 5] = t[i].z; continue; }
            // The union of the cubes in the part's own frame, then its corners in model space.
            float[] lo = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE }, hi = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
            float m = 0, cx = 0, cy = 0, cz = 0;
            for (ModelPart.Cube cu : cubes) {
                lo[0] = Math.min(lo[0], cu.f_104335_); lo[1] = Math.min(lo[1], cu.f_104336_); lo[2] = Math.min(lo[2], cu.f_104337_);
                hi[0] = Math.max(hi[0], cu.f_104338_); hi[1] = Math.max(hi[1], cu.f_104339_); hi[2] = Math.max(hi[2], cu.f_104340_);
                // Flat cubes still weigh a little: each side counts as at least a pixel.
                float v = Math.max(1f, cu.f_104338_ - cu.f_104335_) * Math.max(1f, cu.f_104339_ - cu.f_104336_)
                        * Math.max(1f, cu.f_104340_ - cu.f_104337_);
                q[i].transform(c.set((cu.f_104335_ + cu.f_104338_) * 0.5f, (cu.f_104336_ + cu.f_104339_) * 0.5f,
                        (cu.f_104337_ + cu.f_104340_) * 0.5f)).add(t[i]);
                m += v; cx += c.x * v; cy += c.y * v; cz += c.z * v;
            }
            s.mass[i] = m;
            s.com[i * 3] = cx / m; s.com[i * 3 + 1] = cy / m; s.com[i * 3 + 2] = cz / m;
            float[] bl = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE }, bh = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
            for (int k = 0; k < 8; k++) {
                q[i].transform(c.set((k & 1) == 0 ? lo[0] : hi[0], (k & 2) == 0 ? lo[1] : hi[1], (k & 4) == 0 ? lo[2] : hi[2])).add(t[i]);
                s.obox[i * 24 + k * 3] = c.x; s.obox[i * 24 + k * 3 + 1] = c.y; s.obox[i * 24 + k * 3 + 2] = c.z;
                bl[0] = Math.min(bl[0], c.x); bl[1] = Math.min(bl[1], c.y); bl[2] = Math.min(bl[2], c.z);
                bh[0] = Math.max(bh[0], c.x); bh[1] = Math.max(bh[1], c.y); bh[2] = Math.max(bh[2], c.z);
            }
            for (int a = 0; a < 3; a++) { s.box[i * 6 + a] = bl[a]; s.box[i * 6 + 3 + a] = bh[a]; }
            solid[i] = true;
        }

        // Shells: a part on the same pivot whose box holds another's and is at most 2.5 times its size.
        for (int i = 0; i < n; i++) {
            if (!solid[i]) continue;
            for (int m = 0; m < n; m++) {
                if (m == i || !solid[m] || s.kind[m] == 6) continue;
                if (dist(s.jm, i, m) > 0.6f || !holds(s.box, i, m)) continue;
                float vi = vol(s.box, i), vm = vol(s.box, m);
                if (vi > 2.5f * vm || vi < vm || vi == vm && i < m) continue;
                s.kind[i] = 6;
                s.master[i] = m;
                s.mass[i] = 0;
                break;
            }
        }

        // The ground is the lowest box bottom (y grows down). The core is the trunk: the heaviest
        // part whose box holds the whole body's centre of mass, else the part nearest it (a big
        // head can outweigh the trunk, but the limbs balance around the trunk).
        float top = Float.MAX_VALUE, tot = 0;
        s.ground = -Float.MAX_VALUE;
        Vector3f all = new Vector3f();
        for (int i = 0; i < n; i++) {
            if (!solid[i] || s.kind[i] == 6) continue;
            s.ground = Math.max(s.ground, s.box[i * 6 + 4]);
            top = Math.min(top, s.box[i * 6 + 1]);
            tot += s.mass[i];
            all.add(s.com[i * 3] * s.mass[i], s.com[i * 3 + 1] * s.mass[i], s.com[i * 3 + 2] * s.mass[i]);
        }
        if (tot <= 0) return null;
        all.div(tot);
        float near = Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            if (!solid[i] || s.kind[i] == 6) continue;
            float d = 0;
            for (int a = 0; a < 3; a++) {
                float v = all.get(a);
                d += Math.max(0, Math.max(s.box[i * 6 + a] - v, v - s.box[i * 6 + 3 + a]) - 0.5f);
            }
            if (d < near || d == near && s.mass[i] > s.mass[s.core]) { near = d; s.core = i; }
        }
        s.height = s.ground - top;
        int core = s.core;
        s.kind[core] = 1;

        int head = -1;
        float fx = 0, fz = 0;
        for (int i = 0; i < n; i++) {
            if (!solid[i] || i == core || s.kind[i] == 6) continue;
            float h = s.box[i * 6 + 4] - s.box[i * 6 + 1];
            float w = Math.max(s.box[i * 6 + 3] - s.box[i * 6], s.box[i * 6 + 5] - s.box[i * 6 + 2]);
            boolean hangs = s.box[i * 6 + 1] >= s.jm[i * 3 + 1] - 3f;
            if (hangs && s.box[i * 6 + 4] >= s.ground - 1.5f && h >= 2f) {
                // A leg: hangs from its pivot down to the ground.
                s.kind[i] = 4;
                s.supports++;
                s.legLen[i] = s.box[i * 6 + 4] - s.jm[i * 3 + 1];
                if (s.legLen[i] >= 4f) s.kneeY[i] = s.jm[i * 3 + 1] + s.legLen[i] * 0.5f;
                fx += (s.box[i * 6] + s.box[i * 6 + 3]) * 0.5f;
                fz += (s.box[i * 6 + 2] + s.box[i * 6 + 5]) * 0.5f;
            } else if (hangs && h >= 1.5f * w && s.jm[i * 3 + 1] >= s.box[core * 6 + 1] - 2f
                    && s.jm[i * 3 + 1] <= s.box[core * 6 + 4]) {
                // An arm: hangs from a pivot along the trunk without reaching the ground.
                s.kind[i] = 3;
            } else if ((s.com[i * 3 + 1] < s.box[core * 6 + 1] + 1f || s.com[i * 3 + 2] < s.box[core * 6 + 2] + 1f)
                    && s.mass[i] >= 0.05f * s.mass[core] && (head < 0 || s.mass[i] > s.mass[head])) {
                // The head: the heaviest part above the trunk's top or ahead of its front.
                if (head >= 0) s.kind[head] = 5;
                head = i;
                s.kind[i] = 2;
            } else {
                s.kind[i] = 5;
            }
        }
        s.feetX = s.supports > 0 ? fx / s.supports : s.com[core * 3];
        s.feetZ = s.supports > 0 ? fz / s.supports : s.com[core * 3 + 2];

        // Joints hang off the nearest joint above them in the part tree, or off the core.
        List<Integer> kids = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            s.joint[i] = solid[i] && s.kind[i] != 6;
            kids.clear();
            for (int j = 0; j < n; j++) if (parent[j] == i) kids.add(j);
            s.kids[i] = kids.stream().mapToInt(Integer::intValue).toArray();
        }
        for (int i = 0; i < n; i++) {
            int p = parent[i];
            while (p >= 0 && !s.joint[p]) p = parent[p];
            if (s.joint[i]) s.jp[i] = i == core ? -1 : p >= 0 ? p : core;
            else s.jp[i] = -1;
            s.owner[i] = s.joint[i] ? i : s.kind[i] == 6 ? s.master[i] : p >= 0 ? p : core;
        }
        for (int i = 0; i < n; i++) if (s.kind[i] == 6) s.owner[i] = s.owner[s.master[i]];
        for (int i = 0; i < n; i++) if (s.mass[i] > 0 && s.kind[i] != 6) s.sm[s.owner[i]] += s.mass[i];

        List<Integer> order = new ArrayList<>();
        order.add(core);
        for (int k = 0; k < order.size(); k++)
            for (int j = 0; j < n; j++) if (s.joint[j] && s.jp[j] == order.get(k)) order.add(j);
        s.jorder = order.stream().mapToInt(Integer::intValue).toArray();
        return s;
    }

    private static float dist(float[] v, int a, int b) {
        return Math.abs(v[a * 3] - v[b * 3]) + Math.abs(v[a * 3 + 1] - v[b * 3 + 1]) + Math.abs(v[a * 3 + 2] - v[b * 3 + 2]);
    }

    /** Box a holds box b, with a twentieth of a pixel to spare. */
    private static boolean holds(float[] box, int a, int b) {
        for (int k = 0; k < 3; k++)
            if (box[a * 6 + k] > box[b * 6 + k] + 0.05f || box[a * 6 + 3 + k] < box[b * 6 + 3 + k] - 0.05f) return false;
        return true;
    }

    private static float vol(float[] box, int i) {
        return Math.max(1f, box[i * 6 + 3] - box[i * 6]) * Math.max(1f, box[i * 6 + 4] - box[i * 6 + 1])
                * Math.max(1f, box[i * 6 + 5] - box[i * 6 + 2]);
    }
}
