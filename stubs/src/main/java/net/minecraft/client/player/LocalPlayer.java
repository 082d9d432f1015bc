// Stand-in for Minecraft's LocalPlayer: moved by the movement keys (jump in the air starts an elytra glide); inventory, food, abilities and game mode are its server twin's; not the real game.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;
    private final ServerPlayer twin;
    public Input f_108618_;
    // Chat and action-bar text shown to this player, oldest first.
    public final List<Component> messages = new ArrayList<>();
    private boolean wasJumping;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.m_104910_().player.m_36316_());
        this.minecraft = minecraft;
        this.twin = connection.m_104910_().player;
        this.f_108618_ = new KeyboardInput(minecraft.f_91066_);
    }

    @Override public boolean m_7578_() { return true; }
    public boolean m_108635_() { return m_6047_(); }
    @Override public boolean m_5833_() { return twin.m_5833_(); }
    @Override public boolean m_7500_() { return twin.m_7500_(); }
    @Override public Abilities m_150110_() { return twin.m_150110_(); }
    @Override public Inventory m_150109_() { return twin.m_150109_(); }
    @Override public FoodData m_36324_() { return twin.m_36324_(); }
    @Override public ItemStack m_6844_(EquipmentSlot slot) { return twin.m_6844_(slot); }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) { twin.m_8061_(slot, stack); }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        messages.add(message);
    }

    /** Closing here closes the twin's same menu too, as the close packet does, and leaves the screen. */
    @Override
    public void m_6915_() {
        if (twin.f_36096_ != twin.f_36095_ && twin.f_36096_.f_38840_ == f_36096_.f_38840_) twin.m_6915_();
        super.m_6915_();
        minecraft.m_91152_(null);
    }

    @Override
    public void m_8107_() {
        f_108618_.m_214106_(m_6047_(), 0.3f);
        // Forge posts the read input for listeners to change before it moves the player.
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, f_108618_));
        m_20260_(f_108618_.f_108573_);
        if (m_6117_() && !m_20159_()) {
            f_108618_.f_108566_ *= 0.2f;
            f_108618_.f_108567_ *= 0.2f;
        }
        if (!m_20142_() && f_108618_.f_108567_ >= 0.8f && !m_6047_() && !m_6117_() && minecraft.f_91066_.f_92091_.m_90857_())
            m_6858_(true);
        if (m_20142_() && (f_108618_.f_108567_ <= 1e-5f || horizontalCollision)) m_6858_(false);
        f_20900_ = f_108618_.f_108566_;
        f_20902_ = f_108618_.f_108567_;
        f_20899_ = f_108618_.f_108572_;
        // Jump pressed in the air while falling, with an elytra on, starts a glide.
        if (f_20899_ && !wasJumping && !m_20096_() && m_20184_().y < 0 && !m_21255_() && !m_150110_().f_35935_
                && m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42741_)) standInFallFlying(true);
        wasJumping = f_20899_;
        super.m_8107_();
        turnBody();
    }

    private void turnBody() {
        f_20885_ = m_146908_();
        double dx = m_20185_() - f_19854_, dz = m_20189_() - f_19856_;
        float target = f_20883_;
        if (dx * dx + dz * dz > 0.0025) target = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        if (f_20911_) target = m_146908_();
        f_20883_ += Mth.m_14177_(target - f_20883_) * 0.3f;
        float head = Mth.m_14177_(m_146908_() - f_20883_);
        head = Math.max(-75f, Math.min(75f, head));
        f_20883_ = m_146908_() - head;
        if (head * head > 2500f) f_20883_ += head * 0.2f;
    }
}
