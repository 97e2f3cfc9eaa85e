// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** Three coordinates "x y z"; "~" or "~d" is relative to the source; a whole x or z means the block's centre. */
public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    public record Coordinates(double[] v, boolean[] relative) {
        public Vec3 getPosition(CommandSourceStack source) {
            Vec3 o = source.getPosition();
            return new Vec3(v[0] + (relative[0] ? o.x : 0), v[1] + (relative[1] ? o.y : 0), v[2] + (relative[2] ? o.z : 0));
        }
    }
    public static Vec3Argument vec3() { return new Vec3Argument(); }
    public static Vec3 getVec3(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, Coordinates.class).getPosition(ctx.getSource());
    }
    @Override public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) reader.expect(' ');
            // Local coordinates written with ^ are not parsed by this stub, unlike Minecraft,
            // where they are measured from the source's facing.
            if (reader.canRead() && reader.peek() == '~') {
                rel[i] = true;
                reader.skip();
                if (reader.canRead() && reader.peek() != ' ') v[i] = reader.readDouble();
            } else {
                int start = reader.getCursor();
                v[i] = reader.readDouble();
                if (i != 1 && reader.getString().substring(start, reader.getCursor()).indexOf('.') < 0) v[i] += 0.5;
            }
        }
        return new Coordinates(v, rel);
    }
}
