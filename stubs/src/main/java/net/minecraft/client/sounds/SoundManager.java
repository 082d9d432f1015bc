// Stand-in for Minecraft's SoundManager: posts Forge's play events and keeps the playing sounds, ticking the tickable ones; plays no audio; not the real game.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundManager {
    /**
     * The sounds playing now. Every clip here is the mod's 0.05 s silent placeholder, so a sound that
     * doesn't loop has ended by the next tick; a looping one plays until it stops itself.
     */
    public final List<SoundInstance> playing = new ArrayList<>();
    private int sources;

    public void m_120367_(SoundInstance sound) {
        // Forge's play event may swap the sound or drop it; a sound that plays then starts on a channel.
        PlaySoundEvent e = new PlaySoundEvent(sound);
        MinecraftForge.EVENT_BUS.post(e);
        sound = e.getSound();
        if (sound == null) return;
        if (sound instanceof AbstractSoundInstance a) a.standInResolve();
        playing.add(sound);
        MinecraftForge.EVENT_BUS.post(new PlaySoundSourceEvent(sound, new Channel(++sources)));
    }

    public boolean m_120403_(SoundInstance sound) { return playing.contains(sound); }

    public void tick() {
        for (SoundInstance s : List.copyOf(playing)) if (s instanceof AbstractTickableSoundInstance t && !t.m_7801_()) t.m_7788_();
        playing.removeIf(s -> !(s instanceof AbstractSoundInstance a && a.looping())
                || s instanceof AbstractTickableSoundInstance t && t.m_7801_());
    }
}
