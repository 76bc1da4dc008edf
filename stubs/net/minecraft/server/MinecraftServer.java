// Stands in for Minecraft's server: the Overworld and the Nether, the players online, the weather and the tick.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    /**
     * Holds only the Overworld and the Nether, whereas the real server usually loads the End as
     * well.
     */
    private final List<ServerLevel> levels = List.of(new ServerLevel(this, Level.OVERWORLD), new ServerLevel(this, Level.NETHER));
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer() {
        ServerLifecycleHooks.setCurrentServer(this);
    }

    public ServerLevel overworld() {
        return levels.get(0);
    }

    public ServerLevel nether() {
        return levels.get(1);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    // The weather lasts until it is set again
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        overworld().setWeather(raining, thundering);
    }

    public void tick() {
        // Posts the server's Post event before the levels tick, whereas Forge posts it after them.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Post());
        for (ServerLevel level : levels) {
            level.tick();
        }
    }

    public static class PlayerList {
        private final List<ServerPlayer> players = new ArrayList<>();

        public List<ServerPlayer> getPlayers() {
            return players;
        }

        public void placeNewPlayer(ServerPlayer player) {
            players.add(player);
            ((ServerLevel) player.level()).players().add(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        }

        public void remove(ServerPlayer player) {
            players.remove(player);
            ((ServerLevel) player.level()).players().remove(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
    }
}
