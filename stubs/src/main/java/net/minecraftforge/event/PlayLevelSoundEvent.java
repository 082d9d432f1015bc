// Stand-in for Forge's PlayLevelSoundEvent: posted when a level plays a sound; volume and pitch can be changed; not the real game.
package net.minecraftforge.event;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public abstract class PlayLevelSoundEvent extends Event {
    private final Level level;
    private final SoundSource source;
    private float newVolume, newPitch;

    protected PlayLevelSoundEvent(Level level, SoundSource source, float volume, float pitch) {
        this.level = level;
        this.source = source;
        this.newVolume = volume;
        this.newPitch = pitch;
    }

    public Level getLevel() { return level; }
    public SoundSource getSource() { return source; }
    public float getNewVolume() { return newVolume; }
    public void setNewVolume(float volume) { newVolume = volume; }
    public float getNewPitch() { return newPitch; }
    public void setNewPitch(float pitch) { newPitch = pitch; }

    /** A sound played at a position in the level. */
    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, SoundSource source, float volume, float pitch) {
            super(level, source, volume, pitch);
            this.position = position;
        }

        public Vec3 getPosition() { return position; }
    }
}
