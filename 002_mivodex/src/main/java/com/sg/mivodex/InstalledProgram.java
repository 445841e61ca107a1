/*
 * Holds a downloaded jar with its launch settings and runs it as a child java process, turning the
 * child's exit code into a continue-or-stop decision for the supervising loop. executeWith builds
 * the command line, hands it to a CommandLineExecutor and blocks until the child exits.
 */
package com.sg.mivodex;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstalledProgram
{
   private final static Logger logger=LoggerFactory.getLogger(InstalledProgram.class);
   private final File jarFile;
   private final String mainClass;
   private final String[] vmargs;
   private final String[] args;
   private final Environment environment;

   InstalledProgram(File jarFile,String mainClass, String[] vmargs, String[] args,Environment environment)
   {
     this.jarFile = Objects.requireNonNull(jarFile);
     this.mainClass=Objects.requireNonNull(mainClass);
     this.vmargs=Objects.requireNonNull(vmargs);
     this.args=Objects.requireNonNull(args);
     this.environment=Objects.requireNonNull(environment);
   }

  boolean executeWith(CommandLineExecutor executor) throws InterruptedException
  {
    logger.info("[auto-update] Executes jar: {}, class: {}",jarFile,mainClass);
     String javaExe = findEmbeddedJRE();
     logger.info("[auto-update] Found java executable: {}",javaExe);
    logger.info("[auto-update] ------------------------");
    logger.info("[auto-update] ");
    // Order is java, vmargs, -jar, jar path, mainClass, args. For example, vmargs ["-Xmx1g"] and
    // args ["x"] give [<javaHome>/bin/java, -Xmx1g, -jar, /abs/app.jar, Main, x]. With -jar the
    // launcher takes the entry point from the jar manifest, so mainClass and args reach the
    // program as its arguments.
    List<String> command = new ArrayList<>();
    command.add(javaExe);
    if (vmargs.length > 0)
      command.addAll(Arrays.asList(vmargs));
    command.add("-jar");
    command.add(jarFile.getAbsolutePath());
    command.add(mainClass);
    if (args.length > 0)
      command.addAll(Arrays.asList(args));

    try
    {
      int returnCode = executor.execute(command.toArray(new String[0]));
      // 0 means stop and returns false; 42 asks for an upgrade and returns true, so the caller
      // reinstalls and relaunches; 5 means another instance is running and returns false. Any
      // other code throws BadReturnCode, which the caller counts as a failure.
      if ( returnCode == 0 )
      {
        logger.warn("[auto-update] Must shutdown! exitCode={} when executing commandLine:{}",returnCode, command);
        return false;
      }
      else if (returnCode == 42)
      {
        logger.warn("[auto-update] Must upgrade! exitCode={} when executing commandLine:{}",returnCode, command);
        return true;
      }
      else if (returnCode == 5)
      {
        logger.warn("Can't start another instance is already running. exitCode={} when executing commandLine:{}",returnCode, command);
        return false;
      }
      else
        throw new BadReturnCode(returnCode);
    }
    finally
    {
      logger.info("[auto-update] ");
      logger.info("[auto-update] ------------------------");
    }
  }

  /**
   * Resolves the java executable located in the bin directory of the
   * environment's java home.
   */

  String findEmbeddedJRE()
  {
    // Example: a java home of /opt/jdk resolves to /opt/jdk/bin/java; no file-name suffix is
    // added.
    String javaExe = environment.javaHome().toPath().resolve("bin").resolve("java").toString();
    logger.info("[auto-update] javaExe: {}",javaExe);
    return javaExe;
  }


 static class BadReturnCode  extends RuntimeException
  {
    private  BadReturnCode(int returnCode)
    {
      super("Bad return code: " + returnCode);
    }
  }


}
