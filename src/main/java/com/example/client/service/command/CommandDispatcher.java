/*
 * Routes incoming commands to one executor per command type. The string overload parses JSON,
 * drops heartbeat traffic, and rejects a missing, empty or unrecognised type before building a
 * Command. The object overload checks validity and skips ids already stored in SharedPreferences.
 * It then throttles each type to one run per two seconds, runs the matching executor and logs each
 * outcome through SSECommandLogWriter. The persisted id set and the per-type timestamps are the
 * state shared across calls.
 */
package com.example.client.service.command;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.client.logging.sse.SSECommandLogWriter;
import com.example.client.utils.AppLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CommandDispatcher {
    private static final String TAG = "COMMAND";

    private static final String PREFS_NAME = "command_dispatcher_prefs";
    private static final String KEY_PROCESSED_IDS = "processed_command_ids";
    /**
     * Size limit for the stored id set; once the set holds more than this many ids, the next mark
     * empties it first.
     */
    private static final int MAX_PERSISTED_IDS = 50;

    private final Context context;
    private final Map<CommandType, CommandExecutor> executorMap = new HashMap<>();

    /**
     * Last accepted dispatch time in milliseconds for each command type, used only by the
     * throttle; it is set before the executor lookup, so a type with no executor still opens a
     * window.
     */
    private final Map<CommandType, Long> lastExecutedTimestamps =
            Collections.synchronizedMap(new HashMap<>());

    public CommandDispatcher(Context context, List<CommandExecutor> executors) {
        // Keeps the application context; without a context the persisted duplicate check never
        // matches and marking does nothing.
        this.context = context != null ? context.getApplicationContext() : null;
        for (CommandExecutor executor : executors) {
            // Keyed by the type each executor reports, so a later executor for the same type
            // replaces an earlier one.
            executorMap.put(executor.supports(), executor);
        }
    }

    public CommandDispatcher(List<CommandExecutor> executors) {
        this(null, executors);
    }

    private boolean isCommandProcessed(String commandId) {
        if (commandId == null || commandId.isEmpty()) return false;
        if (context == null) return false;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Works on a copy because the set returned by getStringSet must not be modified.
        Set<String> processedIds = new HashSet<>(prefs.getStringSet(KEY_PROCESSED_IDS, Collections.emptySet()));
        return processedIds.contains(commandId);
    }

    private void markCommandProcessed(String commandId) {
        if (commandId == null || commandId.isEmpty()) return;
        if (context == null) return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> processedIds = new HashSet<>(prefs.getStringSet(KEY_PROCESSED_IDS, Collections.emptySet()));

        // Trace: with 50 ids stored, a new id makes 51; the next call sees 51 > 50, clears the set
        // and stores just its own id, so the set never exceeds 51.
        if (processedIds.size() > MAX_PERSISTED_IDS) {
            processedIds.clear();
        }

        processedIds.add(commandId);

        prefs.edit()
                .putStringSet(KEY_PROCESSED_IDS, processedIds)
                .apply();
    }

    public void dispatch(Command command) {
        if (command == null) {
            AppLogger.w(TAG, "Cannot dispatch null command");
            return;
        }

        if (!command.isValid()) {
            AppLogger.w(TAG, "Ignoring invalid command of type: " + command.getType());
            return;
        }

        String commandId = command.getId();
        String payload = command.getPayload();

        // Commands without an id skip the duplicate check entirely. The id is marked before
        // throttling and executor lookup, so an id that is then throttled or has no executor is
        // still recorded, and a resend with that id is skipped.
        if (commandId != null && !commandId.isEmpty()) {
            if (isCommandProcessed(commandId)) {
                AppLogger.i(TAG, "Duplicate command ID detected and ignored (persisted): " + commandId);
                SSECommandLogWriter.logCommandSkippedDuplicate(command.getType().name(), commandId, payload);
                return;
            }

            markCommandProcessed(commandId);
        }

        long now = System.currentTimeMillis();
        Long lastRun = lastExecutedTimestamps.get(command.getType());

        final long THROTTLE_WINDOW = 2000; // 2 seconds

        // The throttle is per type: a PLAY_NEXT run at 10000 ms blocks another PLAY_NEXT at 11500
        // (1500 < 2000) but allows one at 12000; a REFRESH at 11500 is unaffected.
        if (lastRun != null && (now - lastRun) < THROTTLE_WINDOW) {
            AppLogger.w(TAG, "Throttling rapid duplicate command of type: " + command.getType());
            SSECommandLogWriter.logCommandThrottled(command.getType().name(), commandId, payload);
            return;
        }

        lastExecutedTimestamps.put(command.getType(), now);

        CommandExecutor executor = executorMap.get(command.getType());
        if (executor == null) {
            AppLogger.w(TAG, "No executor for command: " + command.getType());
            SSECommandLogWriter.logCommandNoExecutor(command.getType().name(), commandId, payload);
            return;
        }

        AppLogger.i(TAG, "Dispatching command: " + command.getType()
                + (commandId != null && !commandId.isEmpty() ? " (ID: " + commandId + ")" : ""));

        SSECommandLogWriter.logCommandReceived(
                command.getType().name(),
                commandId,
                command.getSource(),
                command.getTimestamp(),
                payload
        );

        // Executor exceptions are logged and reported as failed, not rethrown; work an executor
        // posts to another thread is outside this catch.
        try {
            executor.execute(command);
            SSECommandLogWriter.logCommandExecuted(command.getType().name(), commandId, payload);
        } catch (Exception e) {
            AppLogger.e(TAG, "Error executing command " + command.getType() + ": " + e.getMessage());
            SSECommandLogWriter.logCommandFailed(command.getType().name(), commandId, payload, e.getMessage());
        }
    }

    /**
     * Parses a JSON command and hands it to the object overload; any exception, including
     * malformed JSON, is logged and swallowed.
     */
    public void dispatch(String commandJson) {
        try {
            if (commandJson == null || commandJson.trim().isEmpty()) {
                AppLogger.w(TAG, "Empty command JSON received");
                return;
            }

            JSONObject json = new JSONObject(commandJson);
            String type = json.optString("type", "");
            String commandType = json.optString("commandType", "");
            String message = json.optString("message", "");

            // Heartbeats and connection notices return silently, with no log: a type or
            // commandType of heartbeat in any case, any heartbeatInterval key, or a message
            // containing sse connection in any case.
            if ("heartbeat".equalsIgnoreCase(type) || "heartbeat".equalsIgnoreCase(commandType)
                    || json.has("heartbeatInterval") || message.toLowerCase().contains("sse connection")) {
                return;
            }

            if (!json.has("commandType")) {
                AppLogger.w(TAG, "Command JSON missing 'commandType': " + commandJson);
                // The id is read from id, falling back to commandId, and defaults to empty.
                String id = json.optString("id", json.optString("commandId", ""));
                SSECommandLogWriter.logInvalidCommand("MISSING_TYPE", id, commandJson);
                return;
            }

            String typeStr = json.optString("commandType", "");

            if (typeStr.trim().isEmpty()) {
                AppLogger.w(TAG, "Command JSON has empty 'commandType': " + commandJson);
                String id = json.optString("id", json.optString("commandId", ""));
                SSECommandLogWriter.logInvalidCommand("EMPTY_TYPE", id, commandJson);
                return;
            }

            // from upper-cases, trims and keeps the first word, so play_next now gives PLAY_NEXT
            // and screenshot gives CAPTURE_SCREENSHOT.
            CommandType cmdType = CommandType.from(typeStr);

            if (cmdType == CommandType.UNKNOWN) {
                AppLogger.w(TAG, "Unrecognized command type: " + typeStr);
                String id = json.optString("id", json.optString("commandId", ""));
                SSECommandLogWriter.logCommandUnknownType(typeStr, id, commandJson);
                return;
            }

            String id = json.optString("id", json.optString("commandId", ""));
            String source = json.optString("source", "SSE");
            long timestamp = json.optLong("timestamp", System.currentTimeMillis());

            // The whole JSON object becomes the payload, so executors and logs see every field.
            dispatch(new Command(cmdType, json.toString(), id, source, timestamp));

        } catch (Exception e) {
            AppLogger.e(TAG, "Failed to parse command JSON: " + e.getMessage());
        }
    }
}
