/*
 * Runs an external command as a child process that shares this process's console streams, waits
 * for it and returns its exit code. Launch failures are wrapped in an unchecked exception, while
 * interruptions pass through unchanged.
 */
package com.sg.mivodex;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CommandLineExecutorImpl implements CommandLineExecutor {
    private static final Logger logger = LoggerFactory.getLogger(CommandLineExecutorImpl.class);

    @Override
    public int execute(String... command) throws InterruptedException {
        Objects.requireNonNull(command);
        try {
            // Each array element goes to the process as its own argument with no shell parsing;
            // the joined string is used only for the log.
            String commandLine = String.join(" ", command);
            logger.info("[auto-update] Execute {}", commandLine);
            // ProcessBuilder with arguments as list
            Process process = new ProcessBuilder()
                .command(command)
                .inheritIO()
                .start();
            // waitFor blocks until the child exits. An interrupt here is rethrown unwrapped, so
            // callers such as the update loop can stop.
            int returnCode = process.waitFor();
            // Need to call process.destroyForcibly() (even with inheritIO)
            process.destroyForcibly();
            return returnCode;
        } catch (InterruptedException e) {
            // Do not catch InterruptedException to wrap it, just rethrow
            throw e;
        } catch (Exception e) {
            // CannotExecuteCommandLine must be unchecked, since execute declares only
            // InterruptedException.
            throw new CannotExecuteCommandLine(command, e);
        }
    }
}
