// Stands in for the dedicated server's start: hosts the mod with a boater and a player on land until thunder.
package net.minecraft.server;

import com.telnenix.TelneNix;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;

public class Main {
    public static void main(String[] args) {
        MinecraftServer server = new MinecraftServer();
        new TelneNix();
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent());

        ServerPlayer boater = new ServerPlayer(server.overworld(), 63);
        boater.startRiding(new Boat());
        server.getPlayerList().placeNewPlayer(boater);
        server.getPlayerList().placeNewPlayer(new ServerPlayer(server.overworld(), 72));

        int tick = 0;
        // Ticks run back to back with no 50 ms wait, unlike the real server loop.
        while (!server.overworld().isThundering() && tick < 100000) {
            server.tick();
            tick++;
        }
        System.out.println("Tick " + tick + ": raining=" + server.overworld().isRaining() + ", thundering=" + server.overworld().isThundering());
        System.exit(0);
    }
}
