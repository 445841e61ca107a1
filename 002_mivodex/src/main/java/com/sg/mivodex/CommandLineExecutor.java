/*
 * Runs an external command and returns its exit status; a failure to launch surfaces as the
 * unchecked CannotExecuteCommandLine.
 */
package com.sg.mivodex;

public interface CommandLineExecutor
{
  int execute(String... commandLine) throws InterruptedException,CannotExecuteCommandLine;

  class CannotExecuteCommandLine extends RuntimeException
  {
    CannotExecuteCommandLine(String[] commandLine,Throwable cause)
    {
      super("Cannot execute commandLine: " + java.util.Arrays.toString(commandLine)+", reason: "+cause.getMessage(),cause);
    }
  }

}
