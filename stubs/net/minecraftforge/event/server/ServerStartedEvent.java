// Stands in for Forge's event that the server has started.
package net.minecraftforge.event.server;

public class ServerStartedEvent {}
