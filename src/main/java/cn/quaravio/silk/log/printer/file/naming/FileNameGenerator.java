package cn.quaravio.silk.log.printer.file.naming;

/**
 * Implementations map a log level and timestamp to a file name; isFileNameChangeable says whether
 * that name can differ between calls.
 */
public interface FileNameGenerator {

  /**
   * @return log file name
   */
  String generateFileName(int logLevel, long timestamp);

  /**
   * @return true if file name changeable, false otherwise
   */
  boolean isFileNameChangeable();
}
