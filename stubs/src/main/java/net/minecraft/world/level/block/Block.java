// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;

public class Block {
    public final boolean solid, replaceable;
    public final int lightEmission;
    public final Fluid fluid;
    public final IntegerProperty property;
    private final BlockState[] states;
    private final int defaultValue;

    public Block(boolean solid, boolean replaceable, int lightEmission, Fluid fluid, IntegerProperty property, int defaultValue) {
        this.solid = solid; this.replaceable = replaceable; this.lightEmission = lightEmission; this.fluid = fluid;
        this.property = property; this.defaultValue = defaultValue;
        int n = property == null ? 1 : property.max + 1;
        states = new BlockState[n];
        for (int i = 0; i < n; i++) states[i] = new BlockState(this, i);
    }
    public BlockState defaultBlockState() { return states[defaultValue]; }
    public BlockState stateOf(int value) {
        if (property == null || value < property.min || value > property.max) throw new IllegalArgumentException(value + " is not a valid value for " + this);
        return states[value];
    }
    /**
     * Gives just the registry id, where the game's Block.toString wraps it as Block{id}.
     */
    @Override public String toString() { return String.valueOf(BuiltInRegistries.BLOCK.getKey(this)); }
}
