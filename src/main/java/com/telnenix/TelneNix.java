/*
 * Tracks a per-player score that grows while the player rides a boat in the Overworld between
 * heights 58 and 68 in clear weather, and shrinks otherwise. Once the score reaches 215000 the
 * player becomes charged, and each later tick has a 2-in-3011 chance of turning on rain and
 * thunder. Score and countdown updates are queued on a single-thread executor, so reads on the
 * tick thread can miss updates still pending. A server-tick cycle of 12100 ticks sets a
 * player-count penalty, prunes departed players and reseeds the random source. Every 45 Overworld
 * ticks a weather check either re-enables gains in clear weather or wipes scores once rain
 * appears. A charge is handed to a shuffled Overworld player when its holder logs out or changes
 * dimension.
 */
package com.telnenix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod("boatthunder")
public class TelneNix {

    /**
     * Accumulated boat score per UUID. It rises by 19 to 57 per tick in the boat band and falls on
     * other paths.
     */
    private final ConcurrentHashMap<UUID, Long> playerBoatTimeMap = new ConcurrentHashMap<>();
    /**
     * Off-boat counter that grows by 1 or 2 per tick while the score is at least 75000. Reaching
     * 2600 zeroes both maps, which takes 1300 to 2600 ticks from zero.
     */
    private final ConcurrentHashMap<UUID, Long> countdown = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Boolean> chargedPlayers = new ConcurrentHashMap<>();
    /**
     * Logout time in milliseconds, compared against a 120000 ms absence.
     */
    private final ConcurrentHashMap<UUID, Long> playerTimer = new ConcurrentHashMap<>();
    /**
     * Runs queued map updates one at a time in submission order, so one player's increments never
     * interleave.
     */
    private final ExecutorService sharedExecutor = Executors.newSingleThreadExecutor();



    /**
     * Queues the task and returns at once without waiting for it to run.
     */
    public void schedulePlayerTask(Player player, Runnable task) {
        sharedExecutor.submit(task);
    }

    /**
     * Cycle counter that never exceeds 12100, so it fits in a short.
     */
    private static short serverTicks = 0;
    /**
     * Subtracted from each boat gain, and set from the online player count.
     */
    private static long playerIncrement = 0;
    /**
     * Boat gains and storm triggers only happen while this is false. It is cleared by a weather
     * check that finds no rain, and set again once rain is seen.
     */
    private static boolean checkRaining = true;
    private static short weatherCheckTicks = 0;
    /**
     * Departed UUIDs awaiting pruning. They leave the list on rejoin, after 120000 ms, or on a
     * rain reset.
     */
    private final List<UUID> listOfPlayersThatLeft = new ArrayList<>();

    private Random random = new Random();

    /**
     * Called at server start and once per 12100-tick cycle.
     */
    public void updateRandomSeed() {
        random.setSeed(System.nanoTime());
    }


    // Stores the time the player logged out
    public void makeTimer(UUID uuid) {
        // Overwrites any earlier logout time.
        playerTimer.compute(uuid, (k,v) -> System.currentTimeMillis());
    }

