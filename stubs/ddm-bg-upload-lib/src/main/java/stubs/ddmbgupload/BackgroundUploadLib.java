package stubs.ddmbgupload;

import java.util.Arrays;

/**
 * Stand-in for the background library ddm-bg-upload-lib.jar, which is outside code that can't be
 * had here. It prints what the launcher handed it and exits with the code given as its argument
 * after the class name (0 when there is none): 42 asks for an upgrade, 5 says another instance
 * runs, any other code is a failure.
 */
public class BackgroundUploadLib
{
  public static void main(String[] args)
  {
    System.out.println("[ddm-bg-upload-lib stand-in] args: " + Arrays.toString(args));
    for (String key : new String[]{"url", "current.md5", "skip", "desync"})
      System.out.println("[ddm-bg-upload-lib stand-in] sg.mivodex.update." + key + "="
          + System.getProperty("sg.mivodex.update." + key));
    System.exit(args.length > 1 ? Integer.parseInt(args[1]) : 0);
  }
}
