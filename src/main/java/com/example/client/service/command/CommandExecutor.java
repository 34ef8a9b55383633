package com.example.client.service.command;

/**
 * Interface for command executors to implement.
 *
 * Each executor handles exactly one {@link CommandType}; the {@link CommandDispatcher}
 * routes commands to the executor registered for their type.
 *
 * @see Command
 * @see CommandType
 * @see CommandDispatcher
 */
public interface CommandExecutor {

    /**
     * Executes the given command.
     *
     * @param command The command to execute
     */
    void execute(Command command);

    /**
     * Returns the command type this executor supports.
     *
     * <p>This is used by the {@link CommandDispatcher} to route commands to the appropriate executor.</p>
     *
     * @return The {@link CommandType} this executor handles
     */
    CommandType supports();
}
