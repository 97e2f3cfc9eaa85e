/*
 * Shows the compatibility issues found when the screen is built, as a scrollable list with a
 * 100-tick countdown that returns to the parent screen unless the player cancels. calcBounds
 * derives the panel and list edges from the window size; init uses them for the buttons and the
 * scroll range, and render recomputes them each frame. Cancelling, by button or Escape, stops the
 * countdown and opens a dialog that either leaves for the parent, optionally turning these
 * warnings off, or comes back here with the same fields.
 */
package com.cyvitec.gui;

import com.cyvitec.compat.ModCompatChecker;
import com.cyvitec.config.ModConfig;

import java.awt.Desktop;
import java.net.URI;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class ModCompatScreen extends Screen {
    private final Screen parent;
    private final List<ModCompatChecker.CompatIssue> issues;
    /**
     * Counts down once per tick in tick(); render turns the remaining share into the progress bar,
     * so 100 is both the timeout and the bar's full scale.
     */
    private int autoCloseTicks = 100;
    private int scrollOffset = 0;
    private int maxScroll = 0;
    /**
     * Filled by calcBounds from the current window size; init and render both call it before
     * reading these.
     */
    private int panelLeft, panelTop, panelWidth, listBottom;
    private boolean cancelled = false;
    private Checkbox rememberCheckbox;

    private static final int ISSUE_HEIGHT = 52;
    private static final int PROGRESS_BAR_HEIGHT = 4;

    public ModCompatScreen(Screen parent) {
        super(Component.translatable("cyvitec_engine.screen.compat.title"));
        this.parent = parent;
        // Fetched once per instance, so returning to this screen from the dialog shows the same
        // list.
        this.issues = ModCompatChecker.check();
    }

    @Override
    protected void init() {
        calcBounds();
        // Total row height minus the visible span. Example: window height 300 gives listBottom 224
        // and a span of 224 - 40 - 34 = 150; five issues take 260 px, so maxScroll is 110. When
        // everything fits it is 0.
        maxScroll = Math.max(0, issues.size() * ISSUE_HEIGHT - (listBottom - panelTop - 34));
        // 窗口变大时 maxScroll 变小，滚动位置随之收回
        scrollOffset = Math.min(scrollOffset, maxScroll);

        int btnY = listBottom + 8;
        // Three equal buttons with 4 px gaps: a 420 px panel gives btnW 134 and left edges at +4,
        // +138 and +272.
        int btnW = (panelWidth - 16) / 3;
        addRenderableWidget(Button.builder(Component.translatable("cyvitec_engine.screen.compat.curseforge"),
                btn -> openUrl("https://www.curseforge.com/minecraft")).bounds(panelLeft + 4, btnY, btnW, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("cyvitec_engine.screen.compat.modrinth"),
                btn -> openUrl("https://modrinth.com")).bounds(panelLeft + 8 + btnW, btnY, btnW, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("cyvitec_engine.screen.compat.github"),
                btn -> openUrl("https://github.com")).bounds(panelLeft + 12 + 2 * btnW, btnY, btnW, 20).build());

        btnY += 26;
        addRenderableWidget(Button.builder(Component.translatable("cyvitec_engine.screen.compat.cancel"),
                btn -> showCancelConfirm()).bounds(panelLeft + 4, btnY, panelWidth - 8, 20).build());

        btnY += 24;
        // Built unticked each time init runs, including when the dialog returns to this screen.
        rememberCheckbox = Checkbox.builder(Component.translatable("cyvitec_engine.screen.compat.remember"),
                Minecraft.getInstance().font).pos(panelLeft + 4, btnY).selected(false).build();
        addRenderableWidget(rememberCheckbox);
    }

    private void showCancelConfirm() {
        // 玩家按下取消即停止倒计时
        cancelled = true;
        StringBuilder sb = new StringBuilder();
        // At most five names, one per line; with eight issues the text ends with a suffix counting
        // 3 more.
        for (int i = 0; i < Math.min(issues.size(), 5); i++) {
            var issue = issues.get(i);
            sb.append("• ").append(issue.modName()).append("\n");
        }
        if (issues.size() > 5) sb.append("...及其他 ").append(issues.size() - 5).append(" 个");
        // trim drops the trailing newline left when there are five or fewer names.
        String msg = sb.toString().trim();

        // Read now, while the checkbox is still on screen, and captured by the dialog callback.
        boolean remember = rememberCheckbox != null && rememberCheckbox.selected();
        var confirm = new ConfirmScreen(result -> {
            if (result) {
                if (remember) {
                    ModConfig.showCompatWarnings = false;
                    ModConfig.save();
                }
                Minecraft.getInstance().setScreen(parent);
            } else {
                // The screen comes back with its countdown stopped.
                Minecraft.getInstance().setScreen(this);
            }
        }, Component.translatable("cyvitec_engine.screen.compat.cancel_warning", msg), Component.translatable("cyvitec_engine.screen.compat.cancel_confirm"));
        Minecraft.getInstance().setScreen(confirm);
    }

    @Override
    public void tick() {
        // Once cancelled is set the countdown freezes; on reaching zero it switches to the parent
        // once, as the counter then stays at 0.
        if (!cancelled && autoCloseTicks > 0) {
            autoCloseTicks--;
            if (autoCloseTicks <= 0) Minecraft.getInstance().setScreen(parent);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        g.fill(0, 0, this.width, this.height, 0xCC0A0A0A);
        calcBounds();

        g.drawCenteredString(this.font, Component.translatable("cyvitec_engine.screen.compat.title"), this.width / 2, 10, 0xFFAA00);
        String sub = Component.translatable("cyvitec_engine.screen.compat.count", issues.size()).getString();
        g.drawCenteredString(this.font, Component.literal(sub), this.width / 2, 24, 0xFF888888);

        int barY = 32;
        // Rises from 0 to 1 as the countdown runs: with 40 ticks left it is 0.6, filling 60% of
        // the bar in the middle colour; the thresholds 0.3 and 0.7 choose the other two colours.
        float progress = 1.0f - autoCloseTicks / 100f;
        g.fill(panelLeft, barY, panelLeft + panelWidth, barY + PROGRESS_BAR_HEIGHT, 0xFF333333);
        int fillW = (int)(panelWidth * progress);
        int barColor = progress > 0.7f ? 0xFF00AA00 : progress > 0.3f ? 0xFFAAAA00 : 0xFFAA0000;
        g.fill(panelLeft, barY, panelLeft + fillW, barY + PROGRESS_BAR_HEIGHT, barColor);

        int listTop = barY + PROGRESS_BAR_HEIGHT + 4;
        g.fill(panelLeft, listTop, panelLeft + panelWidth, listBottom, 0xFF222222);
        g.fill(panelLeft, listTop, panelLeft + panelWidth, listTop + 1, 0xFFFFFFFF);

        // The scissor cuts rows that straddle the list edges; the check below skips rows wholly
        // outside but still advances y past them.
        g.enableScissor(panelLeft, listTop, panelLeft + panelWidth, listBottom);
        int y = listTop + 4 - scrollOffset;
        for (int i = 0; i < issues.size(); i++) {
            var issue = issues.get(i);
            int entryBottom = y + ISSUE_HEIGHT;
            if (entryBottom > listTop && y < listBottom) {
                // The row background is clamped to the list band; in each 52 px row the name sits
                // 4 px down, the description 18 px, and a one-pixel divider 34 px.
                g.fill(panelLeft + 4, Math.max(y, listTop), panelLeft + panelWidth - 4, Math.min(entryBottom, listBottom), 0x30440000);
                g.drawString(this.font, issue.modName(), panelLeft + 10, y + 4, 0xFFAA44);
                g.drawString(this.font, "§7" + issue.description(), panelLeft + 10, y + 18, 0xFF888888);
                g.fill(panelLeft + 10, y + ISSUE_HEIGHT - 18, panelLeft + panelWidth - 14, y + ISSUE_HEIGHT - 17, 0x30FFFFFF);
            }
            y += ISSUE_HEIGHT;
        }
        g.disableScissor();

        if (maxScroll > 0) {
            int scrollH = listBottom - listTop;
            // The thumb shrinks with the hidden share, at least 16 px. Example: a 184 px list with
            // maxScroll 110 gives 184*184/294 = 115, and the thumb travels the remaining 69 px as
            // scrollOffset goes from 0 to 110.
            int barH = Math.max(16, scrollH * scrollH / (scrollH + maxScroll));
            int barTop = listTop + (int)((float) scrollOffset / maxScroll * (scrollH - barH));
            g.fill(panelLeft + panelWidth - 6, barTop, panelLeft + panelWidth - 2, barTop + barH, 0x99FFFFFF);
        }

        super.render(g, mouseX, mouseY, pt);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel step moves 20 px; scrolling up (positive sy) lowers the offset, clamped to
        // 0..maxScroll, and the event is always consumed.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)(sy * 20)));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape opens the cancel dialog instead of closing the screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            showCancelConfirm();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float pt) {}

    private void calcBounds() {
        panelWidth = Math.min(420, this.width - 40);
        panelLeft = (this.width - panelWidth) / 2;
        panelTop = 40;
        // The panel is capped at 420 px, otherwise leaving 20 px margins; the list stops 76 px
        // above the bottom to leave room for the two button rows and the checkbox.
        listBottom = this.height - 76;
    }

    private void openUrl(String url) {
        // Opens only where the desktop supports browsing; any failure is swallowed, so the button
        // then does nothing.
        try { if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(new URI(url)); } catch (Exception ignored) {}
    }
}