    public TelneNix() {
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent.Post event) {
        // Runs for every server level, so each player is handled in the level they are in.
        if (!(event.level() instanceof ServerLevel level)) return;
        for (Player player : level.players()) {
            UUID uuid = player.getUUID();
            // Read once before the branches, so the later checks use this tick's starting value.
            boolean charged = chargedPlayers.getOrDefault(player.getUUID(), false);
            if (player.getVehicle() instanceof Boat && player.level().dimension() == Level.OVERWORLD) {
                if(player.getY() >= 58 && player.getY() <= 68) {
                        if (!checkRaining) {
                            // With no penalty the gain is 26 + 0..31, that is 26 to 57. With a
                            // penalty of 7 it is 19 to 50.
                            schedulePlayerTask(player, () -> playerBoatTimeMap.compute(uuid, (k, v) -> (v == null ? 0L : v) + (26 + random.nextInt(32) - playerIncrement)));

                            // The map may not yet include the gain queued above. Uncharged players
                            // below 215000 stop here.
                            if (playerBoatTimeMap.getOrDefault(player.getUUID(), 0L) < 215000 && !charged) continue;
                            // The value is 1 to 3011, and only 3010 and 3011 pass, so the chance
                            // is 2/3011 per tick.
                            int randomNumber = 1 + random.nextInt(3011);
                            if(!charged) {
                                chargedPlayers.compute(player.getUUID(), (id, v) -> true);
                            }
                            if (randomNumber >= 3010) {
                                chargedPlayers.compute(player.getUUID(), (id, v) -> false);
                                // Starts rain and thunder together with zero duration arguments,
                                // then clears the charge so one charge fires once.
                                player.level().getServer().setWeatherParameters(0, 0, true, true);
                            }
                        }
                } else {
                    // Outside the height band the score drops by 9000 every 100 game ticks while
                    // it is at least 10000. For example, 25000 becomes 16000, then 7000, and then
                    // stops.
                    if (level.getGameTime() % 100 == 0 && playerBoatTimeMap.getOrDefault(player.getUUID(), 0L) >= 10000) {
                        schedulePlayerTask(player, () -> playerBoatTimeMap.compute(uuid, (k, v) -> (v == null ? 0L : v) - 9000L));
                    }
                }
                // Overworld boat riders never reach the decay and countdown logic below.
                continue;
            }

            // Charged players off a boat keep the same chance, but the weather changes only in the
            // Overworld with checkRaining false. The charge is spent either way.
            if (charged) {
                int randomNumber = 1 + random.nextInt(3011);
                if (randomNumber >= 3010) {
                    chargedPlayers.compute(player.getUUID(), (id, v) -> false);
                    if(player.level().dimension() == Level.OVERWORLD && !checkRaining){
                        player.level().getServer().setWeatherParameters(0, 0, true, true);
                    }
                }
                continue;
            }

            // Scores under 1000, including players without an entry, get no decay.
            if ((player.getVehicle() instanceof Boat && player.level().dimension() == Level.OVERWORLD)
                    || playerBoatTimeMap.getOrDefault(player.getUUID(), 0L) < 1000) {
                continue;
            }

            // Decay of 23 to 43 per tick.
            schedulePlayerTask(player, () -> playerBoatTimeMap.compute(uuid, (k, v) -> (v == null ? 0L : v) - (23 + random.nextInt(21))));

            if (playerBoatTimeMap.getOrDefault(player.getUUID(), 0L) >= 75000) {
                schedulePlayerTask(player, () -> countdown.compute(uuid, (k, v) -> (v == null ? 0L : v) + (1 + random.nextInt(2))));
                // Sees the countdown before this tick's queued increment is applied.
                if (countdown.getOrDefault(player.getUUID(), 0L) >= 2600) {
                    schedulePlayerTask(player, () -> {
                        playerBoatTimeMap.compute(uuid, (k, v) -> 0L);
                        countdown.compute(uuid, (k, v) -> 0L);
                    });
                }
            } else {
                // Dropping below 75000 restarts the countdown from zero.
                schedulePlayerTask(player, () -> countdown.compute(uuid, (k, v) -> 0L));
            }
        }
    }

    @SubscribeEvent
    public void onServerLoad(ServerStartedEvent event) {
        // The statics are reset here because they outlive any single server run.
        updateRandomSeed();
        serverTicks = 0;
        playerIncrement = 0;
        checkRaining = true;
        weatherCheckTicks = 0;
    }

