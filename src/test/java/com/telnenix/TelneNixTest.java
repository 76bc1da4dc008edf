/*
 * Tests the mod's boat charging and storm behaviour by running it on the stub server. Before each
 * test a new MinecraftServer is built and ServerStartedEvent is posted. The test then joins
 * players at chosen heights, in or out of boats, and ticks. One TelneNix instance serves every
 * test. Its private maps are fetched once by reflection, so tests seed state by writing into them
 * and check results by reading them. Each tick runs one server tick, then waits for a marker task
 * on the mod's executor before going on.
 */
package com.telnenix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TelneNixTest {
    /**
     * Must stay above the map fields, because static initializers run in order and field() reads
     * from MOD; declared later, MOD would still be null and Field.get would throw a
     * NullPointerException.
     */
    private static final TelneNix MOD = new TelneNix();
    /**
     * Each map is the object the field held when this class loaded. Puts here seed the mod's state
     * only while the mod keeps using that same map.
     */
    private static final Map<UUID, Long> BOAT_TIME = field("playerBoatTimeMap");
    private static final Map<UUID, Long> COUNTDOWN = field("countdown");
    private static final Map<UUID, Boolean> CHARGED = field("chargedPlayers");
    private static final Map<UUID, Long> TIMER = field("playerTimer");
    private MinecraftServer server;

    @BeforeEach
    void startServer() {
        server = new MinecraftServer();
        // Every test starts with this event on a new server, and busyServersChargeMoreSlowly posts
        // it again after adding players.
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(String name) {
        try {
            java.lang.reflect.Field field = TelneNix.class.getDeclaredField(name);
            field.setAccessible(true);
            // The cast is unchecked, so a wrong T shows up as a ClassCastException where the
            // result is used.
            return (T) field.get(MOD);
        } catch (ReflectiveOperationException e) {
            // For the static map fields this runs during class initialization, so a misspelled
            // name fails the whole class, not one test.
            throw new AssertionError(e);
        }
    }

    private ServerPlayer join(ServerLevel level, double y, boolean boat) {
        ServerPlayer player = new ServerPlayer(level, y);
        // The boat is set before login so the login event already sees the player riding.
        if (boat) player.startRiding(new Boat());
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    // Each tick waits for the mod's executor, as a 50 ms game tick would
    private void tick(int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            CountDownLatch latch = new CountDownLatch(1);
            // The latch opens only once the executor runs this task.
            MOD.schedulePlayerTask(null, latch::countDown);
            // A false result after 5 s fails the test instead of hanging it.
            assertTrue(latch.await(5, TimeUnit.SECONDS));
        }
    }

    /**
     * Checks the condition before each tick and returns how many ticks ran, or 0 if it already
     * holds; a condition that turns true after the third tick returns 3. The post-increment allows
     * at most 30000 ticks before the test fails.
     */
    private int tickUntil(BooleanSupplier done) throws InterruptedException {
        int ticks = 0;
        while (!done.getAsBoolean()) {
            assertTrue(ticks++ < 30000);
            tick(1);
        }
        return ticks;
    }

    private static long boatTime(Player player) {
        // A missing entry reads as 0, so a forgotten player and one with zero time look alike
        // here; tests that need the difference use containsKey.
        return BOAT_TIME.getOrDefault(player.getUUID(), 0L);
    }

    private static boolean charged(Player player) {
        return CHARGED.getOrDefault(player.getUUID(), false);
    }

    @Test
    void boaterChargesAndStartsAStormEvenOffTheBoat() throws Exception {
        ServerPlayer boater = join(server.overworld(), 63, true);
        // Stops at whichever comes first, so ticks > 3700 requires that neither the charge nor
        // thunder arrives within 3700 ticks.
        int ticks = tickUntil(() -> charged(boater) || server.overworld().isThundering());
        assertTrue(ticks > 3700);
        // Leaving the boat after charging must not stop the storm. Once it thunders, rain is
        // expected too and the charge must be spent.
        boater.stopRiding();
        tickUntil(() -> server.overworld().isThundering());
        assertTrue(server.overworld().isRaining());
        assertFalse(charged(boater));
    }

    @Test
    void boatTimeDrainsOutsideTheBandAndOffTheBoat() throws Exception {
        ServerPlayer high = join(server.overworld(), 70, true);
        ServerPlayer walker = join(server.overworld(), 63, false);
        ServerPlayer idler = join(server.overworld(), 63, false);
        ServerPlayer lingerer = join(server.overworld(), 63, false);
        // high rides a boat at y 70, above the band, and the other three stand on land at 63.
        BOAT_TIME.put(high.getUUID(), 19000L);
        BOAT_TIME.put(walker.getUUID(), 5000L);
        BOAT_TIME.put(idler.getUUID(), 50000L);
        COUNTDOWN.put(idler.getUUID(), 1000L);
        BOAT_TIME.put(lingerer.getUUID(), 200000L);
        for (int i = 0; i < 50; i++) {
            long before = boatTime(walker);
            tick(1);
            long loss = before - boatTime(walker);
            // walker's loss varies from tick to tick but must stay within 23 to 43.
            assertTrue(loss >= 23 && loss <= 43);
        }
        // 50 ticks must run idler's countdown from 1000 down to 0.
        assertEquals(0L, COUNTDOWN.get(idler.getUUID()));
        tick(50);
        // Exact values: 19000 drops by 9000 over the first 100 ticks, then by 9000 again over the
        // next 200 ticks, to 1000.
        assertEquals(10000L, boatTime(high));
        tick(200);
        assertEquals(1000L, boatTime(high));
        // 300 ticks have already run (50 + 50 + 200), so the total counts from the start of the
        // test: lingerer's 200000 must last at least 1300 ticks, and its countdown must end at 0.
        int ticks = 300 + tickUntil(() -> boatTime(lingerer) == 0);
        assertTrue(ticks >= 1300);
        assertEquals(0L, COUNTDOWN.get(lingerer.getUUID()));
    }

    @Test
    void busyServersChargeMoreSlowly() throws Exception {
        // Pairs of player count and the playerIncrement expected once that many are online. All of
        // them join the Nether, so none of them charges.
        int[][] increments = {{5, 0}, {6, 1}, {11, 2}, {20, 4}, {36, 5}, {50, 6}, {100, 7}};
        for (int[] increment : increments) {
            while (server.getPlayerCount() < increment[0]) join(server.nether(), 63, false);
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent());
            tick(2400);
            // Read afresh each round; field.get boxes the value, and the cast to long succeeds
            // only if the field holds a long.
            assertEquals((long) increment[1], (long) field("playerIncrement"));
        }
        ServerPlayer boater = join(server.overworld(), 63, true);
        for (int i = 0; i < 200; i++) {
            long before = boatTime(boater);
            tick(1);
            long gain = boatTime(boater) - before;
            // With increment 7 from the last row, each tick's gain must lie between 26 - 7 = 19
            // and 57 - 7 = 50.
            assertTrue(gain >= 26 - 7 && gain <= 57 - 7);
        }
    }

    @Test
    void rainResetsPlayersAndStopsCharging() throws Exception {
        ServerPlayer boater = join(server.overworld(), 63, true);
        ServerPlayer holder = join(server.overworld(), 63, false);
        ServerPlayer leaver = join(server.overworld(), 63, false);
        tick(100);
        CHARGED.put(holder.getUUID(), true);
        BOAT_TIME.put(leaver.getUUID(), 5000L);
        // leaver is offline with saved time when rain begins, so the test also covers rain
        // clearing absent players.
        server.getPlayerList().remove(leaver);
        server.setWeatherParameters(0, 0, true, false);
        tick(45);
        // zeroed, though the charge of that same tick may land after it
        long rainy = boatTime(boater);
        assertTrue(rainy < 58);
        assertFalse(charged(holder));
        assertFalse(BOAT_TIME.containsKey(leaver.getUUID()));
        tick(200);
        // No gain over 200 rainy ticks; time grows again only after the rain stops.
        assertEquals(rainy, boatTime(boater));
        server.setWeatherParameters(0, 0, false, false);
        tick(100);
        assertTrue(boatTime(boater) > rainy);
    }

    @Test
    void chargePassesOnWhenItsHolderLeavesOrChangesDimension() {
        // No ticks run in this test, so the hand-off must happen inside the logout and
        // dimension-change handlers. stayer starts in the Nether, so at logout traveller is the
        // only other Overworld player.
        ServerPlayer holder = join(server.overworld(), 63, true);
        ServerPlayer traveller = join(server.overworld(), 63, false);
        ServerPlayer stayer = join(server.nether(), 63, false);
        CHARGED.put(holder.getUUID(), true);
        BOAT_TIME.put(holder.getUUID(), 300000L);
        COUNTDOWN.put(holder.getUUID(), 500L);
        server.getPlayerList().remove(holder);
        assertFalse(charged(holder));
        assertEquals(0L, boatTime(holder));
        assertEquals(0L, COUNTDOWN.get(holder.getUUID()));
        assertTrue(charged(traveller));

        BOAT_TIME.put(traveller.getUUID(), 300000L);
        // Order matters: stayer reaches the Overworld before traveller leaves, so it is there to
        // take the charge traveller loses.
        stayer.changeDimension(server.overworld());
        traveller.changeDimension(server.nether());
        assertFalse(charged(traveller));
        assertEquals(0L, boatTime(traveller));
        assertTrue(charged(stayer));
    }

    @Test
    void returningPlayersAreResetAndLongAbsentOnesForgotten() throws Exception {
        // Built and seeded before login rather than through join, so the login handler itself must
        // clear both the charge and the time.
        ServerPlayer holder = new ServerPlayer(server.overworld(), 63);
        CHARGED.put(holder.getUUID(), true);
        BOAT_TIME.put(holder.getUUID(), 300000L);
        server.getPlayerList().placeNewPlayer(holder);
        assertFalse(charged(holder));
        assertEquals(0L, boatTime(holder));

        ServerPlayer returning = join(server.overworld(), 63, false);
        ServerPlayer gone = join(server.overworld(), 63, false);
        BOAT_TIME.put(returning.getUUID(), 5000L);
        BOAT_TIME.put(gone.getUUID(), 5000L);
        server.getPlayerList().remove(returning);
        server.getPlayerList().remove(gone);
        // TIMER holds wall-clock milliseconds, so backdating by 120000 ms marks gone as long
        // absent. returning's entry is left as it is and must keep its 5000.
        TIMER.put(gone.getUUID(), System.currentTimeMillis() - 120000);
        tick(6000);
        assertFalse(BOAT_TIME.containsKey(gone.getUUID()));
        server.getPlayerList().placeNewPlayer(returning);
        assertEquals(5000L, boatTime(returning));

        server.getPlayerList().remove(returning);
        // Backdated this way, returning must be forgotten at login itself, without any ticks.
        TIMER.put(returning.getUUID(), System.currentTimeMillis() - 120000);
        server.getPlayerList().placeNewPlayer(returning);
        assertFalse(BOAT_TIME.containsKey(returning.getUUID()));
    }

    @Test
    void onlyBoatsInTheOverworldBandCharge() throws Exception {
        // Heights 58 and 68 are the band's edges and count. 57.9 and 68.1 fall just outside and do
        // not, and neither does a boat in the Nether.
        ServerPlayer[] charging = {join(server.overworld(), 58, true), join(server.overworld(), 68, true)};
        ServerPlayer[] idle = {join(server.overworld(), 57.9, true), join(server.overworld(), 68.1, true), join(server.nether(), 63, true)};
        tick(100);
        for (ServerPlayer player : charging) assertTrue(boatTime(player) > 0);
        for (ServerPlayer player : idle) assertEquals(0L, boatTime(player));
    }

    @Test
    void clientTicksAndNonServerPlayersAreIgnored() {
        // A plain Level and Player stand in for the client side. Neither the client tick nor the
        // logout of a non-server player may leave a TIMER entry.
        Level clientLevel = new Level(Level.OVERWORLD);
        Player clientPlayer = new Player(clientLevel, 63);
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent.Post(TickEvent.LogicalSide.CLIENT, clientLevel));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(clientPlayer));
        assertFalse(TIMER.containsKey(clientPlayer.getUUID()));
    }
}
