/*
 * Adds an engine-info button to the top-left corner of the title screen whenever that screen
 * finishes initializing; the class is registered as a client-side event subscriber through its
 * annotation. Clicking it shows the engine status screen when no player exists, or otherwise posts
 * a multi-line summary to chat. The Minecraft instance is cached once in a static field, and both
 * handlers go through it.
 */
package com.cyvitec.gui;

import com.cyvitec.FEUMain;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * 主菜单事件处理器 - 在主界面显示引擎信息按钮
 */
@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class FEUMainMenu {
    
    private static final Minecraft mc = Minecraft.getInstance();
    /**
     * Overwritten on every title-screen init; it holds only the most recently created button.
     */
    private static Button engineInfoButton;
    
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Every screen's init fires this event, so all screens other than the title screen are
        // ignored.
        if (!(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        
        // 创建引擎信息按钮（每次标题界面初始化都添加）
        engineInfoButton = Button.builder(
                Component.literal("§6§lCyvitec Engine§r §7Engine Info"),
                btn -> showEngineInfo()
        ).bounds(10, 10, 130, 20).build();
        
        // Added through the event rather than to the screen directly, because a title-screen init
        // rebuilds its widget list and discards earlier buttons.
        event.addListener(engineInfoButton);
    }
    
    private static void showEngineInfo() {
        // Without a player (the usual case on the title screen) the engine status screen shows it.
        if (mc.player == null) {
            // The current screen becomes the parent, so back or Escape on the status screen
            // returns to it.
            mc.setScreen(new EngineStatusScreen(mc.screen));
        } else {
            // Section-sign codes set the colors and bold or italic styles, and each line ends with
            // a reset so one line's style does not carry into the next.
            String info = "§6§l【Cyvitec Engine 梵呆引擎】§r\n";
            info += "§7版本: §ffandai_engine§r\n";
            info += "§7渲染器: §f" + FEUMain.getCurrentRendererName() + "§r\n";
            info += "§7视距: §f" + FEUMain.getRenderDistance() + " chunks§r\n";
            info += "§7LOD: §f" + (FEUMain.isLodEnabled() ? "启用" : "禁用") + "§r\n";
            info += "\n§7§o自研渲染引擎~§r";
            
            // The false argument sends the text to the chat area instead of the action bar.
            mc.player.displayClientMessage(Component.literal(info), false);
        }
    }
}
