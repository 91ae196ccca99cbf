/*
 * One staff note on a player: id, author, text, creation time.
 */
package dev.norbelix.model;

public record PlayerNote(long id, String staffName, String note, long createdAt) {
}
