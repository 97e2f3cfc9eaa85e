// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Text metrics of the default font: 9 px lines, 6 px per Latin glyph, 4 per space, 9 per wide (CJK) glyph. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) { i++; continue; }
            w += c == ' ' ? 4 : c >= 0x2E80 ? 9 : 6;
        }
        return w;
    }

    public int width(Component text) { return width(text.getString()); }
}
