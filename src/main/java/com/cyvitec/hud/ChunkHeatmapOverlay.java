/*
 * Draws a 9×9 grid of chunk cells centred on the player's chunk in the top-left HUD while a static
 * flag is on; the tick handler flips that flag when F9 is held. For each cell the render pass asks
 * getChunkColor, which checks the player cell first, then whether the client chunk source has the
 * chunk, then the distance against ModConfig.chunkPreloadRadius.
 */
package com.cyvitec.hud;

import com.cyvitec.config.ModConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class ChunkHeatmapOverlay {
    private static boolean visible = false;
    /**
     * Ticks left before F9 is read again; the key is polled as held, not as a press event, so
     * without this 10-tick wait one keypress would flip the flag on many ticks in a row.
     */
    private static int cooldown = 0;
    private static final int GRID_SIZE = 9;
    private static final int CELL_SIZE = 8;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (cooldown > 0) { cooldown--; return; }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        long w = mc.getWindow().getWindow();
        if (GLFW.glfwGetKey(w, GLFW.GLFW_KEY_F9) == GLFW.GLFW_PRESS) {
            visible = !visible; cooldown = 10;
            mc.player.displayClientMessage(Component.literal(
                visible ? "§a[区块热力图] 已开启" : "§7[区块热力图] 已关闭"), true);
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!visible) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ChunkPos center = mc.player.chunkPosition();
        GuiGraphics gui = event.getGuiGraphics();
        int startX = 4, startY = 24;

        // 标题
        gui.drawString(mc.font, Component.literal("§7区块热力图 [F9]"),
            startX, startY - 16, 0xFFFFFF);

        // 热力图格子
        int half = GRID_SIZE / 2;
        for (int dz = -half; dz <= half; dz++) {
            for (int dx = -half; dx <= half; dx++) {
                int cx = center.x + dx, cz = center.z + dz;
                int color = getChunkColor(cx, cz, center.x, center.z, mc);
                // Each cell is 8 px plus a 1 px gap, a 9 px pitch: dx = -4 lands at x = 4 and dx =
                // 4 at x = 76, so the grid is an 81 px square.
                int x = startX + (dx + half) * (CELL_SIZE + 1);
                int y = startY + (dz + half) * (CELL_SIZE + 1);
                gui.fill(x, y, x + CELL_SIZE, y + CELL_SIZE, color);
                // 格子边框
                gui.fill(x, y, x + 1, y + CELL_SIZE, 0x44000000);
                gui.fill(x + CELL_SIZE - 1, y, x + CELL_SIZE, y + CELL_SIZE, 0x44000000);
                gui.fill(x, y, x + CELL_SIZE, y + 1, 0x44000000);
                gui.fill(x, y + CELL_SIZE - 1, x + CELL_SIZE, y + CELL_SIZE, 0x44000000);
            }
        }

        // 图例
        String legend = "§a■已加载 §e■预加载 §c■未加载 §f◆玩家";
        gui.drawString(mc.font, Component.literal(legend),
            startX, startY + GRID_SIZE * (CELL_SIZE + 1) + 4, 0xFFFFFF);
    }

    private static int getChunkColor(int cx, int cz, int centerX, int centerZ, Minecraft mc) {
        if (cx == centerX && cz == centerZ) return 0xFFFFFFFF; // 玩家位置
        if (mc.level.getChunkSource().hasChunk(cx, cz)) return 0xCC00CC00; // 已加载-绿色
        // Distance is the larger axis offset, so the preload zone is a square: from centre (10, 5)
        // the cell (13, 3) has distance max(3, 2) = 3. The player cell and loaded chunks have
        // already returned, so only unloaded chunks reach this test.
        int dist = Math.max(Math.abs(cx - centerX), Math.abs(cz - centerZ));
        // Both the distance and the preload radius are in chunks.
        if (dist <= ModConfig.chunkPreloadRadius) return 0xCCFFAA00; // 预加载-黄色
        return 0xCCFF0000; // 未加载-红色
    }
}
