// Stand-in for Forge's ScreenEvent: after a screen's init, listeners may add widgets to it; not the real game.
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

/**
 * Screen events that keep the screen they concern; Init.Post adds widgets through the consumer
 * handed in by whoever posts it.
 */
public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() { return screen; }

    public abstract static class Init extends ScreenEvent {
        private final Consumer<GuiEventListener> add;

        protected Init(Screen screen, Consumer<GuiEventListener> add) {
            super(screen);
            this.add = add;
        }

        public void addListener(GuiEventListener listener) { add.accept(listener); }

        public static class Post extends Init {
            public Post(Screen screen, Consumer<GuiEventListener> add) {
                super(screen, add);
            }
        }
    }

    /** Posted before a screen opens; cancelling keeps the old one. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class Opening extends ScreenEvent {
        private final Screen newScreen;

        public Opening(Screen current, Screen newScreen) {
            super(current);
            this.newScreen = newScreen;
        }

        public Screen getNewScreen() { return newScreen; }
    }

    /** Posted before a screen draws; cancelling skips the whole screen. */
    public static class Render extends ScreenEvent {
        private final net.minecraft.client.gui.GuiGraphics graphics;

        protected Render(Screen screen, net.minecraft.client.gui.GuiGraphics graphics) {
            super(screen);
            this.graphics = graphics;
        }

        public net.minecraft.client.gui.GuiGraphics getGuiGraphics() { return graphics; }

        @net.minecraftforge.eventbus.api.Cancelable
        public static class Pre extends Render {
            public Pre(Screen screen, net.minecraft.client.gui.GuiGraphics graphics) { super(screen, graphics); }
        }
    }

    /** Posted when a screen has drawn its background. */
    public static class BackgroundRendered extends ScreenEvent {
        private final net.minecraft.client.gui.GuiGraphics graphics;

        public BackgroundRendered(Screen screen, net.minecraft.client.gui.GuiGraphics graphics) {
            super(screen);
            this.graphics = graphics;
        }

        public net.minecraft.client.gui.GuiGraphics getGuiGraphics() { return graphics; }
    }

    public static class MouseButtonPressed extends ScreenEvent {
        /**
         * Drops the coordinates and button, whereas Forge's event keeps them and returns them
         * through getters.
         */
        protected MouseButtonPressed(Screen screen, double mouseX, double mouseY, int button) {
            super(screen);
        }

        /** Posted before the screen gets the click; cancelling swallows it. */
        @net.minecraftforge.eventbus.api.Cancelable
        public static class Pre extends MouseButtonPressed {
            public Pre(Screen screen, double mouseX, double mouseY, int button) { super(screen, mouseX, mouseY, button); }
        }
    }

    public static class KeyPressed extends ScreenEvent {
        private final int keyCode, scanCode;

        /**
         * Drops the modifiers, which Forge's event keeps and returns.
         */
        protected KeyPressed(Screen screen, int keyCode, int scanCode, int modifiers) {
            super(screen);
            this.keyCode = keyCode;
            this.scanCode = scanCode;
        }

        public int getKeyCode() { return keyCode; }
        public int getScanCode() { return scanCode; }

        /** Posted before the screen gets the key; cancelling swallows it. */
        @net.minecraftforge.eventbus.api.Cancelable
        public static class Pre extends KeyPressed {
            public Pre(Screen screen, int keyCode, int scanCode, int modifiers) { super(screen, keyCode, scanCode, modifiers); }
        }
    }
}
