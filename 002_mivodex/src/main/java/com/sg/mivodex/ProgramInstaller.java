/*
 * Ensures the configured program is present, installing it when needed, and returns it ready to
 * run; failures raise the unchecked InvalidInstallationException.
 */
package com.sg.mivodex;

interface ProgramInstaller
{
  InstalledProgram installIfNeeded(Configuration configuration, Environment environment) throws InvalidInstallationException;


  class  InvalidInstallationException extends RuntimeException
  {
    InvalidInstallationException(String message)
    {
      super(message);
    }
    InvalidInstallationException(String message,Throwable cause)
    {
      super(message,cause);
    }
  }
}
