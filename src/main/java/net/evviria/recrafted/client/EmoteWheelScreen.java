/*
 * Shows a radial menu of 12 emote slots while the emote key stays held. Each tick polls the bound
 * key and, once it is up, closes the screen and plays the hovered slot; any mouse click does the
 * same. Rendering grows the wheel in and recomputes the hovered slot from the mouse angle, and the
 * slot index goes straight to EmoteClient.pick as the emote id.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/** Radial wheel over the 12 emotes; releasing the bound key or clicking chooses. */
public class EmoteWheelScreen extends Screen {
	/**
	 * Mapping whose release closes the wheel.
	 */
	private final KeyMapping key;
	/**
	 * Hovered slot, or -1 inside the centre dead zone, where choosing only closes.
	 */
	private int hovered = -1;
	/**
	 * Grows by 0.15 per rendered frame, reaching 1 on the seventh frame, so the open speed follows
	 * the frame rate.
	 */
	private float open;

	public EmoteWheelScreen(KeyMapping key) {
		super(Component.m_237115_("screen.recrafted_moves.emote.title"));
		this.key = key;
	}

	@Override public boolean m_7043_() { return false; }

	@Override
	public void m_86600_() {
		// Poll the bound key directly, as a mouse button or a keyboard key depending on its type.
		long win = f_96541_.m_91268_().m_85439_();
		int code = key.getKey().m_84873_();
		// Mouse bindings are read through GLFW and keyboard bindings through InputConstants, so
		// either kind of bound key closes the wheel.
		boolean down = key.getKey().m_84868_() == InputConstants.Type.MOUSE
			? GLFW.glfwGetMouseButton(win, code) == GLFW.GLFW_PRESS
			: InputConstants.m_84830_(win, code);
		if (!down) choose();
	}

	private void choose() {
		// The hover is copied before closing so the pick still sees it afterwards.
		int h = hovered;
		m_7379_();
		if (h >= 0) EmoteClient.pick(h);
	}

	@Override
	public boolean m_6375_(double mx, double my, int button) {
		// Any button chooses; a click in the dead zone just closes.
		choose();
		return true;
	}

	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
		open = Math.min(1, open + 0.15f);
		int cx = f_96543_ / 2, cy = f_96544_ / 2;
		float radius = Math.min(f_96543_, f_96544_) * 0.36f * PlayerAnim.smooth(open);
		float inner = radius * 0.32f;
		double dx = mx - cx, dy = my - cy, dist = Math.sqrt(dx * dx + dy * dy);
		int count = EmoteAnim.COUNT;
		hovered = -1;
		// The dead zone is 90% of the inner radius.
		if (dist > inner * 0.9) {
			double ang = Math.atan2(dx, -dy); // 0 = up, clockwise
			if (ang < 0) ang += Math.PI * 2;
			// Adding half a slot centres each slot on its label: with 30° slots, 20° gives
			// floor(35/30) = 1 and 350° gives floor(365/30) = 12, which wraps to 0.
			hovered = (int) Math.floor((ang + Math.PI / count) / (Math.PI * 2 / count)) % count;
		}
		g.m_280509_(0, 0, f_96543_, f_96544_, 0x44000000);
		for (int i = 0; i < count; i++) {
			double ang = Math.PI * 2 * i / count;
			boolean hover = i == hovered;
			float r = hover ? radius * 1.06f : radius;
			// Labels sit at 72% of the radius, pushed out 6% when hovered.
			int x = cx + (int) (Math.sin(ang) * r * 0.72f), y = cy - (int) (Math.cos(ang) * r * 0.72f);
			int w = 64, h = 18;
			g.m_280509_(x - w / 2, y - h / 2, x + w / 2, y + h / 2, hover ? 0xDDE0A030 : 0xAA101418);
			g.m_280637_(x - w / 2, y - h / 2, w, h, hover ? 0xFFFFE08A : 0x66FFFFFF);
			g.m_280653_(f_96547_, Component.m_237115_("emote.recrafted_moves." + EmoteAnim.KEYS[i]), x, y - 4, hover ? 0xFF1A1206 : 0xFFE8E8E8);
		}
		// Center dead zone = cancel
		g.m_280509_(cx - (int) inner / 2, cy - 1, cx + (int) inner / 2, cy + 1, 0x55FFFFFF);
		g.m_280509_(cx - 1, cy - (int) inner / 2, cx + 1, cy + (int) inner / 2, 0x55FFFFFF);
		Component label = hovered >= 0 ? Component.m_237115_("emote.recrafted_moves." + EmoteAnim.KEYS[hovered])
			: Component.m_237115_("screen.recrafted_moves.emote.hint");
		g.m_280653_(f_96547_, label, cx, cy + Mth.m_14167_(radius) + 10, 0xFFFFFFFF);
	}
}
