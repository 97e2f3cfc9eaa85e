/*
 * Lets the player move four HUD elements. F7, polled each client tick, toggles an edit mode that
 * frees the cursor and draws a box and label for each element. In edit mode, a mouse press with
 * nothing picked is hit-tested by onMouseClick, which remembers the element and the cursor offset.
 * The next press goes to onMouseDrag, which stores the new position in ModConfig.hudPositions and
 * clears the pick. Positions come from that map or else from DEFAULTS, and the public getDrawX and
 * getDrawY turn them into screen coordinates.
 */
package com.cyvitec.hud;

import com.cyvitec.config.ModConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.lwjgl.glfw.GLFW;

/**
 * HUD 拖拽编辑器 — F7 进入编辑模式，拖动调整各元素位置
 */
@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class HudEditor {

    private static boolean editMode = false;
    private static int cooldown = 0;
    /**
     * Id picked by the last press, or null; while it is set, the next press is a drop instead of a
     * pick.
     */
    private static String dragging = null;
    /**
     * Cursor position minus the element's drawn origin at pick time, so the drop keeps the same
     * point of the element under the cursor.
     */
    private static int dragOffX, dragOffY;

    // HUD 元素注册：ID, 默认X, 默认Y, 是否水平居中
    private static final Map<String, HudPos> DEFAULTS = new LinkedHashMap<>();
    static {
        // Insertion order is kept, so when boxes overlap the hit test picks the earliest entry;
        // only ids listed here are drawn and can be picked.
        DEFAULTS.put("rocket_bar", new HudPos(-1, 4, true));
        DEFAULTS.put("roll_indicator", new HudPos(50, 14, false));
        DEFAULTS.put("horizon_info", new HudPos(100, -30, false)); // Y为负表示距底部偏移
        DEFAULTS.put("speed_altitude", new HudPos(4, -1, false));
    }

    public record HudPos(int x, int y, boolean centered) {
        // centered=true 时，x 相对于屏幕中心偏移
    }

    /** 获取 HUD 元素的当前位置 */
    public static HudPos getPos(String id) {
        // A saved position wins over the default; an id in neither map falls back to (0, 0)
        // uncentred.
        if (ModConfig.hudPositions.containsKey(id)) return ModConfig.hudPositions.get(id);
        return DEFAULTS.getOrDefault(id, new HudPos(0, 0, false));
    }

    /** 计算 HUD 元素的实际绘制X */
    public static int getDrawX(String id, int sw) {
        HudPos p = getPos(id);
        // For centred entries x is an offset from the middle: rocket_bar on a 480-wide GUI draws
        // at 240 - 1 = 239.
        return p.centered() ? sw / 2 + p.x() : p.x();
    }

    /** 计算 HUD 元素的实际绘制Y */
    public static int getDrawY(String id, int sh) {
        HudPos p = getPos(id);
        // Negative y counts up from the bottom: horizon_info on a 270-high GUI draws at 270 - 30 =
        // 240, while y 0 is the top edge.
        return p.y() < 0 ? sh + p.y() : p.y();
    }

    // ══ 快捷键：F7 ══

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // 编辑模式下保持鼠标释放（关闭界面后游戏会重新锁定鼠标），光标才可见、位置才真实
        if (editMode && mc.screen == null && mc.mouseHandler.isMouseGrabbed()) mc.mouseHandler.releaseMouse();
        if (cooldown > 0) { cooldown--; return; }
        long w = mc.getWindow().getWindow();
        if (GLFW.glfwGetKey(w, GLFW.GLFW_KEY_F7) == GLFW.GLFW_PRESS) {
            editMode = !editMode;
            cooldown = 10;
            mc.player.displayClientMessage(Component.literal(
                editMode ? "§a[HUD编辑] 进入编辑模式 — 拖动元素，F7退出" : "§7[HUD编辑] 已退出"), true);
            if (!editMode) dragging = null;
            // 退出编辑模式时把鼠标交还给游戏
            if (!editMode && mc.screen == null) mc.mouseHandler.grabMouse();
        }
    }

    @SubscribeEvent
    public static void onMouseClick(InputEvent.MouseButton.Pre event) {
        if (!editMode || event.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) return; // 打开界面时不处理
        if (mc.player == null) return;
        // 编辑模式下的点击不交给游戏（不攻击，也不重新锁定鼠标）
        event.setCanceled(true);
        long w = mc.getWindow().getWindow();
        double[] mxArr = new double[1], myArr = new double[1];
        GLFW.glfwGetCursorPos(w, mxArr, myArr);
        // Converts window pixels to GUI-scaled units; for example, a 1920-wide window with a
        // 480-wide GUI maps cursor x 960 to 240.
        double mx = mxArr[0] * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
        double my = myArr[0] * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight();
        int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();

        for (String id : DEFAULTS.keySet()) {
            int ex = getDrawX(id, sw), ey = getDrawY(id, sh);
            int wd = getElementWidth(id), ht = getElementHeight(id);
            // The 2 px margin matches the box filled in onRenderGui; a press that hits nothing is
            // still cancelled and leaves dragging null.
            if (mx >= ex - 2 && mx <= ex + wd + 2 && my >= ey - 2 && my <= ey + ht + 2) {
                dragging = id;
                dragOffX = (int) mx - ex;
                dragOffY = (int) my - ey;
                break;
            }
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!editMode) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        GuiGraphics gui = event.getGuiGraphics();
        int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();

        // 编辑模式提示
        gui.drawString(mc.font, Component.literal("§e[HUD编辑模式] 拖动调整位置，F7退出"), 4, 4, 0xFFFFFF);

        // 绘制元素边框
        for (String id : DEFAULTS.keySet()) {
            int ex = getDrawX(id, sw), ey = getDrawY(id, sh);
            int w = getElementWidth(id), h = getElementHeight(id);
            int color = id.equals(dragging) ? 0xCC00FF00 : 0x44FFFFFF;
            gui.fill(ex - 2, ey - 2, ex + w + 2, ey + h + 2, color);
            gui.renderOutline(ex - 3, ey - 3, w + 6, h + 6, 0xFFFFFFFF);
            gui.drawString(mc.font, Component.literal("§7" + id), ex + w + 4, ey, 0xFFFFFF);
        }

        // 操作提示
        gui.drawString(mc.font, Component.literal("§7[左键拖拽元素调整位置]"), 4, 16, 0xFFFFFF);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMouseDrag(InputEvent.MouseButton.Pre event) {
        // The press after the grab places the element at the cursor and lets it go. Nothing moves
        // between presses. This runs before onMouseClick and cancels the press, so the same press
        // does not grab again.
        if (!editMode || dragging == null || event.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) return; // 打开界面时不处理
        if (mc.player == null) return;
        int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();
        long w = mc.getWindow().getWindow();
        double[] mxArr = new double[1], myArr = new double[1];
        GLFW.glfwGetCursorPos(w, mxArr, myArr);
        double mx = mxArr[0] * sw / mc.getWindow().getScreenWidth();
        double my = myArr[0] * sh / mc.getWindow().getScreenHeight();
        HudPos old = getPos(dragging);
        int newX = (int)mx - dragOffX;
        int newY = (int)my - dragOffY;
        // Centred elements store x relative to the middle: cursor 300, offset 10 and width 480
        // give 290 - 240 = 50.
        if (old.centered()) newX -= sw / 2;
        // 放到屏幕顶部之上按 0 处理（负值表示距底部偏移）
        newY = Math.max(0, newY);
        // Positions in the lower half become bottom offsets: with sh 270 a y of 200 is stored as
        // -70, which getDrawY turns back into 200.
        if (newY > sh / 2) newY -= sh; // 底部元素用负值
        ModConfig.hudPositions.put(dragging, new HudPos(newX, newY, old.centered()));
        dragging = null; // 放下后松开
        event.setCanceled(true);
    }

    /** 供其他渲染器查询是否在编辑模式 */
    public static boolean isEditMode() { return editMode; }

    // 各 HUD 元素预估尺寸
    private static int getElementWidth(String id) {
        // Fixed size estimates used both for hit testing and for the edit boxes; unknown ids get
        // 50 by 10.
        return switch(id) { case "rocket_bar" -> 120; case "roll_indicator" -> 30; case "horizon_info" -> 140; case "speed_altitude" -> 120; default -> 50; };
    }
    private static int getElementHeight(String id) {
        return switch(id) { case "rocket_bar" -> 10; case "roll_indicator" -> 10; case "horizon_info" -> 20; case "speed_altitude" -> 10; default -> 10; };
    }
}
