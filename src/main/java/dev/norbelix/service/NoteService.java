/*
 * Creates and lists staff notes on players. add stores the note with the staff identity, the
 * server name given at construction and the current time. It then writes a NOTE_CREATE log entry
 * and confirms to staff with the new ID. list shows up to ten stored notes for the target, or an
 * empty message when there are none.
 */
package dev.norbelix.service;

import dev.norbelix.config.MessageService;
import dev.norbelix.model.PlayerNote;
import dev.norbelix.model.ResolvedTarget;
import dev.norbelix.storage.NorbeLixDatabase;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;

public final class NoteService {
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        .withZone(ZoneId.systemDefault());
    private final NorbeLixDatabase database;
    private final MessageService messages;
    private final String serverName;
    private final LoggingService logging;

    public NoteService(NorbeLixDatabase database, MessageService messages, String serverName, LoggingService logging) {
        this.database = database;
        this.messages = messages;
        this.serverName = serverName;
        this.logging = logging;
    }

    public void add(CommandSender staff, ResolvedTarget target, String note) {
        long id = database.createNote(
            target.uuid(),
            target.name(),
            LoggingService.staffUuid(staff),
            LoggingService.staffName(staff),
            note,
            serverName,
            System.currentTimeMillis()
        );
        // The log detail carries the new ID before the note text, for example "#12 griefing".
        logging.log("NOTE_CREATE", target, staff, "#" + id + " " + note);
        messages.send(staff, "note-created", Map.of("target", target.name(), "id", Long.toString(id)));
    }

    public void list(CommandSender sender, ResolvedTarget target) {
        // At most 10 notes are fetched; their order comes from the database query.
        List<PlayerNote> notes = database.listNotes(target.uuid(), target.name(), 10);
        if (notes.isEmpty()) {
            messages.send(sender, "notes-empty", Map.of("target", target.name()));
            return;
        }
        messages.send(sender, "notes-header", Map.of("target", target.name()));
        for (PlayerNote note : notes) {
            // Map.of rejects null values, so every field passed here must be non-null.
            messages.send(sender, "notes-line", Map.of(
                "id", Long.toString(note.id()),
                "staff", note.staffName(),
                "date", DATE_FORMAT.format(Instant.ofEpochMilli(note.createdAt())),
                "note", note.note()
            ));
        }
    }
}
