// Stand-in for Minecraft's WalkAnimationState: the limb-swing phase and speed of a living entity; not the real game.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld, speed, position;

    public void m_267566_(float targetSpeed, float factor) {
        speedOld = speed;
        speed += (targetSpeed - speed) * factor;
        position += speed;
    }

    public void m_267771_(float speed) { this.speed = speed; }
    public boolean m_267780_() { return speed > 1.0E-5f; }
    public float m_267711_(float pt) { return speedOld + (speed - speedOld) * pt; }
    public float m_267590_(float pt) { return position - speed * (1 - pt); }
}
