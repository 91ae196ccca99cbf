/*
 * Checks the staff tools apart from punishments: notes, team chat and its toggle, freeze and the
 * temp ban for logging out while frozen, vanish, staff mode, reload, daily activity counts, staff
 * alerts sent through network sync, and join alerts for players with a record. Commands run as a
 * player or from the console, and the tests read the output lines, each prefixed with who received
 * it, as well as player state and event outcomes. Several tests restart over the same data folder
 * to show which state is kept. restart does not rejoin anyone, so each such test joins its players
 * again and grants their nodes again.
 */
package dev.norbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.junit.jupiter.api.Test;

class StaffToolsTest extends ServerTestBase {
    /**
     * True when a line sent to the given recipient contains the fragment; an empty fragment only
     * checks that the recipient got any line.
     */
    private static boolean has(List<String> out, String start, String fragment) {
        return out.stream().anyMatch(line -> line.startsWith(start) && line.contains(fragment));
    }

    @Test
    void notesAreAddedAndListed() {
        // Without text the usage is printed; note ids start at 1 and a note added from the console
        // is credited to CONSOLE.
        assertTrue(test.run(null, "note Steve").contains("[console] [NorbeLix] Usage: /note <player> <text|list>"));
        assertTrue(test.run(null, "note Steve list").contains("[console] [NorbeLix] No notes for Steve."));
        assertTrue(test.run(null, "note Steve spams chat").contains("[console] [NorbeLix] Note #1 added to Steve."));
        List<String> out = test.run("Admin", "/note Steve list");
        assertTrue(out.contains("[Admin] [NorbeLix] Notes on Steve:"), out.toString());
        // The middle of the listed line varies, so only its start and end are matched.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[Admin] [NorbeLix] #1 CONSOLE ") && line.endsWith(" - spams chat")), out.toString());
    }

    @Test
    void teamChatReachesStaffOnlyAndItsToggleSurvivesARestart() {
        // A /teamchat message reaches every holder of the node, the op Admin and the console, and
        // nothing reaches Steve, who lacks the node.
        test.join("Mod", "127.0.0.6");
        test.server.grant("Mod", "norbelix.teamchat");
        List<String> out = test.run("Mod", "/teamchat hello team");
        for (String who : List.of("Admin", "Mod", "console")) {
            assertTrue(out.contains("[" + who + "] [NorbeLix] [Team] Mod: hello team"), out.toString());
        }
        assertFalse(has(out, "[Steve]", ""), out.toString());
        // The toggle is switched on before the restart, so it must be kept in storage to route the
        // later chat.
        assertTrue(test.run("Mod", "/tctoggle").contains("[Mod] [NorbeLix] Team chat on: your chat now goes to staff only."));
        restart();
        test.staff("Admin");
        test.join("Steve", "127.0.0.5");
        test.join("Mod", "127.0.0.6");
        test.server.grant("Mod", "norbelix.teamchat");
        // With the toggle on, plain chat goes to the team channel instead, and the public "<Mod>
        // psst" line never appears.
        test.chat("Mod", "psst");
        assertTrue(test.printed("[Admin] [NorbeLix] [Team] Mod: psst"), test.output().toString());
        assertFalse(test.printed("<Mod> psst"), test.output().toString());
        assertTrue(test.run("Mod", "/tctoggle").contains("[Mod] [NorbeLix] Team chat off."));
        test.chat("Mod", "hi all");
        // After toggling off, the same kind of chat reaches Steve in its public form.
        assertTrue(test.printed("[Steve] <Mod> hi all"), test.output().toString());
    }

