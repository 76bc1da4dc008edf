// Stands in for Minecraft's player: an id, a level, a height and the boat it rides.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.Level;

public class Player {
    private final UUID uuid = UUID.randomUUID();
    protected Level level;
    private double y;
    private Boat vehicle;

    public Player(Level level, double y) {
        this.level = level;
        this.y = y;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public double getY() {
        return y;
    }

    public Boat getVehicle() {
        return vehicle;
    }

    public void startRiding(Boat boat) {
        vehicle = boat;
    }

    public void stopRiding() {
        vehicle = null;
    }
}
