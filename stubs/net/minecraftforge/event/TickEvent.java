// Stands in for Forge's tick events: one after each server tick, one after each level's tick.
package net.minecraftforge.event;

import net.minecraft.world.level.Level;

public class TickEvent {
    public enum LogicalSide {
        CLIENT, SERVER;

        public boolean isClient() {
            return this == CLIENT;
        }
    }

    public static class LevelTickEvent {
        public record Post(LogicalSide side, Level level) {}
    }

    public static class ServerTickEvent {
        public record Post() {}
    }
}
