// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;

/** One state of a block; a block with an integer property has one state per value. */
public final class BlockState {
    private final Block block;
    private final int value;
    public BlockState(Block block, int value) { this.block = block; this.value = value; }
    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean isSolid() { return block.solid; }
    public boolean canBeReplaced() { return block.replaceable; }
    /** What stops movement: solid blocks (the MOTION_BLOCKING heightmaps count fluids too). */
    public boolean blocksMotion() { return block.solid; }
    public FluidState getFluidState() { return block.fluid.defaultFluidState(); }
    public int getLightEmission() { return block.property != null ? value : block.lightEmission; }
    public BlockState setValue(IntegerProperty p, Integer v) { check(p); return block.stateOf(v); }
    private void check(IntegerProperty p) {
        if (p != block.property) throw new IllegalArgumentException("Cannot set property " + p.getName() + " as it does not exist in " + block);
    }
    @Override public String toString() { return "Block{" + block + "}" + (block.property != null ? "[" + block.property.getName() + "=" + value + "]" : ""); }
}
