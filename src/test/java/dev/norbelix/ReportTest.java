/*
 * Drives the report feature on a running server: filing with /report and the notice sent to staff
 * and the console, the cooldown and self-report rules, moving a report through accept, close and
 * deny by its id, the text list, the paged inventory with its status, sort, server and page
 * controls, and the buttons on each report row. Besides the Admin and Steve of the base class,
 * setup joins Bob and Mod and grants Mod only the report-viewing node, so refusals to Mod can be
 * checked against the op Admin in the same test.
 */
package dev.norbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class ReportTest extends ServerTestBase {
    /**
     * JUnit runs the base class's start before this method; the test that rebuilds the server
     * calls both again itself.
     */
    @BeforeEach
    void players() {
        test.join("Bob", "127.0.0.6");
        test.join("Mod", "127.0.0.7");
        test.server.grant("Mod", "norbelix.report.view");
    }

    @Test
    void aReportIsStoredAnsweredAndSentToStaff() {
        // The notice reaches Admin, Mod and the console in that order; only the first four lines
        // are compared, so anything printed after them is ignored.
        String notice = "[NorbeLix] Report #1: Bob reported Steve: hacking now";
        assertEquals(List.of("[Bob] [NorbeLix] Report #1 against Steve was sent to staff.", "[Admin] " + notice, "[Mod] " + notice, "[console] " + notice),
                test.run("Bob", "/report Steve hacking now").subList(0, 4));
        // A null sender runs the command from the console, so it carries no slash; "(paper)" is
        // the server name from config.yml.
        assertTrue(test.run(null, "reports").contains("[console] [NorbeLix] #1 OPEN Steve by Bob (paper) - hacking now"));
    }

    @Test
    void theCooldownAndTheSelfReportRuleAnswerAndAdminsSkipTheCooldown() throws Exception {
        // Closing, editing config.yml and calling start and players again gives a server with a
        // 5-second cooldown and everyone joined again.
        test.close();
        TestServer.edit(root, "config.yml", "cooldown-seconds: 60", "cooldown-seconds: 5");
        start();
        players();
        // A self-report is answered as if the player were unknown and takes no id, since the next
        // report is still #1.
        assertEquals(List.of("[Bob] [NorbeLix] Player Bob was not found."), test.run("Bob", "/report Bob"));
        assertTrue(test.run("Bob", "/report Steve spam").contains("[Bob] [NorbeLix] Report #1 against Steve was sent to staff."));
        assertEquals(List.of("[Bob] [NorbeLix] Please wait 5s before reporting again."), test.run("Bob", "/report Steve more"));
        // Admin's two reports in a row get #2 and #3, so admins skip the cooldown and Bob's
        // refused report used no id.
        test.run("Admin", "/report Steve one");
        assertTrue(test.run("Admin", "/report Steve two").contains("[Admin] [NorbeLix] Report #3 against Steve was sent to staff."));
    }

    @Test
    void staffAcceptCloseAndDenyReportsByTheirId() {
        test.run("Bob", "/report Steve spam");
        // Mod holds only the viewing node, which is not enough to accept.
        assertEquals(List.of("[Mod] [NorbeLix] You do not have permission to do that."), test.run("Mod", "/report accept 1"));
        assertEquals(List.of("[console] [NorbeLix] Report #1 is now CLAIMED."), test.run(null, "report accept 1"));
        // A claimed report still shows in the default list, but a closed one does not.
        assertTrue(test.run(null, "reports").contains("[console] [NorbeLix] #1 CLAIMED Steve by Bob (paper) - spam"));
        assertEquals(List.of("[console] [NorbeLix] Report #1 is now CLOSED."), test.run(null, "report close 1 handled"));
        assertEquals(List.of("[console] [NorbeLix] There are no open reports."), test.run(null, "reports"));
        // Deny still works on a report that is already closed.
        assertEquals(List.of("[console] [NorbeLix] Report #1 is now DENIED."), test.run(null, "report deny 1"));
        // An unknown id and a non-numeric one give the same answer, echoing the argument as typed.
        assertEquals(List.of("[console] [NorbeLix] Report #9 was not found."), test.run(null, "report close 9"));
        assertEquals(List.of("[console] [NorbeLix] Report #x was not found."), test.run(null, "report deny x"));
    }

    /**
     * Mod's report against Bob becomes #2 and is listed first, newest first. Each report takes a
     * row of nine slots: its entry at row*9 and its four buttons at offsets 5 to 8, while the
     * bottom row from 45 to 53 holds the controls. The command both opens the inventory and prints
     * the text list.
     */
    @Test
    void reportsListsActiveReportsAndOpensTheGuiForAPlayer() {
        test.run("Bob", "/report Steve spam");
        test.run("Mod", "/report Bob grief");
        List<String> out = test.run("Mod", "/reports");
        assertEquals(List.of("[inventory Mod] NorbeLix Reports | Page 1: 0=#2 Bob, 5=Claim report, 6=Teleport to target, 7=Close report, 8=Punish target,"
                + " 9=#1 Steve, 14=Claim report, 15=Teleport to target, 16=Close report, 17=Punish target, 45=Previous page, 46=Next page,"
                + " 48=Status: ACTIVE, 49=Sort: Newest first, 50=Server: ALL, 53=Close", "[Mod] [NorbeLix] Open reports:",
                "[Mod] [NorbeLix] #2 OPEN Bob by Mod (paper) - grief", "[Mod] [NorbeLix] #1 OPEN Steve by Bob (paper) - spam"), out);
    }

    @Test
    void reportsGuiControlsCycleStatusSortServerAndPages() throws Exception {
        // r1 is filed as server paper; after the restart as lobby, r2 to r8 get ids 2 to 8.
        // Claiming 1, closing 2 and denying 3 leaves 1 and 4 to 8 active.
        test.run("Admin", "/report Steve r1");
        test.close();
        TestServer.edit(root, "config.yml", "server-name: paper", "server-name: lobby");
        start();
        players();
        for (int i = 2; i <= 8; i++) {
            test.run("Admin", "/report Steve r" + i);
        }
        test.run(null, "report accept 1");
        test.run(null, "report close 2");
        test.run(null, "report deny 3");
        test.run("Admin", "/reports");
        // Triples of slot to click, text the redrawn inventory must contain and the ids it must
        // list. A page holds four reports: active and newest first gives 8,7,6,5 then 4,1 then an
        // empty page 3. Changing status, sort or server goes back to page 1, as the sort click on
        // page 3 shows 1,4,5,6.
        List<String> clicks = List.of("48", "Status: OPEN", "8,7,6,5", "48", "Status: CLAIMED", "1", "48", "Status: CLOSED", "2", "48", "Status: DENIED", "3",
                "48", "Status: ALL", "8,7,6,5", "48", "Status: ACTIVE", "8,7,6,5", "46", "Page 2", "4,1", "46", "Page 3", "", "49", "Sort: Oldest first", "1,4,5,6",
                "46", "Page 2", "7,8", "46", "Page 3", "", "50", "Server: lobby", "4,5,6,7", "50", "Server: paper", "1", "50", "Server: ALL", "1,4,5,6",
                "49", "Sort: Newest first", "8,7,6,5", "46", "Page 2", "4,1", "45", "Page 1", "8,7,6,5");
        for (int i = 0; i < clicks.size(); i += 3) {
            // The first output line of a click is the redrawn inventory; its "=#id" labels are
            // joined with commas, so an empty page gives "".
            String line = test.click("Admin", Integer.parseInt(clicks.get(i))).get(0);
            assertTrue(line.contains(clicks.get(i + 1)), line);
            assertEquals(clicks.get(i + 2), Pattern.compile("=#(\\d+)").matcher(line).results().map(m -> m.group(1)).collect(Collectors.joining(",")), line);
        }
        // Slot 53 closes the inventory, leaving the view titled Crafting.
        test.click("Admin", 53);
        assertEquals("Crafting", StandInServer.plain(Bukkit.getPlayerExact("Admin").getOpenInventory().title()));
    }

    @Test
    void reportRowButtonsClaimTeleportPunishAndClose() {
        test.run("Bob", "/report Steve spam");
        // Steve is moved to x 10 so that the teleport can be checked by position.
        test.server.move("Steve", 10, 64, 20);
        test.run("Mod", "/reports");
        // Claim, close and punish at slots 5, 7 and 8 are refused to Mod.
        for (int slot : new int[] {5, 7, 8}) {
            assertEquals(List.of("[Mod] [NorbeLix] You do not have permission to do that."), test.click("Mod", slot), "slot " + slot);
        }
        test.run("Admin", "/reports");
        assertEquals(List.of("[Admin] [NorbeLix] Report #1 is now CLAIMED."), test.click("Admin", 5));
        assertEquals(List.of("[Admin] [NorbeLix] Teleported to Steve."), test.click("Admin", 6));
        assertEquals(10.0, Bukkit.getPlayerExact("Admin").getLocation().getX());
        assertEquals(List.of("[Admin] [NorbeLix] Report #1 is now CLOSED."), test.click("Admin", 7));
        assertTrue(test.click("Admin", 8).contains("[Admin] [NorbeLix] Opened the moderation menu for Steve."), test.output().toString());
        // With #1 closed, the new report sits in the first row, so slots 6 and 8 act on it; both
        // need the target online.
        test.run("Admin", "/report Steve again");
        test.run("Admin", "/reports");
        test.server.quit("Steve");
        assertEquals(List.of("[Admin] [NorbeLix] That player is not online."), test.click("Admin", 6));
        assertEquals(List.of("[Admin] [NorbeLix] That player is not online."), test.click("Admin", 8));
    }
}
