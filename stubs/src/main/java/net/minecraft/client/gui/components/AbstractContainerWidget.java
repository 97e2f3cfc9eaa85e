// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A widget holding child widgets. */
public abstract class AbstractContainerWidget extends AbstractWidget implements ContainerEventHandler {
    private GuiEventListener focused;
    private boolean dragging;

    protected AbstractContainerWidget(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    @Override public boolean isDragging() { return dragging; }
    @Override public void setDragging(boolean dragging) { this.dragging = dragging; }
    @Override public GuiEventListener getFocused() { return focused; }
    @Override public void setFocused(GuiEventListener focused) { this.focused = focused; }
    @Override public boolean isFocused() { return super.isFocused(); }
    @Override public void setFocused(boolean focused) { super.setFocused(focused); }
    @Override public boolean mouseClicked(double x, double y, int button) { return ContainerEventHandler.super.mouseClicked(x, y, button); }
    @Override public boolean mouseReleased(double x, double y, int button) { return ContainerEventHandler.super.mouseReleased(x, y, button); }
    @Override public boolean mouseDragged(double x, double y, int b, double dx, double dy) { return ContainerEventHandler.super.mouseDragged(x, y, b, dx, dy); }
    @Override public boolean mouseScrolled(double x, double y, double sx, double sy) { return ContainerEventHandler.super.mouseScrolled(x, y, sx, sy); }
    @Override public boolean keyPressed(int key, int scan, int mods) { return ContainerEventHandler.super.keyPressed(key, scan, mods); }
    @Override public boolean charTyped(char c, int mods) { return ContainerEventHandler.super.charTyped(c, mods); }
}
