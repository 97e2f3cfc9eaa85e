/*
 * Builds a scrollable settings page: widgets from several option categories plus a few hand-built
 * toggles are stacked top-down, each with its unscrolled y recorded in originalY and listed in
 * scrollWidgets. Scrolling changes only scrollOffset, after which applyScroll moves every recorded
 * widget, while render clips drawing to the band between header and bottom strip. The back button
 * is kept outside the widget list, so it is drawn and clicked by hand and never scrolls. Leaving
 * by the button, Escape or onClose saves the config and applies the priority settings.
 */
package com.cyvitec.gui;

import com.cyvitec.config.ModConfig;
import com.cyvitec.gui.option.CyvitecOptionPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class SettingsScreen extends Screen {
    private final Screen parent;

    /**
     * Widgets that move with scrolling; the back button is not among them.
     */
    private final List<AbstractWidget> scrollWidgets = new ArrayList<>();
    private int scrollOffset = 0;
    private int maxScroll = 0;
    private int contentHeight = 0;
    /**
     * Unscrolled y of each scrolling widget; applyScroll subtracts scrollOffset from it.
     */
    private final Map<AbstractWidget, Integer> originalY = new HashMap<>();

    private Button backButton;

    private static final int CONTENT_START_Y = 50;
    private static final int GAP = 6;
    private static final int SCROLL_AMOUNT = 20;
    private static final int BOTTOM_RESERVED = 40;

    public SettingsScreen(Screen parent) {
        super(Component.translatable("cyvitec_engine.screen.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        clearWidgets();
        scrollWidgets.clear();
        originalY.clear();
        // init always starts at the top; refreshWidgets restores its own saved offset afterwards.
        scrollOffset = 0;

        int cx = width / 2;
        int y = CONTENT_START_Y;

        y = addCategoryWidgets(cx, y, "info");

        y = addCategoryWidgets(cx, y, "general");

        Checkbox preloadCheckbox = Checkbox.builder(Component.literal("区块预加载(B)"), font)
            .pos(cx - 100, y)
            .selected(ModConfig.enablePreload)
            .onValueChange((cb, val) -> {
                ModConfig.enablePreload = val;
                ModConfig.save();
            })
            .build();
        addRenderableWidget(preloadCheckbox);
        originalY.put(preloadCheckbox, y);
        scrollWidgets.add(preloadCheckbox);
        // Rows added by hand advance a fixed 28 px.
        y += 28;

        Checkbox protectionCheckbox = Checkbox.builder(Component.literal("启用节能保护"), font)
            .pos(cx - 100, y)
            .selected(ModConfig.enableProtection)
            .onValueChange((cb, val) -> {
                ModConfig.enableProtection = val;
                ModConfig.save();
            })
            .build();
        addRenderableWidget(protectionCheckbox);
        originalY.put(protectionCheckbox, y);
        scrollWidgets.add(protectionCheckbox);
        y += 28;

        y = addCategoryWidgets(cx, y, "video");

        y = addCategoryWidgets(cx, y, "advanced");

        addCustomToggle(cx, y, "weather",
            () -> ModConfig.weatherEnhancement,
            v -> { ModConfig.weatherEnhancement = v; ModConfig.save(); });
        y += 28;

        addCustomToggle(cx, y, "water",
            () -> ModConfig.waterEnhancement,
            v -> { ModConfig.waterEnhancement = v; ModConfig.save(); });
        y += 28;

        y = addCategoryWidgets(cx, y, "priority");

        // An absolute bottom that still includes the 50 px header offset, which maxScroll
        // subtracts again.
        contentHeight = y;

        int visibleH = height - CONTENT_START_Y - BOTTOM_RESERVED;
        // Example: window height 300 leaves visibleH 210; content ending at 400 gives maxScroll
        // 400 - 50 - 210 = 140, and content that fits gives 0.
        maxScroll = Math.max(0, contentHeight - CONTENT_START_Y - visibleH);

        // Not added as a widget, so super.render and super.mouseClicked never see it; render and
        // mouseClicked handle it directly, keeping it fixed and unclipped.
        backButton = Button.builder(
            Component.translatable("cyvitec_engine.screen.settings.back"),
            b -> {
                ModConfig.save();
                applyPriority();
                Minecraft.getInstance().setScreen(parent);
            }
        ).bounds(cx - 50, height - 28, 100, 22).build();

        // Places every widget at scroll 0 once all originals are recorded.
        applyScroll();
    }

    private int addCategoryWidgets(int cx, int startY, String category) {
        var panel = new CyvitecOptionPanel(category);
        var widgets = panel.buildWidgets(cx, startY);
        int y = startY;
        for (var w : widgets) {
            originalY.put(w, w.getY());
            scrollWidgets.add(w);
            addRenderableWidget(w);
            // Tracks the lowest widget bottom; a category with no widgets adds only the 6 px gap.
            y = Math.max(y, w.getY() + w.getHeight());
        }
        return y + GAP;
    }

    private void addCustomToggle(int cx, int y, String id, BooleanSupplier getter, Consumer<Boolean> setter) {
        boolean val = getter.getAsBoolean();
        // The label is fixed when built; a click flips the live value read through getter, and
        // refreshWidgets rebuilds the screen so the label shows the new state.
        Component btnLabel = Component.translatable("cyvitec_engine.video." + id)
            .append(Component.literal(": "))
            .append(val ? Component.translatable("cyvitec_engine.video.on") : Component.translatable("cyvitec_engine.video.off"));
        var btn = Button.builder(btnLabel, b -> {
            boolean newVal = !getter.getAsBoolean();
            setter.accept(newVal);
            refreshWidgets();
        }).bounds(cx - 100, y, 200, 22).build();
        originalY.put(btn, y);
        scrollWidgets.add(btn);
        addRenderableWidget(btn);
    }

    private void applyScroll() {
        for (AbstractWidget w : scrollWidgets) {
            Integer origY = originalY.get(w);
            // Widgets without a recorded y stay where they are.
            if (origY != null) {
                w.setY(origY - scrollOffset);
            }
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        g.fill(0, 0, this.width, this.height, 0xCC0A0A0A);

        g.fill(0, 0, this.width, CONTENT_START_Y, 0xDD0A0A0A);

        int clipTop = CONTENT_START_Y;
        int clipBottom = height - BOTTOM_RESERVED;
        // Clips super.render, which draws the widgets, to the content band so scrolled widgets
        // vanish under the header and bottom strip; the title is drawn afterwards, on top.
        g.enableScissor(0, clipTop, this.width, clipBottom);
        super.render(g, mouseX, mouseY, pt);
        g.disableScissor();

        g.drawCenteredString(this.font, Component.translatable("cyvitec_engine.screen.settings.title"), this.width / 2, 14, 0xFFFFFF);

        if (maxScroll > 0) {
            String hint;
            // The arrows point where more content lies: down at the top, up at the bottom, both in
            // between.
            if (scrollOffset <= 0) {
                hint = "§7↓ 滚动查看更多 ↓";
            } else if (scrollOffset >= maxScroll) {
                hint = "§7↑ 滚动查看更多 ↑";
            } else {
                hint = "§7↕ 滚动查看更多 ↕";
            }
            g.drawCenteredString(this.font, Component.literal(hint), this.width / 2, 30, 0xFF888888);
        }

        if (maxScroll > 0) {
            int visibleH = clipBottom - clipTop;
            // Thumb height is visibleH squared over contentHeight, at least 24 px: visibleH 210
            // and contentHeight 400 give 110 px.
            int barH = Math.max(24, visibleH * visibleH / contentHeight);
            int barY = clipTop + (int)((float) scrollOffset / maxScroll * (visibleH - barH));
            g.fill(this.width - 6, barY, this.width - 2, barY + barH, 0xAAFFFFFF);
        }

        if (backButton != null) {
            backButton.render(g, mouseX, mouseY, pt);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // 20 px per wheel step, clamped to 0..maxScroll, then widgets move at once.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)(scrollY * SCROLL_AMOUNT)));
        applyScroll();
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The back button is checked first because the superclass would not route the click to it.
        if (backButton != null && backButton.isMouseOver(mx, my)) {
            return backButton.mouseClicked(mx, my, button);
        }
        // 头部和底部条中的滚动控件已被裁掉看不见，点击不交给它们
        if (my < CONTENT_START_Y || my >= height - BOTTOM_RESERVED) return false;
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape is handled here instead of through onClose: it saves, applies priority and
        // returns to the parent.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            ModConfig.save();
            applyPriority();
            Minecraft.getInstance().setScreen(parent);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        ModConfig.save();
        applyPriority();
        super.onClose();
    }

    /**
     * init resets scrollOffset to 0, so the offset is saved first and reapplied after the rebuild,
     * keeping the view in place after a toggle.
     */
    private void refreshWidgets() {
        int savedScroll = scrollOffset;
        clearWidgets();
        scrollWidgets.clear();
        originalY.clear();
        init();
        scrollOffset = savedScroll;
        applyScroll();
    }

    private static void applyPriority() {
        try {
            int p = ModConfig.processPriority;
            // Maps processPriority 2 and 1 to their own native values and anything else to the
            // lowest; setPriority is looked up by reflection on the runtime class, and any lookup
            // or call failure is ignored.
            int nativePriority = p == 2 ? 256 : (p == 1 ? 128 : 32);
            ProcessHandle.current().getClass()
                    .getMethod("setPriority", int.class)
                    .invoke(ProcessHandle.current(), nativePriority);
        } catch (Exception ignored) {}
        try {
            // Affects the calling thread only; a value outside Java's thread priority range
            // throws, and that is swallowed.
            Thread.currentThread().setPriority(ModConfig.threadPriority);
        } catch (Exception ignored) {}
    }
}
