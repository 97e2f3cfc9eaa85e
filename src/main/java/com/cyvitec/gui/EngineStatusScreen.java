/*
 * Shows a scrollable table of engine statistics and configuration flags on a dimmed backdrop, with
 * buttons to go back, resize the panel and toggle a low-resource preset. init computes the panel
 * bounds, fills the entry list and places the widgets under the list. On every frame, render
 * recomputes the bounds from the configured width, rebuilds the entries at most once per 500 ms,
 * clamps the scroll, and then draws the panel, the visible rows and a scrollbar. The scroll
 * offset, the panel geometry and the entry array are shared between the input handlers and render.
 */
package com.cyvitec.gui;

import com.cyvitec.FEUMain;
import com.cyvitec.config.CyvitecConfig;
import com.cyvitec.config.ModConfig;
import com.cyvitec.engine.compute.ComputeManager;
import com.cyvitec.render.FarViewRenderer;
import com.cyvitec.world.ChunkPreloader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * 引擎状态屏幕
 * 透明背景 + 大矩形面板 + 分组条目
 */
public class EngineStatusScreen extends Screen {

    /**
     * Screen restored by the back button and by Escape.
     */
    private final Screen parent;

    /**
     * Wall-clock time in milliseconds of the last entry rebuild; starting at 0 makes the first
     * render refresh at once.
     */
    private long lastUpdate = 0;
    /**
     * Replaced as a whole by updateEntries, never edited in place, so render always iterates a
     * complete list.
     */
    private Entry[] entries = new Entry[0];

    /**
     * Pixels the list is shifted up; kept within 0..maxScroll by updateScroll and mouseScrolled.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;

    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int listBottom;

    private AbstractSliderButton widthSlider;

    /**
     * Static, so the toggle state carries over to later instances of this screen but is not itself
     * saved; it sets the button label shown in init.
     */
    private static boolean lowResourceMode = false;

    /**
     * One table row, either a key/value pair or a divider; dividers carry empty strings and are
     * drawn as a line instead of text.
     */
    private static class Entry {
        final String key;
        final String value;
        final boolean divider;

        Entry(String key, String value, boolean divider) {
            this.key = key;
            this.value = value;
            this.divider = divider;
        }
    }

