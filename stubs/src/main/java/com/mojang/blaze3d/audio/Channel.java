// Stand-in for Mojang's Channel: an audio source by its OpenAL id; no OpenAL call is made here; not the real game.
package com.mojang.blaze3d.audio;

public class Channel {
    private final int source;

    public Channel(int source) {
        this.source = source;
    }
}
