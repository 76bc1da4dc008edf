// Stands in for Minecraft's server-side player, whom the host moves between levels.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, double y) {
        super(level, y);
    }

    public void changeDimension(ServerLevel destination) {
        ((ServerLevel) level).players().remove(this);
        level = destination;
        destination.players().add(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
    }
}
