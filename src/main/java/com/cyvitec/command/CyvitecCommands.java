/*
 * Registers the client-side /cyvitec command tree on RegisterCommandsEvent and maps its
 * subcommands onto FpsOverlay's display mode. As modeName labels them, mode 0 is off, 1 FPS only,
 * 2 adds minimum FPS, 3 adds stability and 4 shows all. The bare command prints a status summary
 * built from the overlay's getters. Every handler reports through sendSuccess and returns 1 as the
 * Brigadier success count.
 */
package com.cyvitec.command;

import com.cyvitec.FEUMain;
import com.cyvitec.hud.FpsOverlay;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class CyvitecCommands {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 0 lets any command source run /cyvitec and its subcommands.
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("cyvitec")
            .requires(src -> src.hasPermission(0))
            .executes(CyvitecCommands::showStatus)
            // /cyvitec fps
            .then(LiteralArgumentBuilder.<CommandSourceStack>literal("fps")
                .executes(ctx -> toggleFps(ctx))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("on")
                    .executes(ctx -> setFpsMode(ctx, 1)))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("off")
                    .executes(ctx -> setFpsMode(ctx, 0)))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("low")
                    .executes(CyvitecCommands::toggleLow))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("%")
                    .executes(CyvitecCommands::toggleStability))
            )
        );
    }

    private static int showStatus(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // The false argument keeps the feedback from being broadcast to other operators, and each
        // message is built lazily in a supplier.
        src.sendSuccess(() -> Component.literal("§6§l=== Cyvitec Engine v" + FEUMain.MOD_VERSION + " ==="), false);
        src.sendSuccess(() -> Component.literal("§7FPS覆盖层: " + modeName(FpsOverlay.getDisplayMode())), false);
        int min = FpsOverlay.getMinFps();
        // A negative minimum suppresses this line.
        if (min >= 0) src.sendSuccess(() -> Component.literal("§7本次最低FPS: §e" + min), false);
        // Rounds to a whole percent, so 97.6 prints as 98%.
        src.sendSuccess(() -> Component.literal("§7稳定性: §e" + String.format("%.0f%%", FpsOverlay.getStabilityPercent())), false);
        src.sendSuccess(() -> Component.literal("§7提示: /cyvitec fps [on|off|low|%] 控制 FPS"), false);
        return 1;
    }

    private static int toggleFps(CommandContext<CommandSourceStack> ctx) {
        // Only mode 0 turns on, and only to 1; any other mode, including 2 to 4, goes to 0, so the
        // next toggle no longer shows the minimum or stability view.
        if (FpsOverlay.getDisplayMode() == 0) {
            FpsOverlay.setDisplayMode(1);
            ctx.getSource().sendSuccess(() -> Component.literal("§aFPS 显示: §a开启"), false);
        } else {
            FpsOverlay.setDisplayMode(0);
            ctx.getSource().sendSuccess(() -> Component.literal("§cFPS 显示: §c关闭"), false);
        }
        return 1;
    }

    private static int setFpsMode(CommandContext<CommandSourceStack> ctx, int mode) {
        FpsOverlay.setDisplayMode(mode);
        ctx.getSource().sendSuccess(() -> Component.literal(
            mode == 0 ? "§cFPS 已关闭" : "§aFPS 已开启"), false);
        return 1;
    }

    private static int toggleLow(CommandContext<CommandSourceStack> ctx) {
        int cur = FpsOverlay.getDisplayMode();
        // Cycles 1, 2, 4 and back to 1, while 0 and 3 both go to 2, so from 3 the stability view
        // is dropped rather than combined; the message says on for 2 or 4.
        int newMode = switch (cur) {
            case 1 -> 2;
            case 2 -> 4;
            case 4 -> 1;
            default -> 2;
        };
        FpsOverlay.setDisplayMode(newMode);
        ctx.getSource().sendSuccess(() -> Component.literal("§9最低FPS显示: §" + (newMode >= 2 ? "a开" : "c关")), false);
        return 1;
    }

    private static int toggleStability(CommandContext<CommandSourceStack> ctx) {
        int cur = FpsOverlay.getDisplayMode();
        // Cycles 1, 3, 4 and back to 1, while 0 and 2 both go to 3, so from 2 the minimum view is
        // dropped; the message says on for 3 or 4.
        int newMode = switch (cur) {
            case 1 -> 3;
            case 3 -> 4;
            case 4 -> 1;
            default -> 3;
        };
        FpsOverlay.setDisplayMode(newMode);
        ctx.getSource().sendSuccess(() -> Component.literal("§5稳定性显示: §" + (newMode >= 3 ? "a开" : "c关")), false);
        return 1;
    }

    private static String modeName(int mode) {
        return switch (mode) {
            case 0 -> "§c关闭";
            case 1 -> "§a仅FPS";
            case 2 -> "§e+最低";
            case 3 -> "§5+稳定";
            case 4 -> "§d全部";
            default -> "§7未知";
        };
    }
}
