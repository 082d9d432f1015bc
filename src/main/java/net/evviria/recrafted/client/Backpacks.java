/*
 * Hides a worn backpack's render layers during a rummage animation and draws the pack item along
 * its opening or closing path instead. find picks the stack, at computes the pack's offset from
 * open and close progress, and off decides whether the back should look empty. hideLayers moves
 * matching layers out of the renderer's list into shared static state, and restoreLayers must run
 * after each render to put them back. Screens, items and layers are recognised only by names
 * containing "backpack".
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Backpack rigs: hide their worn render layers while the pack is off the back and draw the pack item where it travels instead. */
public final class Backpacks {

    /**
     * Each entry holds the layer's original index and the removed layer, added from the highest
     * index down.
     */
    private static final List<Object[]> HIDDEN = new ArrayList<>();
    private static List<RenderLayer<?, ?>> hiddenFrom;
    private static boolean layersTried;
    static int opened;
    /**
     * While non-empty it wins over every slot in find.
     */
    static ItemStack testStack = ItemStack.f_41583_;
    /**
     * Looked up once; after a failure layers always returns null and nothing is ever hidden.
     */
    private static Field layersField;

    private Backpacks() {
    }

    static boolean isPackScreen(Screen s, AbstractContainerMenu menu) {
        return s != null && (named(s.getClass()) || menu != null && named(menu.getClass()));
    }

    private static boolean named(Class<?> c) {
        return c.getName().toLowerCase(Locale.ROOT).contains("backpack");
    }

    // any item whose registry id mentions a backpack, whatever the mod
    private static boolean isPack(ItemStack s) {
        return !s.m_41619_() && BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).toString().contains("backpack");
    }

    static ItemStack find(AbstractClientPlayer p) {
        // Search order is test stack, main hand, offhand, chest slot, then main inventory in slot
        // order; the first match wins and an empty stack means none.
        if (!testStack.m_41619_()) return testStack;
        if (isPack(p.m_21205_())) return p.m_21205_();
        if (isPack(p.m_21206_())) return p.m_21206_();
        ItemStack chest = p.m_6844_(EquipmentSlot.CHEST);
        if (isPack(chest)) return chest;
        for (ItemStack s : p.m_150109_().f_35974_) if (isPack(s)) return s;
        return ItemStack.f_41583_;
    }

    // where the pack sits while it is being opened or closed, or null while it stays on the back
    static Vec3 at(AbstractClientPlayer p, RummageState st, float pt) {
        if (!st.active() || !st.pack()) return null;
        float to = st.packOpenT(pt);
        float tc = st.packCloseT(pt);
        float fwd;
        float up;
        // A negative close value takes the opening path, where the pack stays on the back until
        // open progress reaches 0.35.
        if (tc < 0) {
            if (to < 0.35f) return null;
            fwd = PlayerAnim.k(to, 0.35f, -0.18f, 0.5f, 0.32f, 0.75f, 0.62f);
            up = PlayerAnim.k(to, 0.35f, 1.42f, 0.5f, 0.98f, 0.75f, 0);
        } else {
            // While closing, from 0.60 onward the pack is back on the back.
            if (tc >= 0.60f) return null;
            fwd = PlayerAnim.k(tc, 0.30f, 0.62f, 0.45f, 0.30f, 0.60f, -0.18f);
            up = PlayerAnim.k(tc, 0.30f, 0, 0.45f, 0.95f, 0.60f, 1.42f);
        }
        float yaw = st.packYaw() * 0.017453292f;
        // fwd is laid along the yaw's horizontal heading (-sin, cos) and up is the height, so at
        // yaw 0 the offset is (0, up, fwd).
        return new Vec3(-Mth.m_14031_(yaw) * fwd, up, Mth.m_14089_(yaw) * fwd);
    }

    static boolean off(AbstractClientPlayer p, float pt) {
        RummageState st = PlayerMotion.of(p).rm;
        // Empty when the traveling pose applies with backpacks enabled, or, whatever that setting,
        // once an open pack is past 0.35 of its opening.
        return PlayerAnimConfig.backpacks() && at(p, st, pt) != null || st.active() && st.pack() && st.isOpen() && st.packOpenT(pt) >= 0.35f;
    }

    /** The pack model at its traveling pose; nothing otherwise. */
    static void render(AbstractClientPlayer p, RummageState st, PoseStack ps, MultiBufferSource buf, int light, float pt) {
        if (!PlayerAnimConfig.backpacks()) return;
        Vec3 at = at(p, st, pt);
        ItemStack it = st.packStack();
        if (at == null || it.m_41619_()) return;
        ps.m_85836_();
        ps.m_85837_(at.f_82479_, at.f_82480_ + 0.24, at.f_82481_);
        // turn the model to face away from the pack's yaw
        ps.m_252781_(Axis.f_252436_.m_252977_(180 - st.packYaw()));
        ps.m_85841_(0.62f, 0.62f, 0.62f);
        Minecraft.m_91087_().m_91291_().m_269491_(p, it, ItemDisplayContext.FIXED, false, ps, buf, p.m_9236_(), light, OverlayTexture.f_118083_, p.m_19879_());
        ps.m_85849_();
    }

    // take the backpack layers out of the renderer while the pack is off the back; restoreLayers puts them back
    static void hideLayers(LivingEntityRenderer<?, ?> r, AbstractClientPlayer p, float pt) {
        // Skips while layers from an earlier call are still out, so restoreLayers must run between
        // calls.
        if (!HIDDEN.isEmpty() || !off(p, pt)) return;
        List<RenderLayer<?, ?>> layers = layers(r);
        if (layers == null) return;
        // Walking from the end keeps the indexes of layers not yet checked valid while removing.
        for (int i = layers.size() - 1; i >= 0; i--) if (named(layers.get(i).getClass())) HIDDEN.add(new Object[]{i, layers.remove(i)});
        hiddenFrom = HIDDEN.isEmpty() ? null : layers;
    }

    static void restoreLayers() {
        // Reinserting in reverse of removal order, lowest index first, restores each position:
        // layers 2 and 5 were removed as 5 then 2, so 2 goes back before 5.
        if (hiddenFrom != null) for (int j = HIDDEN.size() - 1; j >= 0; j--) {
            Object[] h = HIDDEN.get(j);
            hiddenFrom.add((int) h[0], (RenderLayer<?, ?>) h[1]);
        }
        HIDDEN.clear();
        hiddenFrom = null;
    }

    @SuppressWarnings("unchecked")
    private static List<RenderLayer<?, ?>> layers(LivingEntityRenderer<?, ?> r) {
        if (!layersTried) {
            layersTried = true;
            try {
                layersField = ObfuscationReflectionHelper.findField(LivingEntityRenderer.class, "f_115291_");
            } catch (Throwable t) {
                layersField = null;
            }
        }
        try {
            return layersField == null ? null : (List<RenderLayer<?, ?>>) layersField.get(r);
        } catch (Throwable t) {
            return null;
        }
    }
}
