package cn.quaravio.silk.log.printer.file.backup;

import java.io.File;

/**
 * The strategy of backing up old log file
 */
public interface BackupStrategy {

  /**
   * Determine when to back up the old log file
   *
   * @param file the old log file
   * @return true if old log file need back up, false - old log file will be deleted
   */
  boolean shouldBackup(File file);
}
