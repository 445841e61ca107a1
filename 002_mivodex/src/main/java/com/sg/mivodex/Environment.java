/*
 * Captures the runtime facts the updater depends on: user home, the running JVM's java home and an
 * OS family, all taken from system properties. It also logs selected environment variables and
 * memory figures for diagnosis. Each call to load builds a fresh instance; callers branch on
 * isMacOS or isWindows and use javaHome to find the launcher for the child program.
 */
package com.sg.mivodex;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Environment
{
  private final static Logger logger=LoggerFactory.getLogger(Environment.class);
  private final  File userHome;
  private final File javaHome;
  private final OS operatingSystem;

  public Environment(File userHome, File javaHome,OS operatingSystem)
  {
    // All three values are required and checked for null here, so the accessors never return null.
    this.userHome=Objects.requireNonNull(userHome);
    this.javaHome=Objects.requireNonNull(javaHome);
    this.operatingSystem=Objects.requireNonNull(operatingSystem);
  }

  static Environment load()
  {
    Map<String, String> envVars=System.getenv();
    logger.info("[auto-update] Env var keys: {}",envVars.keySet());
    logger.info("[auto-update]  ├→ PATH: {}",envVars.get("PATH"));
    logger.info("[auto-update]  ├→ JAVA_HOME: {}",envVars.get("JAVA_HOME"));
    logger.info("[auto-update]  ├→ LOCALAPPDATA: {}",envVars.get("LOCALAPPDATA"));
    logger.info("[auto-update]  ├→ APPDATA: {}",envVars.get("APPDATA"));
    logger.info("[auto-update]  ├→ OS: {}",envVars.get("OS"));
    logger.info("[auto-update]  └→ PROCESSOR_ARCHITECTURE: {}",envVars.get("PROCESSOR_ARCHITECTURE"));
    Runtime runtime = Runtime.getRuntime();
    logger.info("[auto-update] Max memory: {}",runtime.maxMemory());
    logger.info("[auto-update] Free memory: {}",runtime.freeMemory());
    logger.info("[auto-update] Total memory: {}",runtime.totalMemory());
    logger.info("[auto-update] Available processors: {}",runtime.availableProcessors());
    logger.info("[auto-update] Working dir: {}",System.getProperty("user.dir"));
    // java.home belongs to the JVM running this code, so the child program is launched with the
    // same runtime.
    File javaHome=new File(System.getProperty("java.home"));
    File userHome= new File(System.getProperty("user.home"));
    String osName=System.getProperty("os.name");
    OS operatingSystem=OS.fromProperty(osName);
    var environment = new Environment(userHome, javaHome, operatingSystem);
    logger.info("[auto-update] Loaded {}",environment);

    return environment;
  }

  public enum OS
  {
    MACOS,WINDOWS,UNIX;

    /**
     * A null name throws NullPointerException. "Mac OS X" contains "Mac" and maps to MACOS,
     * "Windows 11" starts with "Win" and maps to WINDOWS, and anything else, for example "Linux",
     * maps to UNIX.
     */
    static OS fromProperty(String property)
    {
      Objects.requireNonNull(property);
      if (property.contains("Mac"))return MACOS;
      else if (property.startsWith("Win"))return WINDOWS;
      else return UNIX;
    }
  }

  public File userHome()
  {
    return userHome;
  }

  public File javaHome()
  {
    return javaHome;
  }

  boolean isMacOS()
  {
    return OS.MACOS.equals(this.operatingSystem);
  }

  boolean isWindows()
  {
    return OS.WINDOWS.equals(this.operatingSystem);
  }


  @Override
  public String toString()
  {
    return "Environment{" +
        "userHome=" + userHome +
        ", javaHome=" + javaHome +
        ", operatingSystem=" + operatingSystem +
        '}';
  }
}