    @Test
    void freezeHoldsThePlayerInPlaceUntilLifted() {
        Player steve = Bukkit.getPlayerExact("Steve");
        List<String> out = test.run("Admin", "/freeze Steve");
        assertTrue(out.contains("[Admin] [NorbeLix] Steve is now frozen."), out.toString());
        assertTrue(has(out, "[Steve] [NorbeLix] You have been frozen by staff.", "https://discord.example.com"), out.toString());
        // mark sets where printed and output start looking, so only lines after it count.
        test.mark();
        test.server.move("Steve", 10, 64, 10);
        // The move is cancelled, so Steve stays at his starting x of 0.5, and the frozen message
        // is sent again.
        assertEquals(0.5, steve.getLocation().getX());
        assertTrue(test.printed("[Steve] [NorbeLix] You are frozen and cannot move. Discord: https://discord.example.com"));
        // A second /freeze on a frozen player unfreezes them, and /unfreeze on a player who is not
        // frozen only says so.
        assertTrue(test.run("Admin", "/freeze Steve").contains("[Admin] [NorbeLix] Steve is no longer frozen."));
        assertTrue(test.run("Admin", "/unfreeze Steve").contains("[Admin] [NorbeLix] Steve is not frozen."));
        test.run("Admin", "/freeze Steve");
        assertTrue(test.run("Admin", "/unfreeze Steve").contains("[Admin] [NorbeLix] Steve is no longer frozen."));
        test.server.move("Steve", 10, 64, 10);
        // Once unfrozen, the same move goes through to x 10.
        assertEquals(10, steve.getLocation().getX());
        // Freezing needs the target to be online.
        assertTrue(test.run(null, "freeze Nobody").contains("[console] [NorbeLix] That player is not online."));
    }

    @Test
    void loggingOutWhileFrozenTempBansAsTheFreezeSectionSays() throws Exception {
        // Shortens the ban for logging out while frozen to 2 seconds with a new reason; the
        // indented second line keeps both keys within their section of config.yml.
        TestServer.edit(root, "config.yml", "ban-duration: 7d\n  ban-reason: \"Logged out while frozen\"", "ban-duration: 2s\n  ban-reason: \"Fled a freeze\"");
        restart();
        test.join("Steve", "127.0.0.5");
        test.run(null, "freeze Steve");
        // A plain quit while frozen brings the temp ban, so the rejoin is refused with the
        // configured reason.
        test.server.quit("Steve");
        test.mark();
        assertNull(test.join("Steve", "127.0.0.5"));
        assertTrue(has(test.output(), "[login refused Steve]", "Fled a freeze"), test.output().toString());
        // Waits a little past the 2 seconds so the ban has expired.
        Thread.sleep(2100);
        assertNotNull(test.join("Steve", "127.0.0.5"));
        test.run(null, "freeze Steve");
        // A kick ends with the KICKED quit reason, which brings no ban, so the rejoin succeeds.
        test.run(null, "kick Steve afk");
        assertNotNull(test.join("Steve", "127.0.0.5"));
        // With ban-on-logout false, leaving while frozen no longer bans.
        TestServer.edit(root, "config.yml", "ban-on-logout: true", "ban-on-logout: false");
        restart();
        test.join("Steve", "127.0.0.5");
        test.run(null, "freeze Steve");
        test.server.quit("Steve");
        assertNotNull(test.join("Steve", "127.0.0.5"));
    }

