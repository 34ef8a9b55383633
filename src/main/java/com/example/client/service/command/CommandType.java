package com.example.client.service.command;

/**
 * Enumeration of all supported command types.
 *
 * Each command type may be associated with a corresponding {@link CommandExecutor} implementation.
 *
 * <ul>
 *   <li>{@link #PLAY_NEXT}, {@link #PLAY_PREVIOUS} - Navigate playback</li>
 *   <li>{@link #REFRESH} - Reload configuration/content</li>
 *   <li>{@link #RESTART_APP}, {@link #REBOOT} - System control</li>
 *   <li>{@link #SET_VOLUME}, {@link #ROTATE_SCREEN} - Device settings</li>
 *   <li>{@link #CAPTURE_SCREENSHOT} - Screen capture</li>
 * </ul>
 */
public enum CommandType {
    /** Skip to the next content in playback sequence */
    PLAY_NEXT,

    /** Return to the previous content in playback sequence */
    PLAY_PREVIOUS,

    /** Refresh application data and configuration */
    REFRESH,

    /** Restart the application process */
    RESTART_APP,

    /** Reboot the entire device */
    REBOOT,

    /** Adjust system volume level */
    SET_VOLUME,

    /** Rotate screen orientation */
    ROTATE_SCREEN,

    /** Capture screenshot of current display */
    CAPTURE_SCREENSHOT,

    /** Fallback for unrecognized or invalid command types */
    UNKNOWN;

    /**
     * Converts a string value to the corresponding CommandType enum.
     *
     * <p>This method handles:</p>
     * <ul>
     *   <li>Null values → returns {@link #UNKNOWN}</li>
     *   <li>Case-insensitive matching</li>
     *   <li>Whitespace trimming; only the first word of multi-word values is used</li>
     *   <li>Special cases (SCREENSHOT → CAPTURE_SCREENSHOT)</li>
     *   <li>Invalid names → returns {@link #UNKNOWN}</li>
     * </ul>
     *
     * @param value The string representation of the command type
     * @return The matching CommandType, or {@link #UNKNOWN} if no match found
     */
    public static CommandType from(String value) {
        if (value == null)
            return UNKNOWN;

        // Upper-casing first makes the match case-insensitive.
        String normalized = value.toUpperCase().trim();

        // Multi-word values: keep only the first word
        if (normalized.contains(" ")) {
            // Only a literal space triggers the split. For example, "refresh now" becomes
            // "REFRESH".
            normalized = normalized.split("\\s+")[0];
        }

        // Special mapping for variations
        if (normalized.equals("SCREENSHOT")) {
            // Alias so that "screenshot" maps to CAPTURE_SCREENSHOT.
            return CAPTURE_SCREENSHOT;
        }

        try {
            // valueOf needs an exact constant name, so underscores matter. The input "unknown"
            // also yields UNKNOWN, which the dispatcher rejects.
            return CommandType.valueOf(normalized);
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
