// Stands in for Minecraft's level: one dimension and its weather.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;

public class Level {
    public static final String OVERWORLD = "overworld";
    public static final String NETHER = "the_nether";

    private final String dimension;
    private boolean raining;
    private boolean thundering;

    public Level(String dimension) {
        this.dimension = dimension;
    }

    public String dimension() {
        return dimension;
    }

    public MinecraftServer getServer() {
        return null;
    }

    /**
     * A plain flag here, whereas Minecraft derives rain from a rain level that fades in over
     * ticks.
     */
    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }
}
