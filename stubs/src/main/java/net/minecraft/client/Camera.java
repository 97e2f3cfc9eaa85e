// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine, the launcher and the world call.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** The view point of a frame: the player's eyes and look direction. */
public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private float yRot;
    private float xRot;
    private final Quaternionf rotation = new Quaternionf();

    public void setup(LocalPlayer player) {
        position = new Vec3(player.getX(), player.getEyeY(), player.getZ());
        yRot = player.getYRot();
        xRot = player.getXRot();
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), -(float) Math.toRadians(xRot), 0);
    }

    public Vec3 getPosition() { return position; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    /** The look direction as a rotation of the camera. */
    public Quaternionf rotation() { return rotation; }
}
