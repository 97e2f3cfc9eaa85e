// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Locale;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.apache.logging.log4j.LogManager;

/** The server's command dispatcher with the vanilla commands a player uses to set a world up: tp, weather, time, give, summon. */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        dispatcher.register(literal("tp").requires(s -> s.hasPermission(2))
            .then(argument("location", Vec3Argument.vec3()).executes(c -> teleport(c, false))
                .then(argument("yaw", FloatArgumentType.floatArg()).then(argument("pitch", FloatArgumentType.floatArg(-90, 90))
                    .executes(c -> teleport(c, true))))));
        dispatcher.register(literal("weather").requires(s -> s.hasPermission(2))
            .then(literal("clear").executes(c -> weather(c.getSource(), false, false, "clear")))
            .then(literal("rain").executes(c -> weather(c.getSource(), true, false, "rain")))
            .then(literal("thunder").executes(c -> weather(c.getSource(), true, true, "rain & thunder"))));
        dispatcher.register(literal("time").requires(s -> s.hasPermission(2)).then(literal("set")
            .then(literal("day").executes(c -> setTime(c.getSource(), 1000)))
            .then(literal("noon").executes(c -> setTime(c.getSource(), 6000)))
            .then(literal("night").executes(c -> setTime(c.getSource(), 13000)))
            .then(literal("midnight").executes(c -> setTime(c.getSource(), 18000)))
            .then(argument("time", IntegerArgumentType.integer(0)).executes(c -> setTime(c.getSource(), IntegerArgumentType.getInteger(c, "time"))))));
        // Only the literal target @s is accepted here, unlike Minecraft's /give, which takes an
        // entity selector and an optional count.
        dispatcher.register(literal("give").requires(s -> s.hasPermission(2)).then(literal("@s")
            .then(argument("item", ResourceLocationArgument.id()).executes(Commands::give))));
        dispatcher.register(literal("summon").requires(s -> s.hasPermission(2))
            .then(argument("entity", ResourceLocationArgument.id()).executes(c -> summon(c, c.getSource().getPosition()))
                .then(argument("pos", Vec3Argument.vec3()).executes(c -> summon(c, Vec3Argument.getVec3(c, "pos"))))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }
    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command (without the slash); a syntax error or a failure goes back to the source. */
    public int performCommand(CommandSourceStack source, String command) {
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LogManager.getLogger().error("Command exception: /{}", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }

    private static String num(double d) { return String.format(Locale.ROOT, "%.2f", d); }
    private static String title(ResourceLocation id) {
        StringBuilder b = new StringBuilder();
        for (String w : id.getPath().split("_")) b.append(b.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return b.toString();
    }

    private static int teleport(CommandContext<CommandSourceStack> c, boolean rotation) {
        Entity p = c.getSource().getEntity();
        Vec3 to = Vec3Argument.getVec3(c, "location");
        float yaw = rotation ? FloatArgumentType.getFloat(c, "yaw") : p.getYRot(), pitch = rotation ? FloatArgumentType.getFloat(c, "pitch") : p.getXRot();
        p.moveTo(to.x, to.y, to.z, yaw, pitch);
        c.getSource().sendSuccess(() -> Component.literal("Teleported " + c.getSource().getTextName() + " to " + num(to.x) + ", " + num(to.y) + ", " + num(to.z)), true);
        return 1;
    }

    private static int weather(CommandSourceStack s, boolean rain, boolean thunder, String name) {
        s.getLevel().setWeatherParameters(rain ? 0 : 6000, rain ? 6000 : 0, rain, thunder);
        s.sendSuccess(() -> Component.literal("Set the weather to " + name), true);
        return 1;
    }

    private static int setTime(CommandSourceStack s, int time) {
        s.getLevel().setDayTime(time);
        s.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return time;
    }

    private static int give(CommandContext<CommandSourceStack> c) {
        ResourceLocation id = ResourceLocationArgument.getId(c, "item");
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) { c.getSource().sendFailure(Component.literal("Unknown item '" + id + "'")); return 0; }
        // The item replaces whatever is in the main hand, where Minecraft adds the stack to the
        // inventory; the name in the message is built from the id path rather than the item's
        // translated name.
        c.getSource().getPlayer().setMainHandItem(new ItemStack(item));
        c.getSource().sendSuccess(() -> Component.literal("Gave 1 [" + title(id) + "] to " + c.getSource().getTextName()), true);
        return 1;
    }

    private static int summon(CommandContext<CommandSourceStack> c, Vec3 pos) {
        ResourceLocation id = ResourceLocationArgument.getId(c, "entity");
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        Entity e = type == null ? null : type.create(c.getSource().getLevel());
        if (e == null) { c.getSource().sendFailure(Component.literal("Unable to summon entity '" + id + "'")); return 0; }
        // Only the height is checked here, where Minecraft also rejects positions outside the
        // world's horizontal border; the entity name in the reply also comes from the id path
        // rather than its display name.
        if (pos.y < e.level().getMinBuildHeight() || pos.y >= e.level().getMaxBuildHeight()) { c.getSource().sendFailure(Component.literal("Invalid position for summon")); return 0; }
        e.moveTo(pos.x, pos.y, pos.z, 0, 0);
        c.getSource().getLevel().addFreshEntity(e);
        c.getSource().sendSuccess(() -> Component.literal("Summoned new " + title(id)), true);
        return 1;
    }
}
