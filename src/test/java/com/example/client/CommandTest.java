/*
 * Drives CommandDispatcher with recording executors to check timed triggers, duplicate-id dropping
 * that lasts across dispatcher instances, and per-type throttling. It also checks that the stream
 * listener delivers commands after a stop and restart, and that bad command types are logged.
 * Executors only append to a list, so each assertion counts what was dispatched.
 */
package com.example.client;

import static com.example.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.client.config.AppConfig;
import com.example.client.service.SSEListenerService;
import com.example.client.service.command.Command;
import com.example.client.service.command.CommandDispatcher;
import com.example.client.service.command.CommandExecutor;
import com.example.client.service.command.CommandType;
import com.example.client.service.command.TimeBasedCommandTrigger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    /**
     * JUnit creates a new test instance for each test, so this list starts empty every time.
     */
    private final List<Command> executed = new ArrayList<>();

    @After
    public void tearDown() {
        resetSingletons();
    }

    /**
     * Stands in for a real executor: it claims one type and only records what it receives.
     */
    private CommandExecutor recorder(CommandType type) {
        return new CommandExecutor() {
            @Override public void execute(Command command) { executed.add(command); }
            @Override public CommandType supports() { return type; }
        };
    }

    private CommandDispatcher dispatcher(CommandType... types) {
        List<CommandExecutor> executors = new ArrayList<>();
        for (CommandType type : types) executors.add(recorder(type));
        return new CommandDispatcher(app(), executors);
    }

    @Test
    public void timeTriggerDispatchesAtTheTimeAndAgainNextDay() throws Exception {
        // This minute has begun already, so its first run is tomorrow at the same time.
        String now = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        // The trigger is set for the current HH:mm, which has already started, so the first run
        // falls 24 hours ahead.
        new TimeBasedCommandTrigger(dispatcher(CommandType.REFRESH)).triggerAt(now, CommandType.REFRESH);

        // After 23 virtual hours the trigger has not fired yet. One more hour reaches the first
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(23));
        assertEquals(0, executed.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(1, executed.size());
        assertEquals(CommandType.REFRESH, executed.get(0).getType());

        Thread.sleep(2100); // the dispatcher's 2 s throttle runs on the wall clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24));
        assertEquals(2, executed.size());
    }

    @Test
    public void dispatcherDropsRepeatedIdsEvenAfterRestartAndThrottlesSameType() throws Exception {
        // A throwaway dispatcher handles c1 first, and the second instance then sees the same id.
        dispatcher(CommandType.PLAY_NEXT, CommandType.SET_VOLUME)
                .dispatch("{\"commandType\":\"PLAY_NEXT\",\"id\":\"c1\"}");
        CommandDispatcher restarted = dispatcher(CommandType.PLAY_NEXT, CommandType.SET_VOLUME);
        // Dropped even though this dispatcher has never seen c1, so processed ids must be stored
        // outside the instance.
        restarted.dispatch("{\"commandType\":\"PLAY_NEXT\",\"id\":\"c1\"}");
        assertEquals(1, executed.size());

        // The type text here carries a value after the name, and the assertions show it still runs
        // as SET_VOLUME.
        restarted.dispatch("{\"commandType\":\"SET_VOLUME 40\",\"id\":\"c2\"}");
        // Arrives within the throttle window for SET_VOLUME, so only c2 is recorded.
        restarted.dispatch("{\"commandType\":\"SET_VOLUME\",\"id\":\"c3\"}");
        assertEquals(2, executed.size());
        assertEquals("c2", executed.get(1).getId());
    }

    @Test
    public void streamListenerTakesCommandsAgainWhenStartedAfterAStop() throws Exception {
        try (TestBackend backend = new TestBackend()) {
            // Marks the device online so the listener connects at all.
            setOnline(true);
            SSEListenerService listener =
                    new SSEListenerService(AppConfig.BASE_URL, DEVICE_ID, dispatcher(CommandType.PLAY_NEXT));
            listener.start();
            listener.stop();
            // Starting again after stop must give a working connection, which the command below
            // proves.
            listener.start();
            backend.commands.add("{\"commandType\":\"PLAY_NEXT\",\"id\":\"s1\"}");
            // Stream delivery is asynchronous, so the test polls for up to ten seconds.
            waitFor("command", 10000, () -> executed.size() == 1);
            listener.stop();
        }
    }

    @Test
    public void dispatcherLogsMissingEmptyAndUnknownTypes() {
        CommandDispatcher dispatcher = dispatcher(CommandType.PLAY_NEXT);
        // Three failure cases in turn: no commandType, a blank commandType, and a name that is not
        // a known type.
        dispatcher.dispatch("{\"id\":\"m1\"}");
        dispatcher.dispatch("{\"commandType\":\" \",\"id\":\"e1\"}");
        dispatcher.dispatch("{\"commandType\":\"DANCE\",\"id\":\"u1\"}");
        assertTrue(executed.isEmpty());

        // Bad commands go to a dated file named with the date and the suffix _UNKNOWN under
        // sse_cmd_logs.
        File log = new File(app().getFilesDir(), "sse_cmd_logs/"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + "_UNKNOWN.log");
        // Writes are asynchronous, so the test waits for the last entry before reading the whole
        // file.
        waitFor("command log", 5000, () -> read(log).contains("DANCE"));
        String text = read(log);
        assertTrue(text.contains("missing 'commandType' field [ID: m1]"));
        assertTrue(text.contains("empty 'commandType' field [ID: e1]"));
        assertTrue(text.contains("Invalid/Unrecognized command type: DANCE [ID: u1]"));
    }
}
