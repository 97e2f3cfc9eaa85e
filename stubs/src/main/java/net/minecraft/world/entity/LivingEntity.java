// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private ItemStack mainHand = ItemStack.EMPTY, offHand = ItemStack.EMPTY;
    public LivingEntity(EntityType<?> type, Level level) { super(type, level); }
    public ItemStack getMainHandItem() { return mainHand; }
    public ItemStack getOffhandItem() { return offHand; }
    public void setMainHandItem(ItemStack s) { mainHand = s; }
    public void setOffhandItem(ItemStack s) { offHand = s; }
}
