// Stand-in for Minecraft's Camera: real position and rotation set up from the viewed entity each frame; not the real game.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private static final float DEG = (float) Math.PI / 180f;

    private Level level;
    private Entity entity;
    private boolean detached;
    private Vec3 position = new Vec3(0, 0, 0);
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);

    /**
     * Unlike the game's camera, this setup has no sleeping-entity case, where the game faces the
     * sleeper along its bed and lifts the view. It also takes the eye position straight from the
     * entity rather than easing between old and new eye heights.
     */
    public void m_90575_(Level level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        m_90572_(Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_()),
                Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_()));
        Vec3 eye = entity.m_20299_(partialTick);
        m_90584_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        if (detached) {
            if (mirrored) m_90572_(yRot + 180f, -xRot);
            move(-maxZoom(4.0), 0, 0);
        }
    }

    private double maxZoom(double max) {
        for (int i = 0; i < 8; i++) {
            float dx = ((i & 1) * 2 - 1) * 0.1f, dy = ((i >> 1 & 1) * 2 - 1) * 0.1f, dz = ((i >> 2 & 1) * 2 - 1) * 0.1f;
            Vec3 from = new Vec3(position.f_82479_ + dx, position.f_82480_ + dy, position.f_82481_ + dz);
            Vec3 to = new Vec3(from.f_82479_ - forwards.x * max, from.f_82480_ - forwards.y * max, from.f_82481_ - forwards.z * max);
            HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
            if (hit.m_6662_() != HitResult.Type.MISS) max = Math.min(max, hit.m_82450_().m_82554_(position));
        }
        return max;
    }

    private void move(double forward, double upward, double sideways) {
        m_90584_(position.f_82479_ + forwards.x * forward + up.x * upward + left.x * sideways,
                position.f_82480_ + forwards.y * forward + up.y * upward + left.y * sideways,
                position.f_82481_ + forwards.z * forward + up.z * upward + left.z * sideways);
    }

    protected void m_90572_(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ(-yRot * DEG, xRot * DEG, 0);
        forwards.set(0, 0, 1).rotate(rotation);
        up.set(0, 1, 0).rotate(rotation);
        left.set(1, 0, 0).rotate(rotation);
    }

    public void setAnglesInternal(float yaw, float pitch) {
        m_90572_(yaw, pitch);
    }

    protected void m_90584_(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public Vec3 m_90583_() { return position; }

    public Vector3f m_253058_() { return forwards; }
    public Vector3f m_253028_() { return up; }
    public Vector3f m_252775_() { return left; }

    public float m_90589_() { return xRot; }

    public float m_90590_() { return yRot; }

    public Quaternionf m_253121_() { return rotation; }

    public Entity m_90592_() { return entity; }

    public boolean m_90594_() { return detached; }

    /** The fluid the camera is in, by the fluid at its block. */
    public net.minecraft.world.level.material.FogType m_167685_() {
        // The game also checks that the camera is below the water's surface height and samples the
        // near-plane corners for lava and powder snow; this stub tests only the fluid at the
        // camera's block.
        if (level == null) return net.minecraft.world.level.material.FogType.NONE;
        net.minecraft.world.level.material.FluidState f = level.m_6425_(net.minecraft.core.BlockPos.m_274446_(position));
        if (f.m_205070_(net.minecraft.tags.FluidTags.f_13131_)) return net.minecraft.world.level.material.FogType.WATER;
        if (f.m_205070_(net.minecraft.tags.FluidTags.f_13132_)) return net.minecraft.world.level.material.FogType.LAVA;
        return net.minecraft.world.level.material.FogType.NONE;
    }
}