    @Test
    void vanishHidesFromNonStaffAndHoldsAcrossRejoinWorldsAndRestarts() {
        // Mod is made an op so that, as staff, he can still see a vanished player.
        test.server.op("Mod");
        Player mod = test.join("Mod", "127.0.0.6");
        Player steve = Bukkit.getPlayerExact("Steve");
        Player admin = Bukkit.getPlayerExact("Admin");
        List<String> out = test.run("Admin", "/vanish");
        assertTrue(out.contains("[Admin] [NorbeLix] You are now vanished."), out.toString());
        // Vanishing shows a leave message only to players who cannot see vanished staff.
        assertTrue(out.contains("[Steve] Admin left the game") && !out.contains("[Mod] Admin left the game"), out.toString());
        assertFalse(steve.canSee(admin) || steve.isListed(admin));
        assertTrue(mod.canSee(admin) && mod.isListed(admin));
        // An event naming the vanished Admin as target is cancelled and its target cleared.
        EntityTargetLivingEntityEvent target = new EntityTargetLivingEntityEvent(admin);
        Bukkit.getPluginManager().callEvent(target);
        assertTrue(target.isCancelled());
        assertNull(target.getTarget());
        test.mark();
        // Quitting and rejoining while vanished prints no leave or join line, and Admin stays
        // hidden from Steve, even after both change world.
        test.server.quit("Admin");
        admin = test.join("Admin", "127.0.0.1");
        assertFalse(test.printed("Admin left the game") || test.printed("Admin joined the game"), test.output().toString());
        assertFalse(steve.canSee(admin));
        test.server.changeWorld("Admin", "world_nether");
        test.server.changeWorld("Steve", "world_nether");
        assertFalse(steve.canSee(admin));
        restart();
        // The vanish is still in force after the restart, so it is kept in storage.
        admin = test.staff("Admin");
        steve = test.join("Steve", "127.0.0.5");
        assertFalse(steve.canSee(admin));
        out = test.run("Admin", "/vanish");
        // Coming back shows a join message, restores visibility and listing, and events that
        // target Admin are no longer cancelled.
        assertTrue(out.contains("[Steve] Admin joined the game") && out.contains("[Admin] [NorbeLix] You are visible again."), out.toString());
        assertTrue(steve.canSee(admin) && steve.isListed(admin));
        target = new EntityTargetLivingEntityEvent(admin);
        Bukkit.getPluginManager().callEvent(target);
        assertFalse(target.isCancelled());
    }

    /**
     * Snapshot of the state that staff mode changes; comparing two lists compares every entry in
     * order.
     */
    private static List<Object> state(Player player) {
        return List.of(player.getGameMode(), player.getAllowFlight(), player.isFlying(), player.isInvulnerable(), player.getPlayerListName(), player.getPlayerListOrder());
    }

    @Test
    void staffModeTurnsOnAndRestoresThePreviousState() {
        Player admin = Bukkit.getPlayerExact("Admin");
        // A custom list name and order check that disabling staff mode puts back exactly what was
        // there.
        admin.setPlayerListName("[Owner] Admin");
        admin.setPlayerListOrder(7);
        List<Object> before = state(admin);
        assertTrue(test.run("Admin", "/staff").contains("[Admin] [NorbeLix] Staff mode enabled."));
        // Staff mode gives survival, flight, flying and invulnerability, and resets the list name
        // to the plain name and the order to 0.
        assertEquals(List.of(GameMode.SURVIVAL, true, true, true, "Admin", 0), state(admin));
        assertTrue(test.run("Admin", "/staff").contains("[Admin] [NorbeLix] Staff mode disabled."));
        assertEquals(before, state(admin));
        // From spectator, staff mode uses adventure; only the first four entries are compared.
        admin.setGameMode(GameMode.SPECTATOR);
        test.run("Admin", "/staff");
        assertEquals(List.of(GameMode.ADVENTURE, true, true, true), state(admin).subList(0, 4));
        test.run("Admin", "/staff");
        assertEquals(GameMode.SPECTATOR, admin.getGameMode());
        List<Object> spectator = state(admin);
        // Staff mode is left on across the restart, and the same player object afterwards shows
        // the spectator state from before it.
        test.run("Admin", "/staff");
        restart();
        assertEquals(spectator, state(admin));
    }

    @Test
    void reloadRereadsTheFilesOnDisk() throws Exception {
        // Changes a message, the prefix in config.yml and the node that permissions.yml maps the
        // teamchat key to, then reloads without a restart.
        TestServer.edit(root, "messages.yml", "Staff alert sent.", "Alert on its way.");
        TestServer.edit(root, "config.yml", "&cNorbeLix&8]", "&cNLX&8]");
        TestServer.edit(root, "permissions.yml", "teamchat: norbelix.teamchat", "teamchat: custom.team");
        assertTrue(test.run(null, "norbelix reload").contains("[console] [NLX] NorbeLix reloaded."));
        assertTrue(test.run(null, "sendstaff lobby hi").contains("[console] [NLX] Alert on its way."));
        // Steve now reaches team chat with the remapped node alone, and the new prefix shows on
        // every line.
        test.server.grant("Steve", "custom.team");
        List<String> out = test.run("Steve", "/teamchat hi");
        assertTrue(out.contains("[Admin] [NLX] [Team] Steve: hi") && out.contains("[Steve] [NLX] [Team] Steve: hi"), out.toString());
    }

