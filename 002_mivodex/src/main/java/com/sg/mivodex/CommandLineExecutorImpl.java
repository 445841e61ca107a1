/*
 * Starts the command as a child process that shares this JVM's standard streams, then blocks until
 * it exits and returns its code.
 */
package com.sg.mivodex;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CommandLineExecutorImpl implements CommandLineExecutor
{
  final private static Logger logger= LoggerFactory.getLogger(CommandLineExecutorImpl.class);

  @Override
  public int execute(String... commandLine) throws InterruptedException
  {
    Objects.requireNonNull(commandLine);
    try {
      logger.info("[auto-update] Execute {}", String.join(" ",commandLine));
     Process process=new ProcessBuilder()
        .command(commandLine)
        .inheritIO()
        .start();
      return process.waitFor();
    } catch (InterruptedException e) {

      // Interruption is rethrown unchanged so the caller can stop; every other failure is wrapped
      // together with the command line.
      throw e;
    } catch (Exception e)
    {
       throw new CannotExecuteCommandLine(commandLine,e);
    }
  }
}
