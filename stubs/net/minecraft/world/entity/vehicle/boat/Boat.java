// Stands in for Minecraft's boat, which a player can ride.
package net.minecraft.world.entity.vehicle.boat;

public class Boat {}
