package dev.norbelix.model;

public enum PunishmentType {
    BAN("Ban"),
    TEMP_BAN("Temp Ban"),
    MUTE("Mute"),
    TEMP_MUTE("Temp Mute"),
    VOICE_MUTE("Voice Mute"),
    TEMP_VOICE_MUTE("Temp Voice Mute"),
    WARN("Warn"),
    KICK("Kick"),
    FREEZE("Freeze");

    private final String displayName;

    PunishmentType(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public boolean isBan() {
        return this == BAN || this == TEMP_BAN;
    }

    // Voice mutes are not chat mutes, so they answer false here.
    public boolean isMute() {
        return this == MUTE || this == TEMP_MUTE;
    }

    public boolean isVoiceMute() {
        return this == VOICE_MUTE || this == TEMP_VOICE_MUTE;
    }

    // Warnings and kicks are one-off events; every other type stays in force until lifted or expired.
    public boolean isActiveState() {
        return this != WARN && this != KICK;
    }
}
