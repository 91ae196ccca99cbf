/*
 * Drives the moderation menus through the shared test server. Each test runs a command as a player
 * or the console, then clicks slots of the menu that opened and checks the printed lines. An
 * opened menu prints as one "[inventory viewer] title: slot=label" line, so the slot numbers in
 * assertions are the positions a click targets. Clicks land on the menu that player opened most
 * recently, which is why the moderation menu is reopened before each of its buttons is tried.
 */
package dev.norbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class GuiTest extends ServerTestBase {
    @Test
    void punishmentCommandsWithOnlyANameOpenTheirPresetsAndAPresetRunsOnTheTarget() {
        // With only a name, each punishment command opens its preset menu instead of punishing.
        // The labels come from the configured presets, two per kind in this setup.
        assertEquals(List.of("[inventory Admin] NorbeLix Ban | Steve: 0=Cheating, 1=Hacked client"), test.run("Admin", "/ban Steve"));
        assertEquals(List.of("[inventory Admin] NorbeLix Mute | Steve: 0=Spam, 1=Toxicity"), test.run("Admin", "/mute Steve"));
        assertEquals(List.of("[inventory Admin] NorbeLix Voice Mute | Steve: 0=Mic spam, 1=Loud noises"), test.run("Admin", "/voicemute Steve"));
        assertEquals(List.of("[inventory Admin] NorbeLix Warn | Steve: 0=Spam, 1=Language"), test.run("Admin", "/warn Steve"));
        assertEquals(List.of("[inventory Admin] NorbeLix Kick | Steve: 0=Disrespect, 1=AFK"), test.run("Admin", "/kick Steve"));
        // Slot 1 of the Kick menu is the AFK preset, so the click kicks the target with that
        // reason. The failure message carries all output so far.
        assertTrue(test.click("Admin", 1).contains("[kick Steve] You were kicked. |  | Reason: AFK"), test.output().toString());
    }

    @Test
    void historyListsEachRecordsStatusAndOpensTheGuiForAPlayer() throws Exception {
        // The one-second voice mute is issued first, so after the sleep it has expired while the
        // later permanent mute is still active. Records are numbered #1 to #3 in issue order and
        // listed newest first.
        test.run(null, "tempvoicemute Steve 1s loud");
        test.run(null, "mute Steve spam");
        test.run(null, "warn Steve rude");
        // Waits just past one second so the timed voice mute's expiry has passed.
        Thread.sleep(1100);
        String out = String.join("\n", test.run(null, "history Steve"));
        assertTrue(out.contains("#3 Warn [inactive] by CONSOLE") && out.contains("#2 Mute [active]") && out.contains("#1 Temp Voice Mute [expired]"), out);
        // The console cannot view inventories, so no menu line may appear for it.
        assertFalse(out.contains("[inventory"), out);
        // A player sender gets the menu as well, with one slot per record, newest first.
        assertTrue(test.run("Admin", "/history Steve").contains("[inventory Admin] NorbeLix History | Steve: 0=#3 Warn, 1=#2 Mute, 2=#1 Temp Voice Mute"));
    }

    @Test
    void punishOpensCategoriesThenPresetsAndAPresetRunsItsCommand() {
        // The punish menu has one category per kind, in slots 0 to 4; slot 4 is Kick, so clicking
        // it opens the Kick presets.
        assertEquals(List.of("[inventory Admin] NorbeLix Punish | Steve: 0=Ban, 1=Mute, 2=Voice Mute, 3=Warn, 4=Kick"), test.run("Admin", "/punish Steve"));
        assertEquals(List.of("[inventory Admin] NorbeLix Kick | Steve: 0=Disrespect, 1=AFK"), test.click("Admin", 4));
        assertTrue(test.click("Admin", 0).stream().anyMatch(line -> line.startsWith("[kick Steve]") && line.contains("Disrespect")), test.output().toString());
    }

    @Test
    void presetsWithAPermissionAreHiddenFromStaffWithoutIt() {
        // This staff member holds only the punish node. The Ban menu then shows just its first
        // preset, so the second preset is gated by a node this member lacks.
        test.join("Bob", "127.0.0.6");
        test.server.grant("Bob", "norbelix.punish");
        test.run("Bob", "/punish Steve");
        assertEquals(List.of("[inventory Bob] NorbeLix Ban | Steve: 0=Cheating"), test.click("Bob", 0));
    }

    @Test
    void modGuiButtonsOpenPresetsHistoryInventoriesAndTeleportAndFreeze() {
        // Items placed in known slots let the inventory and ender chest views be checked slot by
        // slot.
        Player steve = Bukkit.getPlayerExact("Steve");
        steve.getInventory().setItem(2, new ItemStack(Material.ARROW));
        steve.getEnderChest().setItem(3, new ItemStack(Material.COMPASS));
        List<String> out = test.run("Admin", "/mod Steve");
        // Presets take slots 9 to 13 in the same order as the punish categories, actions take 14
        // to 16, and the two storage views take 22 and 23.
        assertTrue(out.contains("[inventory Admin] NorbeLix | Steve: 9=Ban presets, 10=Mute presets, 11=Voice mute presets, 12=Warn presets, 13=Kick presets,"
                + " 14=Freeze Steve, 15=History Steve, 16=Teleport Steve, 22=Open inventory, 23=Open ender chest"), out.toString());
        assertTrue(out.contains("[Admin] [NorbeLix] Opened the moderation menu for Steve."), out.toString());
        assertEquals(List.of("[inventory Admin] NorbeLix Voice Mute | Steve: 0=Mic spam, 1=Loud noises"), test.click("Admin", 11));
        // The previous click replaced the open menu, so the moderation menu is opened again before
        // the next button.
        test.run("Admin", "/mod Steve");
        // With no records, the history button both says so and opens an empty history menu.
        assertTrue(test.click("Admin", 15).containsAll(List.of("[Admin] [NorbeLix] No punishments found for Steve.", "[inventory Admin] NorbeLix History | Steve:")));
        test.run("Admin", "/mod Steve");
        assertEquals(List.of("[inventory Admin] Inventory: 2=ARROW"), test.click("Admin", 22));
        test.run("Admin", "/mod Steve");
        assertEquals(List.of("[inventory Admin] Ender Chest: 3=COMPASS"), test.click("Admin", 23));
        test.run("Admin", "/mod Steve");
        // Moves the target to a known spot; only X and Z are compared after the teleport.
        test.server.move("Steve", 10, 64, 20);
        assertEquals(List.of("[Admin] [NorbeLix] Teleported to Steve."), test.click("Admin", 16));
        Player admin = Bukkit.getPlayerExact("Admin");
        assertEquals(List.of(10.0, 20.0), List.of(admin.getLocation().getX(), admin.getLocation().getZ()));
        test.run("Admin", "/mod Steve");
        assertTrue(test.click("Admin", 14).contains("[Admin] [NorbeLix] Steve is now frozen."), test.output().toString());
    }

    @Test
    void modNeedsAnOnlineTarget() {
        // The target must be online to open the menu. After the target quits, the teleport and
        // both inventory buttons check again at click time and refuse.
        assertEquals(List.of("[Admin] [NorbeLix] That player is not online."), test.run("Admin", "/mod Nobody"));
        test.run("Admin", "/mod Steve");
        test.server.quit("Steve");
        for (int slot : new int[] {16, 22, 23}) {
            assertEquals(List.of("[Admin] [NorbeLix] That player is not online."), test.click("Admin", slot), "slot " + slot);
        }
    }

    @Test
    void logsListAndOpenTheLogsGuiOnlyWhenThereAreLogs() {
        // The log commands open no menu when nothing is logged. A single warn becomes log #1,
        // which then appears under the target, under the issuing staff member for stafflogs, and
        // in recent logs.
        assertEquals(List.of("[Admin] [NorbeLix] No logs found."), test.run("Admin", "/logs Steve"));
        test.run("Admin", "/warn Steve rude");
        List<String> out = test.run("Admin", "/logs Steve");
        assertTrue(out.get(0).equals("[Admin] [NorbeLix] Moderation logs:") && out.get(1).contains(" WARN Admin -> Steve - rude"), out.toString());
        assertTrue(out.contains("[inventory Admin] NorbeLix Logs: Steve: 0=#1 WARN"), out.toString());
        assertTrue(test.run("Admin", "/stafflogs Admin").contains("[inventory Admin] NorbeLix Staff Logs: Admin: 0=#1 WARN"));
        assertEquals(List.of("[Admin] [NorbeLix] No logs found."), test.run("Admin", "/stafflogs Steve"));
        assertTrue(test.run("Admin", "/recentlogs").contains("[inventory Admin] NorbeLix Recent Logs: 0=#1 WARN"));
        // From the console, recent logs print as text only, with no menu line.
        assertTrue(test.run(null, "recentlogs").stream().noneMatch(line -> line.startsWith("[inventory")));
    }
}