    public EngineStatusScreen(Screen parent) {
        super(Component.translatable("cyvitec_engine.screen.engine_status.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // Bounds must exist before the buttons, since their y position is derived from listBottom.
        calcBounds();

        updateEntries();

        int btnY = listBottom + 8;
        this.addRenderableWidget(Button.builder(
                Component.translatable("cyvitec_engine.screen.common.back"),
                btn -> Minecraft.getInstance().setScreen(parent)
        ).bounds(this.width / 2 - 155, btnY, 150, 20).build());

        // The slider maps its 0..1 value linearly onto a panel width of 200..600, so its starting
        // value is the inverse of that mapping; for example, width 400 starts at 0.5.
        this.widthSlider = new AbstractSliderButton(this.width / 2 + 5, btnY, 150, 20,
                Component.translatable("cyvitec_engine.screen.common.panel_width"), (panelWidth - 200) / 400.0) {
            { updateMessage(); }

            @Override
            protected void updateMessage() {
                setMessage(Component.translatable("cyvitec_engine.screen.common.panel_width",
                        (int) (200 + this.value * 400)));
            }

            @Override
            protected void applyValue() {
                // The value is also written to ModConfig because render calls calcBounds every
                // frame and re-derives panelWidth from that field; without the write, the next
                // frame would undo the change.
                panelWidth = (int) (200 + this.value * 400);
                ModConfig.engineStatusPanelWidth = panelWidth;
            }
        };
        this.addRenderableWidget(this.widthSlider);

        this.addRenderableWidget(Button.builder(
                Component.literal(lowResourceMode ? "低资源: 开" : "低资源: 关"),
                btn -> {
                    // The static flag is flipped before the preset is applied and the label is
                    // refreshed, so all three agree.
                    lowResourceMode = !lowResourceMode;
                    applyLowResourceMode();
                    btn.setMessage(Component.literal(lowResourceMode ? "低资源: 开" : "低资源: 关"));
                }
        ).bounds(this.width / 2 - 48, btnY + 24, 96, 20).build());
    }

    private void calcBounds() {
        // The configured width is raised to at least 200 and then capped at the smaller of 600 and
        // the screen width minus 40. For example, on a 500-wide screen a stored 550 becomes 460;
        // on a 200-wide screen the cap of 160 wins even over the 200 floor.
        this.panelWidth = Math.min(Math.max(ModConfig.engineStatusPanelWidth, 200), Math.min(600, this.width - 40));
        this.panelLeft = (this.width - panelWidth) / 2;
        this.panelTop = 20;
        // Leaves 74 pixels under the list for the two button rows placed at listBottom + 8 and
        // listBottom + 32.
        this.listBottom = this.height - 74;
    }

    private int getContentHeight() {
        // Every entry, divider or not, takes 14 pixels, matching the row step in render; the 20
        // entries built by updateEntries give 22 + 280 = 302.
        int h = 22; // title
        for (Entry e : entries) h += 14;
        return h;
    }

    private void updateScroll() {
        // The visible list height excludes the 20-pixel title band. With a screen height of 300,
        // listBottom is 226, avail is 186, and the 302-pixel content gives maxScroll = 116.
        int avail = listBottom - panelTop - 20;
        int content = getContentHeight();
        maxScroll = Math.max(0, content - avail);
        // Re-clamping is needed because the content or the screen height may shrink between
        // frames, which would leave the old offset past the end.
        scrollOffset = Math.min(scrollOffset, maxScroll);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // One notch (scrollY = 1) scrolls 20 pixels toward the top; the result is clamped to
        // 0..maxScroll, and the event is always reported as consumed.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)(scrollY * 20)));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape returns to the parent instead of closing to the game.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            Minecraft.getInstance().setScreen(parent);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Left empty so that no default background is drawn; the fill at the start of render is the
     * screen's only backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float pt) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        g.fill(0, 0, this.width, this.height, 0xCC0A0A0A);

        // Recomputed every frame so slider drags and window resizes change the panel immediately,
        // without calling init again.
        calcBounds();

        long now = System.currentTimeMillis();
        // Throttles the rebuild, which queries several subsystems, to at most twice per second.
        if (now - lastUpdate > 500) {
            lastUpdate = now;
            updateEntries();
        }
        updateScroll();

        g.fill(panelLeft, panelTop, panelLeft + panelWidth, listBottom, 0xFF222222);

        g.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + 1, 0xFFFFFFFF);
        g.fill(panelLeft, listBottom - 1, panelLeft + panelWidth, listBottom, 0xFFFFFFFF);
        g.fill(panelLeft, panelTop, panelLeft + 1, listBottom, 0xFFFFFFFF);
        g.fill(panelLeft + panelWidth - 1, panelTop, panelLeft + panelWidth, listBottom, 0xFFFFFFFF);

        g.drawCenteredString(this.font, Component.translatable("cyvitec_engine.screen.engine_status.title"),
                this.width / 2, panelTop + 7, 0xFFAA00);

        int labelX = panelLeft + 10;
        int valueX = panelLeft + panelWidth / 2;
        // Rows start below the 22-pixel title band and move up as scrollOffset grows.
        int y = panelTop + 22 - scrollOffset;

        for (Entry e : entries) {
            if (e.divider) {
                // Rows are culled rather than clipped: a row is drawn only if its y lies between
                // 14 pixels below the panel top and listBottom, so scrolled-out rows never overlap
                // the title.
                if (y > panelTop + 14 && y < listBottom) {
                    g.fill(panelLeft + 4, y - 2, panelLeft + panelWidth - 4, y, 0xFFFFFFFF);
                }
                // Dividers advance y by the same 14 pixels as text rows, as getContentHeight
                // assumes.
                y += 14;
            } else {
                if (y > panelTop + 14 && y < listBottom) {
                    g.drawString(this.font, e.key, labelX, y, 0xDDDDDD);
                    g.drawString(this.font, e.value, valueX, y, 0xFFFFFF);
                }
                y += 14;
            }
        }

        if (maxScroll > 0) {
            int scrollAreaH = listBottom - panelTop - 22;
            // The thumb height is proportional to the visible share of the content, with a minimum
            // of 16. In the example above, the area is 184, so 184*184/(184+116) = 112 in integer
            // division.
            int barH = Math.max(16, scrollAreaH * scrollAreaH / (scrollAreaH + maxScroll));
            // The thumb travels over the area left after its own height; with scrollOffset at
            // maxScroll it sits 184 - 112 = 72 pixels below the top of the track.
            int barTop = panelTop + 22 + (int)((float) scrollOffset / maxScroll * (scrollAreaH - barH));
            g.fill(panelLeft + panelWidth - 8, barTop, panelLeft + panelWidth - 4, barTop + barH, 0xFFFFFFFF);
        }

        // Widgets are drawn last so the buttons and slider appear above the panel fill.
        super.render(g, mouseX, mouseY, pt);
    }

    /**
     * Turning it on writes both CyvitecConfig values and the matching ModConfig fields. Turning it
     * off restores the render distance default and 4 preload threads, then calls ModConfig.reload.
     * The lighting, water and weather flags are not set directly in that branch.
     */
    private void applyLowResourceMode() {
        if (lowResourceMode) {
            ModConfig.dynamicLighting = false;
            ModConfig.waterEnhancement = false;
            ModConfig.weatherEnhancement = false;
            CyvitecConfig.MOD_RENDER_DISTANCE.set(4);
            CyvitecConfig.CHUNK_PRELOAD_THREADS.set(1);
            ModConfig.modRenderDistance = 4;
            ModConfig.chunkPreloadThreads = 1;
        } else {
            CyvitecConfig.MOD_RENDER_DISTANCE.set(CyvitecConfig.MOD_RENDER_DISTANCE.getDefault());
            CyvitecConfig.CHUNK_PRELOAD_THREADS.set(4);
            ModConfig.reload();
        }
        // Any exception while saving the game options is ignored, so the toggle itself still
        // completes.
        try {
            Minecraft.getInstance().options.save();
        } catch (Exception ignored) {}
    }

    /**
     * Builds five groups separated by divider rows: version and renderer basics, far-view render
     * statistics, chunk preloading, feature flags from ModConfig, and the compute pool. Values are
     * read live from those classes on each call.
     */
    private void updateEntries() {
        List<Entry> result = new ArrayList<>();

        result.add(new Entry(i18n("cyvitec_engine.screen.engine_status.version"), "1.1.0", false));
        result.add(new Entry(i18n("cyvitec_engine.screen.engine_status.renderer"), FEUMain.getCurrentRendererName(), false));
        result.add(new Entry(i18n("cyvitec_engine.screen.engine_status.render_distance"), FEUMain.getRenderDistance() + " chunks", false));
        result.add(new Entry(i18n("cyvitec_engine.screen.engine_status.lod"), FEUMain.isLodEnabled() ? i18n("cyvitec_engine.common.enabled") : i18n("cyvitec_engine.common.disabled"), false));
        result.add(new Entry(i18n("cyvitec_engine.screen.engine_status.fps_limit"), getCurrentFpsLimit(), false));

        result.add(new Entry("", "", true));

        result.add(new Entry(i18n("cyvitec_engine.screen.engine_status.farview_draw"), String.valueOf(FarViewRenderer.getLastDrawnPoints()), false));
        result.add(new Entry(i18n("cyvitec_engine.screen.engine_status.farview_time"), FarViewRenderer.getLastRenderTimeMs() + " ms", false));
        result.add(new Entry(i18n("cyvitec_engine.screen.engine_status.adaptive_level"), String.valueOf(FarViewRenderer.getAdaptiveLevel()), false));

        result.add(new Entry("", "", true));

        result.add(new Entry(i18n("cyvitec_engine.screen.engine_status.preloaded"), String.valueOf(ChunkPreloader.getLoadedCount()), false));
        result.add(new Entry(i18n("cyvitec_engine.screen.engine_status.pending"), String.valueOf(ChunkPreloader.getRequestedCount()), false));
        result.add(new Entry(i18n("cyvitec_engine.screen.engine_status.progress"), ChunkPreloader.getProgressPercent() + "%", false));

        result.add(new Entry("", "", true));

        result.add(new Entry(i18n("cyvitec_engine.screen.engine_status.lighting"), ModConfig.dynamicLighting ? i18n("cyvitec_engine.common.on") : i18n("cyvitec_engine.common.off"), false));
        result.add(new Entry(i18n("cyvitec_engine.screen.engine_status.water"), ModConfig.waterEnhancement ? i18n("cyvitec_engine.common.on") : i18n("cyvitec_engine.common.off"), false));
        result.add(new Entry(i18n("cyvitec_engine.screen.engine_status.weather"), ModConfig.weatherEnhancement ? i18n("cyvitec_engine.common.on") : i18n("cyvitec_engine.common.off"), false));

        result.add(new Entry("", "", true));

        result.add(new Entry(i18n("cyvitec_engine.screen.engine_status.compute_pool"), String.valueOf(ComputeManager.getPoolSize()), false));
        result.add(new Entry(i18n("cyvitec_engine.screen.engine_status.compute_pending"), String.valueOf(ComputeManager.getPendingTaskCount()), false));

        entries = result.toArray(new Entry[0]);
    }

    /**
     * Resolves a translation key to text in the current language; a key with no translation comes
     * back as the key itself.
     */
    private static String i18n(String key) {
        return net.minecraft.network.chat.Component.translatable(key).getString();
    }

    private static String getCurrentFpsLimit() {
        int limit = Minecraft.getInstance().options.framerateLimit().get();
        // Limits of 260 or more are shown as the translated "unlimited"; lower values are shown as
        // a number followed by fps.
        return limit >= 260 ? i18n("cyvitec_engine.common.unlimited") : limit + " fps";
    }
}