    @Test
    void activityCountsTodaysActionsOfOneStaffMember() {
        test.join("Alex", "127.0.0.6");
        // Admin does one warn, mute, report, kick and ban, and the warn from the console is not
        // counted for Admin.
        for (String command : List.of("/warn Steve a", "/mute Steve b", "/report Steve cheating", "/kick Steve c", "/ban Alex d")) {
            test.run("Admin", command);
        }
        test.run(null, "warn Alex by console");
        String today = "[NorbeLix] Today, Admin: 1 bans, 1 mutes, 1 warns, 1 kicks, 1 reports (5 total)";
        assertTrue(test.run(null, "norbelix activity Admin").contains("[console] " + today), test.output().toString());
        // Without a name Admin gets his own counts, while the console must give a name.
        assertTrue(test.run("Admin", "/norbelix activity").contains("[Admin] " + today), test.output().toString());
        assertTrue(test.run(null, "norbelix activity").contains("[console] [NorbeLix] Usage: /norbelix activity <staff>"));
    }

    @Test
    void sendStaffSendsAStaffAlertThroughNetworkSync() throws Exception {
        // With plugin messaging off, /sendstaff sends no plugin message.
        TestServer.edit(root, "config.yml", "plugin-messaging: true", "plugin-messaging: false");
        restart();
        test.staff("Admin");
        assertFalse(has(test.run("Admin", "/sendstaff lobby quiet"), "[plugin message", ""), test.output().toString());
        // Turning it on takes effect through reload; the message goes on the norbelix:sync channel
        // through Admin's connection.
        TestServer.edit(root, "config.yml", "plugin-messaging: false", "plugin-messaging: true");
        test.run(null, "norbelix reload");
        List<String> out = test.run("Admin", "/sendstaff lobby need help");
        assertTrue(has(out, "[plugin message norbelix:sync via Admin]", "STAFF_ALERT..paper..lobby|Admin|need help"), out.toString());
        assertTrue(out.contains("[Admin] [NorbeLix] Staff alert sent."), out.toString());
        // A server name with no message only prints the usage.
        assertTrue(test.run("Admin", "/sendstaff lobby").contains("[Admin] [NorbeLix] Usage: /sendstaff <server> <message>"));
    }

    @Test
    void joinsAtTheWarningOrNoteThresholdOrWithABannedAltAlertStaff() {
        // Bob's first two warnings are given before he ever joins, and two warnings bring no join
        // alert.
        test.run(null, "warn Bob one");
        test.run(null, "warn Bob two");
        test.mark();
        test.join("Clean", "127.0.0.9");
        test.join("Bob", "127.0.0.7");
        assertFalse(test.printed("joined with"), test.output().toString());
        test.server.quit("Bob");
        test.run(null, "warn Bob three");
        test.mark();
        // A third warning makes the next join alert staff, with "-" when no banned alt is found.
        test.join("Bob", "127.0.0.7");
        assertTrue(test.printed("[Admin] [NorbeLix] Bob joined with 3 warnings and 0 notes. Banned alts: -"), test.output().toString());
        test.run(null, "note Nora watch her");
        test.mark();
        // A single note on a player who has never joined is enough for an alert.
        test.join("Nora", "127.0.0.8");
        assertTrue(test.printed("[Admin] [NorbeLix] Nora joined with 0 warnings and 1 notes. Banned alts: -"), test.output().toString());
        test.run(null, "ban Steve griefing");
        test.mark();
        // Alt joins from the banned Steve's address, so Steve is listed as a banned alt.
        test.join("Alt", "127.0.0.5");
        assertTrue(test.printed("[Admin] [NorbeLix] Alt joined with 0 warnings and 0 notes. Banned alts: Steve"), test.output().toString());
        assertFalse(test.printed("[Clean] [NorbeLix]"), test.output().toString());
    }
}
