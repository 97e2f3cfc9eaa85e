// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** The F3 debug screen: game state on the left, the targeted block on the right, while shown in a world. */
public class DebugScreenOverlay {
    private final Minecraft minecraft;
    private boolean renderDebug;

    public DebugScreenOverlay(Minecraft minecraft) { this.minecraft = minecraft; }

    public boolean showDebugScreen() { return renderDebug; }

    public void toggleOverlay() { renderDebug = !renderDebug; }

    /**
     * The game's overlay lists many more values, puts system information on the right and draws
     * each line over a translucent grey box; this stub draws bare text with only these lines.
     */
    public void render(GuiGraphics g) {
        var p = minecraft.player;
        var level = minecraft.level;
        BlockPos pos = p.blockPosition();
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        List<String> left = List.of("Minecraft 1.21.1 (stand-in host)", minecraft.getFps() + " fps",
                String.format(Locale.ROOT, "XYZ: %.3f / %.5f / %.3f", p.getX(), p.getY(), p.getZ()),
                "Block: " + pos.getX() + " " + pos.getY() + " " + pos.getZ(),
                "Chunk: " + p.chunkPosition().x + " " + p.chunkPosition().z,
                String.format(Locale.ROOT, "Facing: yaw %.1f pitch %.1f", p.getYRot(), p.getXRot()),
                "Client Light: " + Math.max(sky, block) + " (" + sky + " sky, " + block + " block)",
                "C: " + level.getChunkSource().getLoadedChunksCount() + " E: " + level.getEntityCount() + " P: " + level.countParticles(),
                "Day " + level.getDayTime(), "Render distance: " + minecraft.options.renderDistance().get());
        for (int i = 0; i < left.size(); i++) g.drawString(minecraft.font, left.get(i), 2, 2 + i * 9, 0xE0E0E0);
        List<String> right = new ArrayList<>();
        if (p.pick(20.0, 0f, false) instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos t = hit.getBlockPos();
            right.add("Targeted Block: " + t.getX() + ", " + t.getY() + ", " + t.getZ());
            right.add(String.valueOf(level.getBlockState(t).getBlock()));
        }
        for (int i = 0; i < right.size(); i++) {
            g.drawString(minecraft.font, right.get(i), g.guiWidth() - 2 - minecraft.font.width(right.get(i)), 2 + i * 9, 0xE0E0E0);
        }
    }
}
