/*
 * Exercises the punishment commands on the shared test server, where an admin and a target are
 * online. Each test issues commands as the console or as a player, then checks the printed lines,
 * kick and login-refusal notices, chat blocking and stored history. Records are numbered from #1
 * within each test, and timed cases sleep past a one-second duration to watch it end. Permission
 * checks use a fresh player holding nothing, then grant single nodes.
 */
package dev.norbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PunishmentTest extends ServerTestBase {
    @Test
    void banStoresKicksBroadcastsLogsAndRefusesLogin() {
        // Issued from the console, so broadcasts name CONSOLE as the staff member; the kick text
        // carries both the reason and record #1.
        List<String> out = test.run(null, "ban Steve griefing");
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[kick Steve]") && line.contains("griefing") && line.contains("#1")), out.toString());
        assertTrue(out.contains("[console] [NorbeLix] Ban applied to Steve: griefing"), out.toString());
        assertTrue(out.contains("[Admin] [NorbeLix] CONSOLE gave Ban to Steve: griefing"), out.toString());
        // Joining again returns null because the active ban refuses the login.
        assertNull(test.join("Steve", "127.0.0.5"));
        assertTrue(test.printed("[login refused Steve]"));
        assertTrue(test.run(null, "logs Steve").stream().anyMatch(line -> line.contains("BAN") && line.contains("griefing")));
    }

    @Test
    void muteWarnAndVoiceMuteMessageTheTargetAndSilentSkipsTheBroadcast() {
        // The -s flag keeps the target's own notice but suppresses the staff broadcast, so nothing
        // reaches the admin.
        assertTrue(test.run(null, "mute Steve spam -s").contains("[Steve] [NorbeLix] You are muted. Reason: spam Expires: Permanent"));
        assertFalse(test.printed("[Admin]"));
        // The -e flag attaches evidence, which later appears in recent logs.
        assertTrue(test.run(null, "warn Steve language -e https://evidence.example/1").contains("[Steve] [NorbeLix] You were warned by CONSOLE: language"));
        assertTrue(test.printed("[Admin] [NorbeLix] CONSOLE gave Warn to Steve: language"));
        assertTrue(test.run(null, "voicemute Steve mic").stream().anyMatch(line -> line.startsWith("[Steve] [NorbeLix] You were voice muted by CONSOLE")));
        assertTrue(test.run(null, "recentlogs").stream().anyMatch(line -> line.contains("Evidence: https://evidence.example/1")));
    }

    @Test
    void kickNeedsAnOnlineTarget() {
        assertTrue(test.run(null, "kick Steve afk").stream().anyMatch(line -> line.startsWith("[kick Steve]") && line.contains("afk")));
        // The first kick removed the target, so the second kick fails because the target is no
        // longer online.
        assertTrue(test.run(null, "kick Steve again").contains("[console] [NorbeLix] That player is not online."));
    }

    @Test
    void timedPunishmentsEndAfterTheirTime() throws Exception {
        // A time that does not parse is reported together with the accepted units; a missing time
        // shows the usage line instead.
        assertTrue(test.run(null, "tempban Steve soon").contains("[console] [NorbeLix] Invalid time. Use a number and a unit (s, m, h, d, w), e.g. 30m, 2h, 7d."));
        assertTrue(test.run(null, "tempmute Steve").contains("[console] [NorbeLix] Usage: /tempmute <player> <time> [reason]"));
        test.run(null, "tempmute Steve 1s cooling off");
        test.chat("Steve", "hello");
        assertTrue(test.printed("[Steve] [NorbeLix] You are muted. Reason: cooling off"));
        // Once past the one-second mute, the record ends by itself: unmute finds 0 active mutes,
        // history marks it expired, and chat goes through again.
        Thread.sleep(1100);
        // Completion for unmute offers the online players whether they are muted or not.
        assertEquals(List.of("Admin", "Steve"), test.server.tab("Admin", "/unmute "));
        assertTrue(test.run(null, "unmute Steve").contains("[console] [NorbeLix] Removed 0 active mute(s) from Steve."));
        assertTrue(test.run(null, "history Steve").stream().anyMatch(line -> line.contains("Temp Mute [expired]")), test.output().toString());
        test.chat("Steve", "hello again");
        assertTrue(test.printed("[Admin] <Steve> hello again"), test.output().toString());
    }

    @Test
    void ipPunishmentsHoldForOtherAccountsOnTheAddress() throws Exception {
        // IP punishments need the player online to take the address, so an offline name is
        // refused.
        assertTrue(test.run(null, "ipmute Nobody spam").contains("[console] [NorbeLix] The player must be online for an IP punishment."));
        test.run(null, "ipmute Steve spam");
        // An alt on the same address chats freely while IP punishments are disabled in the config.
        test.join("Alt", "127.0.0.5");
        assertTrue(test.chat("Alt", "flag off").contains("[Admin] <Alt> flag off"), test.output().toString());
        // Enabling the setting and reloading makes the existing IP mute apply to the alt without
        // reissuing it.
        TestServer.edit(root, "config.yml", "ip-punishments:\n  enabled: false", "ip-punishments:\n  enabled: true");
        test.run(null, "norbelix reload");
        assertEquals(List.of("[Alt] [NorbeLix] You are muted. Reason: spam Expires: Permanent"), test.chat("Alt", "flag on"));
        assertTrue(test.run("Alt", "/msg Admin hi").contains("[Alt] [NorbeLix] You are muted. Reason: spam Expires: Permanent"));
        test.run(null, "ipban Steve evading");
        // After the IP ban, a new account on that address is refused while a different address
        // still gets in.
        assertNull(test.join("Alt2", "127.0.0.5"));
        assertNotNull(test.join("Other", "127.0.0.6"));
    }

    @Test
    void unpunishLiftsWhatIsActiveAndCompletesItsNames() {
        test.run(null, "mute Steve spam");
        test.run(null, "voicemute Steve mic");
        assertEquals(List.of("Steve"), test.server.tab("Admin", "/unmute St"));
        // unmute lifts only the chat mute; the voice mute stays until voiceunmute, and unban with
        // nothing active reports 0.
        assertTrue(test.run(null, "unmute Steve").contains("[console] [NorbeLix] Removed 1 active mute(s) from Steve."));
        assertTrue(test.run(null, "unban Steve").contains("[console] [NorbeLix] Removed 0 active ban(s) from Steve."));
        assertTrue(test.run(null, "voiceunmute Steve").contains("[console] [NorbeLix] Removed 1 active voice mute(s) from Steve."));
        test.chat("Steve", "free");
        assertTrue(test.printed("[Admin] <Steve> free"));
    }

    @Test
    void mutedPlayersCannotChatOrWhisper() {
        test.run(null, "mute Steve spam");
        // Every whisper alias and the namespaced me command are blocked as well as plain chat.
        for (String command : List.of("/msg Admin hi", "/tell Admin hi", "/w Admin hi", "/whisper Admin hi", "/reply hi", "/r hi", "/minecraft:me waves")) {
            assertTrue(test.run("Steve", command).stream().anyMatch(line -> line.startsWith("[Steve] [NorbeLix] You are muted.")), command);
        }
        test.chat("Steve", "hello");
        assertFalse(test.printed("<Steve> hello"));
        assertTrue(test.printed("[Steve] [NorbeLix] You are muted."));
    }

    @Test
    void theThirdWarningRunsItsAction() {
        test.run(null, "warn Steve one");
        test.run(null, "warn Steve two");
        test.run(null, "warn Steve three");
        // The third warning runs the configured action, a timed mute whose reason cites the
        // warning count.
        assertTrue(test.run(null, "history Steve").stream().anyMatch(line -> line.contains("Temp Mute [active]") && line.contains("Reached 3 warnings")));
    }

    @Test
    void voiceCheckShowsTheVoiceMute() {
        assertTrue(test.run(null, "voicecheck Steve").contains("[console] [NorbeLix] Steve is not voice muted."));
        // Issued by the admin, so the check shows Admin as staff; the target is not in voice chat,
        // so that field reads false.
        test.run("Admin", "/voicemute Steve loud");
        String out = String.join("\n", test.run(null, "voicecheck Steve"));
        assertTrue(out.contains("Steve is voice muted (#1)") && out.contains("Reason: loud Staff: Admin") && out.contains("Expires: Permanent In voice chat: false"), out);
    }

    @Test
    void commandsCheckPermissionsSenderAndCompleteNames() {
        // A fresh player with no permissions, who is refused on every listed command.
        test.join("Bob", "127.0.0.7");
        for (String command : List.of("/ban Steve x", "/tempmute Steve 1h", "/unban Steve", "/history Steve", "/note Steve x", "/punish Steve",
                "/reports", "/teamchat hi", "/freeze Steve", "/vanish", "/staff", "/mod Steve", "/logs Steve", "/sendstaff a b", "/voicecheck Steve", "/norbelix reload")) {
            assertTrue(test.run("Bob", command).contains("[Bob] [NorbeLix] You do not have permission to do that."), command);
        }
        // Each grant unlocks only its own command.
        test.server.grant("Bob", "norbelix.history");
        assertTrue(test.run("Bob", "/history Steve").contains("[Bob] [NorbeLix] No punishments found for Steve."));
        test.server.grant("Bob", "norbelix.ban");
        // The --ip flag needs a permission beyond the ban node, so the whole command is refused.
        assertEquals(List.of("[Bob] [NorbeLix] You do not have permission to do that."), test.run("Bob", "/ban Steve evading --ip"));
        // These commands need a player sender, so the console is refused.
        for (String command : List.of("staff", "tctoggle", "punish Steve", "mod Steve", "vanish")) {
            assertTrue(test.run(null, command).contains("[console] [NorbeLix] Only players can do that."), command);
        }
        // Completion matches the typed prefix regardless of case.
        assertEquals(List.of("Steve"), test.server.tab("Admin", "/ban st"));
        // With an empty prefix, every online player is offered.
        assertEquals(List.of("Admin", "Steve", "Bob"), test.server.tab("Admin", "/history "));
    }
}
