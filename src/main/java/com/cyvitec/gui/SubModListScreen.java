/*
 * Shows every sub-mod registered with SubModManager in a scrollable panel, with a per-row on/off
 * toggle. Panel width comes from ModConfig and can be set with a slider or fitted to the content
 * by the auto-expand button. Because render recalculates bounds and scroll every frame, ModConfig
 * is the lasting store for the width. tick polls SubModHotReloader and the manager about once a
 * second and rebuilds the list when either has changed. mouseClicked uses the same row geometry as
 * render to hit-test the toggles.
 */
package com.cyvitec.gui;

import com.cyvitec.config.ModConfig;
import com.cyvitec.engine.api.ICyvitecSubMod;
import com.cyvitec.engine.submod.SubModHotReloader;
import com.cyvitec.engine.submod.SubModManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class SubModListScreen extends Screen {

    private final Screen parent;
    private final List<SubModEntry> entries = new ArrayList<>();
    private int scrollOffset = 0;
    /**
     * The largest scroll offset in pixels, recomputed by updateScroll. Both scroll wheel input and
     * the scrollbar clamp against it.
     */
    private int maxScroll = 0;

    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int listBottom;

    private AbstractSliderButton widthSlider;
    private Button autoExpandBtn;

    /**
     * Snapshot of the hot reloader's change time and the mod count. tick compares against these to
     * decide whether to reload.
     */
    private long lastKnownChangeTime = 0;
    private int lastKnownModCount = 0;

    private static final int ENTRY_HEIGHT = 32;
    private static final int TOGGLE_WIDTH = 44;
    private static final int TOGGLE_HEIGHT = 18;

    private static final int AUTO_REFRESH_INTERVAL = 20;
    private int tickCounter = 0;

    public SubModListScreen(Screen parent) {
        super(Component.translatable("cyvitec_engine.screen.submods.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // calcBounds must run before the buttons are placed, because both button rows are
        // positioned from listBottom.
        super.init();
        calcBounds();

        int btnY = listBottom + 8;
        int btnRow2Y = btnY + 24;

        addRenderableWidget(Button.builder(Component.translatable("cyvitec_engine.screen.common.back"), btn -> {
            Minecraft.getInstance().setScreen(parent);
        }).bounds(width / 2 - 155, btnY, 150, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("cyvitec_engine.screen.common.refresh"), btn -> {
            loadEntries();
        }).bounds(width / 2 + 5, btnY, 150, 20).build());

        widthSlider = new AbstractSliderButton(
                width / 2 - 155, btnRow2Y, 150, 20,
                Component.translatable("cyvitec_engine.screen.common.panel_width"),
                (panelWidth - 200) / 400.0
        ) {
            { updateMessage(); }
            @Override
            protected void updateMessage() {
                // The label shows the width that the value maps to. For example, 0.5 gives 0.5 *
                // 400 + 200 = 400.
                setMessage(Component.translatable("cyvitec_engine.screen.common.panel_width", (int) (this.value * 400 + 200)));
            }
            @Override
            protected void applyValue() {
                panelWidth = (int) (this.value * 400 + 200);
                // The width is written to ModConfig because render calls calcBounds every frame,
                // and that re-reads this setting. Without the write, the slider change would be
                // overwritten on the next frame.
                ModConfig.subModListPanelWidth = panelWidth;
                if (ModConfig.subModListAutoExpand) {
                    // While auto-expand is on, the fitted width replaces the slider's value
                    // straight away.
                    autoExpandPanel();
                }
            }
        };
        addRenderableWidget(widthSlider);

        autoExpandBtn = Button.builder(
                ModConfig.subModListAutoExpand
                ? Component.translatable("cyvitec_engine.screen.common.auto_expand_on")
                : Component.translatable("cyvitec_engine.screen.common.auto_expand_off"),
                btn -> {
            ModConfig.subModListAutoExpand = !ModConfig.subModListAutoExpand;
            btn.setMessage(ModConfig.subModListAutoExpand
                    ? Component.translatable("cyvitec_engine.screen.common.auto_expand_on")
                    : Component.translatable("cyvitec_engine.screen.common.auto_expand_off"));
            if (ModConfig.subModListAutoExpand) {
                autoExpandPanel();
            }
        }).bounds(width / 2 + 5, btnRow2Y, 150, 20).build();
        addRenderableWidget(autoExpandBtn);

        loadEntries();

        lastKnownChangeTime = SubModHotReloader.getLastChangeTime();
        // Taken after loadEntries so that the first tick check does not trigger a needless reload.
        lastKnownModCount = entries.size();
    }

    @Override
    public void tick() {
        tickCounter++;
        // Minecraft runs 20 ticks per second, so the change check runs roughly once a second.
        if (tickCounter >= AUTO_REFRESH_INTERVAL) {
            tickCounter = 0;
            // A reload happens if the hot reloader reports a different change time or
            // SubModManager reports a different count.
            long currentChangeTime = SubModHotReloader.getLastChangeTime();
            int currentModCount = SubModManager.getCount();
            if (currentChangeTime != lastKnownChangeTime || currentModCount != lastKnownModCount) {
                lastKnownChangeTime = currentChangeTime;
                lastKnownModCount = currentModCount;
                loadEntries();
            }
        }
    }

    private void calcBounds() {
        // Clamped to at least 200 and at most the smaller of 600 and width - 40. For example, a
        // 400-wide window caps a saved 500 at 360. On a window narrower than 240 the upper bound
        // wins, so the width can fall below 200.
        panelWidth = Math.min(Math.max(ModConfig.subModListPanelWidth, 200), Math.min(600, width - 40));
        panelLeft = (width - panelWidth) / 2;
        panelTop = 20;
        // Reserves 74 pixels below the list for the two button rows. They start at listBottom + 8
        // and listBottom + 32, each 20 high.
        listBottom = height - 74;

        if (ModConfig.subModListAutoExpand) {
            autoExpandPanel();
        }
    }

    private void autoExpandPanel() {
        int contentWidth = 0;
        for (SubModEntry e : entries) {
            // A row needs the wider of its two text lines, plus 60 for padding and status text,
            // plus the toggle. For example, a 120-pixel name gives 120 + 60 + 44 = 224.
            int entryWidth = Math.max(font.width(e.name), font.width(e.version))
                    + 60 + TOGGLE_WIDTH;
            contentWidth = Math.max(contentWidth, entryWidth);
        }
        // With no entries, contentWidth stays 0 and the width falls back to 200, within the same
        // limits calcBounds uses.
        int targetWidth = Math.min(Math.max(contentWidth, 200), Math.min(600, width - 40));
        panelWidth = targetWidth;
        ModConfig.subModListPanelWidth = targetWidth;
    }

    private void loadEntries() {
        entries.clear();
        // Every reload, including the automatic one from tick, jumps the list back to the top.
        scrollOffset = 0;
        Set<String> idSet = SubModManager.getRegisteredIds();
        if (idSet != null && !idSet.isEmpty()) {
            for (String id : idSet) {
                ICyvitecSubMod submod = SubModManager.get(id);
                if (submod == null) {
                    // An id with no sub-mod object is listed by its id. The not-loaded text takes
                    // the version slot, and the row is marked not loaded and disabled.
                    entries.add(new SubModEntry(id, id, Component.translatable("cyvitec_engine.screen.submods.not_loaded").getString(), false, false));
                    continue;
                }
                String modId = submod.getModId();
                boolean enabled = SubModManager.isEnabled(modId);
                // 被 SubModManager 标记失败的子mod显示为“失败”
                entries.add(new SubModEntry(modId, submod.getName(), "v" + submod.getVersion(), !SubModManager.isFailed(modId), enabled));
            }
        }
        updateScroll();
    }

    private int getContentHeight() {
        return entries.size() * ENTRY_HEIGHT;
    }

    private void updateScroll() {
        // The visible list height minus 20 for the header. For example, a 480-high window gives
        // listBottom 406, so avail is 386 - 20 = 366. Fifteen rows of 32 pixels (480) then give
        // maxScroll 114.
        int avail = (listBottom - panelTop) - 20;
        int content = getContentHeight();
        maxScroll = Math.max(0, content - avail);
        scrollOffset = Math.min(scrollOffset, maxScroll);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Each wheel step moves 20 pixels, with positive scrollY scrolling up. The result is
        // clamped to 0..maxScroll.
        scrollOffset = Math.max(0, Math.min(maxScroll,
                scrollOffset - (int) (scrollY * 20)));
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Buttons and the slider get the click first. The row toggles are only tested if no widget
        // took it.
        if (super.mouseClicked(mx, my, button)) return true;
        if (button == 0) {
            int listTop = panelTop + 22;
            int y = listTop - scrollOffset;
            for (int i = 0; i < entries.size(); i++) {
                int entryBottom = y + ENTRY_HEIGHT;
                // The same visibility test as render, so partly visible rows also accept toggle
                // clicks.
                if (entryBottom > listTop && y < listBottom) {
                    SubModEntry e = entries.get(i);
                    // Rows that are not loaded have no toggle drawn, so clicks on them are
                    // skipped.
                    if (!e.loaded) { y += ENTRY_HEIGHT; continue; }
                    int toggleLeft = panelLeft + panelWidth - TOGGLE_WIDTH - 6;
                    int toggleTop = y + (ENTRY_HEIGHT - TOGGLE_HEIGHT) / 2;
                    if (mx >= toggleLeft && mx <= toggleLeft + TOGGLE_WIDTH
                            && my >= toggleTop && my <= toggleTop + TOGGLE_HEIGHT) {
                        boolean newState = !e.enabled;
                        SubModManager.setEnabled(e.modId, newState);
                        // The row's copy is updated directly, so the next frame shows the new
                        // state without reloading the list.
                        e.enabled = newState;
                        return true;
                    }
                }
                y += ENTRY_HEIGHT;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            Minecraft.getInstance().setScreen(parent);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // no-op
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        g.fill(0, 0, width, height, 0xCC0A0A0A);

        // Recomputed every frame, so window resizes, slider moves and ModConfig changes take
        // effect at once.
        calcBounds();
        updateScroll();

        g.fill(panelLeft, panelTop, panelLeft + panelWidth, listBottom, 0xFF222222);

        g.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + 1, 0xFFFFFFFF);
        g.fill(panelLeft, listBottom - 1, panelLeft + panelWidth, listBottom, 0xFFFFFFFF);
        g.fill(panelLeft, panelTop, panelLeft + 1, listBottom, 0xFFFFFFFF);
        g.fill(panelLeft + panelWidth - 1, panelTop, panelLeft + panelWidth, listBottom, 0xFFFFFFFF);

        boolean live = SubModHotReloader.isRunning();
        String title = Component.translatable("cyvitec_engine.screen.submods.title_with_count", SubModManager.getCount(), SubModManager.getEnabledCount()).getString();
        if (live) title += "  §a●";
        g.drawCenteredString(font, Component.literal(title), width / 2, panelTop + 7, 0xFFAA00);

        int listTop = panelTop + 22;
        int y = listTop - scrollOffset;
        for (int i = 0; i < entries.size(); i++) {
            int entryBottom = y + ENTRY_HEIGHT;
            if (entryBottom > listTop && y < listBottom) {
                SubModEntry e = entries.get(i);
                // The background and text are clipped to the list area, so a row scrolled halfway
                // out does not draw over the header or the buttons.
                int drawTop = Math.max(y, listTop);
                int drawBottom = Math.min(entryBottom, listBottom);
                if (drawBottom > drawTop) {
                    // Red marks rows that are not loaded, grey marks disabled rows and green marks
                    // enabled rows. The same order picks the text color below.
                    int bgColor = !e.loaded ? 0x30440000 : (!e.enabled ? 0x30444444 : 0x30004400);
                    g.fill(panelLeft + 4, drawTop, panelLeft + panelWidth - 4, drawBottom, bgColor);
                    int textColor = !e.loaded ? 0xFF4444 : (!e.enabled ? 0x888888 : 0x44FF44);
                    g.drawString(font, e.name, panelLeft + 10, drawTop + 3, textColor);
                    g.drawString(font, e.version, panelLeft + 10, drawTop + 16, 0xAAAAAA);
                    // Rows that are not loaded show the failed label, including ids that
                    // SubModManager could not return.
                    String status = e.loaded ? Component.translatable("cyvitec_engine.screen.submods.loaded").getString() : Component.translatable("cyvitec_engine.screen.submods.failed").getString();
                    int statusWidth = font.width(status);
                    g.drawString(font, status, panelLeft + panelWidth - TOGGLE_WIDTH - statusWidth - 14,
                            drawTop + 3, textColor);

                    if (e.loaded) {
                        int toggleLeft = panelLeft + panelWidth - TOGGLE_WIDTH - 6;
                        int toggleTop = y + (ENTRY_HEIGHT - TOGGLE_HEIGHT) / 2;
                        int toggleBg = e.enabled ? 0xFF008800 : 0xFF444444;
                        g.fill(toggleLeft, toggleTop, toggleLeft + TOGGLE_WIDTH, toggleTop + TOGGLE_HEIGHT, toggleBg);
                        g.fill(toggleLeft, toggleTop, toggleLeft + TOGGLE_WIDTH, toggleTop + 1, 0xCCCCCCCC);
                        g.fill(toggleLeft, toggleTop + TOGGLE_HEIGHT - 1, toggleLeft + TOGGLE_WIDTH, toggleTop + TOGGLE_HEIGHT, 0x66000000);
                        g.fill(toggleLeft, toggleTop, toggleLeft + 1, toggleTop + TOGGLE_HEIGHT, 0xCCCCCCCC);
                        g.fill(toggleLeft + TOGGLE_WIDTH - 1, toggleTop, toggleLeft + TOGGLE_WIDTH, toggleTop + TOGGLE_HEIGHT, 0x66000000);
                        String toggleText = e.enabled ? Component.translatable("cyvitec_engine.common.on").getString() : Component.translatable("cyvitec_engine.common.off").getString();
                        int toggleColor = e.enabled ? 0xFFFFFF : 0xAAAAAA;
                        g.drawCenteredString(font, toggleText,
                                toggleLeft + TOGGLE_WIDTH / 2, toggleTop + 4, toggleColor);
                    }
                }
            }
            y += ENTRY_HEIGHT;
        }

        if (maxScroll > 0) {
            int scrollAreaH = (listBottom - panelTop) - 24;
            // The thumb shrinks as the scroll range grows, down to a 16-pixel minimum. For
            // example, an area of 362 with maxScroll 114 gives 362 * 362 / 476 = 275.
            int barH = Math.max(16, scrollAreaH * scrollAreaH / (scrollAreaH + maxScroll));
            // The thumb's top moves in proportion to scrollOffset / maxScroll across the free
            // track.
            int barTop = panelTop + 24 + (int) ((float) scrollOffset / maxScroll * (scrollAreaH - barH));
            g.fill(panelLeft + panelWidth - 8, barTop,
                    panelLeft + panelWidth - 4, barTop + barH, 0x99FFFFFF);
        }

        super.render(g, mouseX, mouseY, pt);
    }

    private static class SubModEntry {
        final String modId;
        final String name;
        final String version;
        final boolean loaded;
        boolean enabled;

        SubModEntry(String modId, String name, String version, boolean loaded, boolean enabled) {
            this.modId = modId;
            this.name = name;
            this.version = version;
            this.loaded = loaded;
            // A row that is not loaded is always disabled, whatever the manager reports.
            this.enabled = loaded && enabled;
        }
    }
}
