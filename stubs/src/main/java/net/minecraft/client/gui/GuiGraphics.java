// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * Drawing of one GUI frame. The stand-in does not draw: it records the strings (with position) and the widgets
 * drawn, for the text screenshot (F2), and counts the filled rectangles.
 */
public class GuiGraphics {
    private final int width;
    private final int height;
    private final List<String> lines = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final Map<Integer, Integer> fills = new LinkedHashMap<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }

    public void fill(int x1, int y1, int x2, int y2, int color) { fills.merge(color, 1, Integer::sum); }

    public void renderOutline(int x, int y, int width, int height, int color) { fills.merge(color, 4, Integer::sum); }

    public void enableScissor(int x1, int y1, int x2, int y2) { scissors.push(new int[] { x1, y1, x2, y2 }); }

    public void disableScissor() { scissors.poll(); }

    /** True if the rectangle lies wholly outside the current scissor area. */
    private boolean clipped(int x, int y, int w, int h) {
        int[] s = scissors.peek();
        return s != null && (x + w <= s[0] || y + h <= s[1] || x >= s[2] || y >= s[3]);
    }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        String plain = ChatFormatting.stripFormatting(text);
        lines.add("text x=" + x + " y=" + y + (clipped(x, y, font.width(text), font.lineHeight) ? " clipped" : "") + " \"" + plain + "\"");
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    /** Called by a widget when it is drawn. */
    public void recordWidget(AbstractWidget widget) {
        boolean out = clipped(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
        lines.add("widget " + widget.describe() + (out ? " clipped" : ""));
    }

    /** The recorded lines of this frame, then the count of filled rectangles: in all, then per ARGB colour (first seen first). */
    public List<String> describe() {
        List<String> all = new ArrayList<>(lines);
        StringBuilder sb = new StringBuilder("fills " + fills.values().stream().mapToInt(Integer::intValue).sum());
        fills.forEach((color, n) -> sb.append(String.format(" %08X", color)).append('x').append(n));
        all.add(sb.toString());
        return all;
    }
}
