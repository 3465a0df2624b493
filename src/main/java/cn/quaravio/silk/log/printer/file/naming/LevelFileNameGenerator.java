package cn.quaravio.silk.log.printer.file.naming;

import cn.quaravio.silk.log.LogLevel;

/**
 * Generate the log file name by the inputted log level.
 */
public class LevelFileNameGenerator implements FileNameGenerator {
  @Override
  public String generateFileName(int logLevel, long timestamp) {
    // Each level gets its own file named after the level; the timestamp is ignored.
    return LogLevel.getLevelName(logLevel);
  }

  @Override
  public boolean isFileNameChangeable() {
    // True because different levels produce different names.
    return true;
  }
}
