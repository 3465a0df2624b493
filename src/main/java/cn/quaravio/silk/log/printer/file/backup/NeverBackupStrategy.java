package cn.quaravio.silk.log.printer.file.backup;

import java.io.File;

/**
 * Never backup the old log files
 */
public class NeverBackupStrategy implements BackupStrategy {

  /**
   * Under the BackupStrategy contract, false means the old log file is deleted, not backed up.
   */
  @Override
  public boolean shouldBackup(File file) {
    return false;
  }

}
