/*
 * A modal help panel that shows a translated description, word-wrapped to a fixed width, under a
 * title, with a single back button. init resolves and wraps the text, sizes a 360-wide panel
 * around the lines and centers it, and builds the back button. The button is not registered as a
 * widget: render draws it and mouseClicked forwards clicks to it directly. Back, Escape and
 * onClose all return to the parent screen.
 */
package com.cyvitec.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * 通用帮助弹窗界面
 */
public class HelpScreen extends Screen {

    private final Screen parent;
    /**
     * Kept separately from the screen title, which has "? " prepended, so render can apply its own
     * prefix and colors.
     */
    private final Component title;
    private final String descriptionKey;
    /**
     * Rebuilt in each init, since wrapping needs the font, which is available once the screen is
     * initialized.
     */
    private List<String> wrappedLines;
    
    // 布局常量
    private static final int PADDING = 30;
    private static final int TITLE_Y = 20;
    private static final int DESC_Y = 50;
    private static final int LINE_HEIGHT = 12;
    private static final int MAX_LINE_WIDTH = 300;
    
    private Button backButton;
    
    // 面板信息用于重新定位
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    public HelpScreen(Screen parent, Component title, String descriptionKey) {
        super(Component.literal("? ").append(title));
        this.parent = parent;
        this.title = title;
        this.descriptionKey = descriptionKey;
    }

    @Override
    protected void init() {
        super.init();
        // Clears widgets from an earlier init, such as one after a resize, before rebuilding the
        // layout.
        this.clearWidgets();
        
        // 预处理文本
        String desc = Component.translatable(descriptionKey).getString();
        // 没有对应翻译时使用默认说明
        if (desc.equals(descriptionKey)) {
            // A translation lookup that fails returns the key unchanged, and this comparison
            // detects that case.
            desc = "暂无详细说明。"; 
        }
        this.wrappedLines = wrapText(desc, MAX_LINE_WIDTH);
        
        // 计算面板位置并创建返回按钮
        panelW = 360;
        // The panel grows by 12 pixels per wrapped line on top of a fixed 110 for the title, the
        // divider and the button. For example, 3 lines give 146; on a 427x240 screen the panel
        // starts at (33, 47).
        panelH = wrappedLines.size() * LINE_HEIGHT + 110;
        panelX = (this.width - panelW) / 2;
        panelY = (this.height - panelH) / 2;
        
        int btnX = panelX + (panelW - 100) / 2;
        // The button sits 32 pixels above the panel bottom; in the example above its top is at 47
        // + 146 - 32 = 161.
        int btnY = panelY + panelH - 32;
        
        this.backButton = Button.builder(
                Component.translatable("cyvitec_engine.screen.settings.back"),
                b -> Minecraft.getInstance().setScreen(parent)
        ).bounds(btnX, btnY, 100, 22).build();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // 半透明背景
        g.fill(0, 0, this.width, this.height, 0xDD0A0A0A);
        
        // 内容面板背景
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xFF1A1A1A);
        g.fill(panelX, panelY, panelX + panelW, panelY + 1, 0xFF555555);
        g.fill(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, 0xFF555555);
        g.fill(panelX, panelY, panelX + 1, panelY + panelH, 0xFF555555);
        g.fill(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, 0xFF555555);
        
        // 标题
        g.drawCenteredString(this.font, Component.literal("§e? §f").append(this.title), 
                this.width / 2, panelY + 14, 0xFFFFFF);
        
        // 分割线
        g.fill(panelX + 20, panelY + 30, panelX + panelW - 20, panelY + 31, 0xFF444444);
        
        // 描述文本
        for (int i = 0; i < wrappedLines.size(); i++) {
            // Text starts 30 pixels in, so the 300-pixel wrap width fills the 360-pixel panel with
            // 30 pixels of margin on each side.
            g.drawString(this.font, wrappedLines.get(i), panelX + 30, panelY + 42 + i * LINE_HEIGHT, 0xFFCCCCCC);
        }
        
        // 渲染按钮
        if (backButton != null) {
            // Drawn explicitly because the button was never added with addRenderableWidget, so
            // super.render would not draw it.
            backButton.render(g, mouseX, mouseY, pt);
        }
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
    public boolean mouseClicked(double mx, double my, int button) {
        // Clicks are forwarded by hand for the same reason; clicks outside the button fall through
        // to the default handling.
        if (backButton != null && backButton.isMouseOver(mx, my)) {
            return backButton.mouseClicked(mx, my, button);
        }
        
        return super.mouseClicked(mx, my, button);
    }
    
    @Override
    public void onClose() {
        // Replaces the default close so that every close path returns to the parent screen.
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * 将长文本按指定宽度折行（处理纯文本）
     */
    private List<String> wrapText(String text, int maxWidth) {
        // Null or empty text yields a single placeholder line, so the list is never empty and the
        // panel keeps at least one text row.
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            lines.add("(无描述)");
            return lines;
        }
        
        StringBuilder currentLine = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String testLine = currentLine.toString() + c;
            // Breaks are chosen purely by measured pixel width, one character at a time, even in
            // the middle of a word. A character is moved to a new line only when adding it would
            // exceed maxWidth and the current line is not empty, so a single over-wide character
            // still gets its own line.
            if (this.font.width(testLine) > maxWidth) {
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder();
                }
            }
            currentLine.append(c);
        }
        // Flushes the last partial line, which the loop never adds by itself.
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        return lines;
    }
}
