package cn.quaravio.silk.log.printer.file.naming;

/**
 * Generate the changeless log file name.<br>
 * <b>Remember</b>, you still need to fill a log file name in the constructor.
 */
public class ChangelessFileNameGenerator implements FileNameGenerator {

  /**
   * Returned for every level and timestamp.
   */
  private final String fileName;

  /**
   * @param fileName changeless log file name
   */
  public ChangelessFileNameGenerator(String fileName) {
    this.fileName = fileName;
  }

  /**
   * Level and timestamp are ignored, so all logs share one file name.
   */
  @Override
  public String generateFileName(int logLevel, long timestamp) {
    return fileName;
  }

  /**
   * False tells callers the name never varies with level or time.
   */
  @Override
  public boolean isFileNameChangeable() {
    return false;
  }
}
