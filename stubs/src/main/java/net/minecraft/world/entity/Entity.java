// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger();
    private final int id = NEXT_ID.incrementAndGet();
    private final EntityType<?> type;
    protected final Level level;
    private double x, y, z;
    private float yRot, xRot;
    protected double vx, vy, vz;

    public Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }
    public int getId() { return id; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
    public ChunkPos chunkPosition() { return new ChunkPos(Mth.floor(x) >> 4, Mth.floor(z) >> 4); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { yRot = v; }
    public void setXRot(float v) { xRot = Mth.clamp(v, -90f, 90f); }
    public float getEyeHeight() { return type.eyeHeight; }
    public double getEyeY() { return y + getEyeHeight(); }
    public float getBbWidth() { return type.width; }
    public float getBbHeight() { return type.height; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    /**
     * Also clears the velocity, which the game's moveTo leaves unchanged.
     */
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); vx = vy = vz = 0; }
    public float distanceTo(Entity o) { return (float) Math.sqrt(distanceToSqr(o)); }
    public double distanceToSqr(Entity o) { double a = o.x - x, b = o.y - y, c = o.z - z; return a * a + b * b + c * c; }
    public void push(double dx, double dy, double dz) { vx += dx; vy += dy; vz += dz; }

    /** The direction the entity looks in (yaw 0 = south, pitch 90 = down). */
    public Vec3 getViewVector(float partialTick) {
        // The partial tick is ignored and the current angles are used, where the game interpolates
        // from the previous rotation.
        double p = Math.toRadians(xRot), w = Math.toRadians(yRot);
        return new Vec3(-Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    /** The first block along the look ray within range that has a shape (air, light and, unless asked, water have none). */
    public HitResult pick(double range, float partialTick, boolean fluids) {
        Vec3 d = getViewVector(partialTick);
        double ex = x, ey = getEyeY(), ez = z;
        for (double t = 0; t <= range; t += 0.05) {
            BlockPos p = new BlockPos(Mth.floor(ex + d.x * t), Mth.floor(ey + d.y * t), Mth.floor(ez + d.z * t));
            BlockState s = level.getBlockState(p);
            if (!s.isAir() && !s.is(net.minecraft.world.level.block.Blocks.LIGHT) && (fluids || s.getFluidState().isEmpty()))
                return new BlockHitResult(p, false);
        }
        return new BlockHitResult(null, true);
    }

    /** One server tick: falls, lands on blocks that stop movement, floats up in water, slows by friction. */
    public void tick() {
        // The game's base Entity tick does not move anything, but here every entity falls, floats
        // in water and slows by friction, checking for ground only in its own column.
        int fx = Mth.floor(x), fz = Mth.floor(z);
        vy = level.getFluidState(blockPosition()).isEmpty() ? (vy - 0.08) * 0.98 : Math.min(vy * 0.8 + 0.02, 0.04);
        double ny = y + vy;
        for (int by = Mth.floor(y - 0.01); vy <= 0 && by >= Mth.floor(ny); by--)
            if (level.getBlockState(new BlockPos(fx, by, fz)).blocksMotion()) { ny = by + 1; vy = 0; break; }
        double h = Math.sqrt(vx * vx + vz * vz);
        if (h > 0.2) { vx *= 0.2 / h; vz *= 0.2 / h; }
        setPos(x + vx, ny, z + vz);
        vx *= 0.6; vz *= 0.6;
    }
}