    @SubscribeEvent
    public void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer leavingPlayer)) return;
        makeTimer(leavingPlayer.getUUID());
        // Adding a UUID that is already present creates a duplicate entry.
        listOfPlayersThatLeft.add(leavingPlayer.getUUID());
        if(chargedPlayers.getOrDefault(leavingPlayer.getUUID(), false)) {
            ServerLevel overworld = leavingPlayer.level().getServer().overworld();
            if (overworld == null) return;
            List<ServerPlayer> players = new ArrayList<>(overworld.players());
            Collections.shuffle(players);
            // Clears the leaver's state before handing the charge on.
            chargedPlayers.compute(leavingPlayer.getUUID(), (id, v) -> false);
            playerBoatTimeMap.compute(leavingPlayer.getUUID(), (k, v) -> 0L);
            countdown.compute(leavingPlayer.getUUID(), (k, v) -> 0L);
            // The break hands the charge to at most the first shuffled player. With an empty list
            // nobody gets it.
            for (ServerPlayer p : players) {
                chargedPlayers.compute(p.getUUID(), (id, v) -> true);
                break;
            }
        }
    }

    @SubscribeEvent
    public void onPlayerChangeDim(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer changingPlayer)) return;
        // Same handoff as on logout, triggered by a dimension change.
        if(chargedPlayers.getOrDefault(changingPlayer.getUUID(), false)) {
            ServerLevel overworld = changingPlayer.level().getServer().overworld();
            if (overworld == null) return;
            List<ServerPlayer> players = new ArrayList<>(overworld.players());
            Collections.shuffle(players);
            chargedPlayers.compute(changingPlayer.getUUID(), (id, v) -> false);
            playerBoatTimeMap.compute(changingPlayer.getUUID(), (k, v) -> 0L);
            countdown.compute(changingPlayer.getUUID(), (k, v) -> 0L);
            for (ServerPlayer p : players) {
                chargedPlayers.compute(p.getUUID(), (id, v) -> true);
                break;
            }
        }
    }

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        // A player who rejoins charged loses the charge and the score.
        if (chargedPlayers.get(uuid) != null && chargedPlayers.get(uuid)) {
            chargedPlayers.compute(uuid, (id, v) -> false);
            playerBoatTimeMap.compute(uuid, (k, v) -> 0L);
            countdown.compute(uuid, (k, v) -> 0L);
        }
        // After 120000 ms (two minutes) away, all of the player's entries are dropped.
        if (playerTimer.get(uuid) != null && (System.currentTimeMillis() - playerTimer.get(uuid)) >= 120000) {
            playerBoatTimeMap.remove(uuid);
            countdown.remove(uuid);
            chargedPlayers.remove(uuid);
            playerTimer.remove(uuid);

        }
        // Removes only the first occurrence of the UUID.
        listOfPlayersThatLeft.remove(uuid);
    }

    @SubscribeEvent
    public void serverTick(TickEvent.ServerTickEvent.Post event) {
        serverTicks++;
        // A range rather than equality, followed by a jump to 2450, makes this run once per cycle.
        // For example, 12 players gives a penalty of 2.
        if (serverTicks <= 2449 && serverTicks >= 2400) {
            int playerCount = ServerLifecycleHooks.getCurrentServer().getPlayerCount();
            if (playerCount >= 100) playerIncrement = 7;
            else if (playerCount >= 50) playerIncrement = 6;
            else if (playerCount >= 36) playerIncrement = 5;
            else if (playerCount >= 20) playerIncrement = 4;
            else if (playerCount >= 11) playerIncrement = 2;
            else if (playerCount >= 6) playerIncrement = 1;
            else playerIncrement = 0;
            serverTicks = 2450;
        }
        // Pruning of departed players uses the same 120000 ms rule as rejoining.
        if (serverTicks <= 6099 && serverTicks >= 6050) {
            Iterator<UUID> it =  listOfPlayersThatLeft.iterator();
            long currentTime = System.currentTimeMillis();
            while(it.hasNext()) {
                UUID uuid = it.next();
                if (playerTimer.get(uuid) != null && (currentTime - playerTimer.get(uuid)) >= 120000) {
                    playerBoatTimeMap.remove(uuid);
                    countdown.remove(uuid);
                    chargedPlayers.remove(uuid);
                    playerTimer.remove(uuid);
                    it.remove();
                }
            }
            serverTicks = 6100;
        }
        // The cycle is 12100 ticks, with the penalty set at 2400 and pruning at 6050.
        if (serverTicks >= 12100) {
            updateRandomSeed();
            serverTicks = 0;
        }
    }

    @SubscribeEvent
    public void worldTick(TickEvent.LevelTickEvent.Post event) {
        if (event.side().isClient()) return;
        if (event.level().dimension() != Level.OVERWORLD) return;

        // The cast follows the server-side and Overworld checks above.
        ServerLevel overworld = (ServerLevel) event.level();
        weatherCheckTicks++;

        // The weather is checked only every 45 Overworld ticks.
        if (weatherCheckTicks == 45) {
            if (!isThunderstormActive(overworld) && !isRainActive(overworld)) {
                if (checkRaining) {
                    checkRaining = false;
                }
            } else if (!checkRaining) {
                Iterator<UUID> it = listOfPlayersThatLeft.iterator();
                while (it.hasNext()) {
                    UUID uuid = it.next();
                    if ((playerBoatTimeMap.get(uuid) != null && playerBoatTimeMap.get(uuid) >= 1000) || (chargedPlayers.get(uuid) != null && chargedPlayers.get(uuid))) {
                            playerBoatTimeMap.remove(uuid);
                            countdown.remove(uuid);
                            chargedPlayers.remove(uuid);
                            playerTimer.remove(uuid);
                            it.remove();
                    }
                }

                for (ServerPlayer player : overworld.getServer().getPlayerList().getPlayers()) {
                    UUID u = player.getUUID();

                    if ((playerBoatTimeMap.get(u) != null && playerBoatTimeMap.get(u) >= 1000L) || (chargedPlayers.get(u) != null && chargedPlayers.get(u))) {
                            playerBoatTimeMap.compute(u, (k, v) -> 0L);
                            countdown.compute(u, (k, v) -> 0L);
                            chargedPlayers.compute(u, (k, v) -> false);
                    }
                }
                checkRaining = true;
            }
            weatherCheckTicks = 0;
        }
    }
    private boolean isThunderstormActive(Level level) {
        return level.isThundering();
    }
    private boolean isRainActive(Level level) {
        return level.isRaining();
    }
}
