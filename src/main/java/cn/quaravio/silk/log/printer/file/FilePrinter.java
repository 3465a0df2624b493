package cn.quaravio.silk.log.printer.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import cn.quaravio.silk.log.flattener.Flattener;
import cn.quaravio.silk.log.internal.DefaultsFactory;
import cn.quaravio.silk.log.printer.Printer;
import cn.quaravio.silk.log.printer.file.backup.BackupStrategy;
import cn.quaravio.silk.log.printer.file.naming.FileNameGenerator;

/**
 * Appends each log as one line to a file in a folder; the file name comes from the
 * {@link FileNameGenerator}, and a file the {@link BackupStrategy} wants backed up is renamed to
 * "name.bak" (replacing the former one) before a new file is begun.
 */
public class FilePrinter implements Printer {

    private static final String BACKUP_SUFFIX = ".bak";

    private final String folderPath;
    private final FileNameGenerator fileNameGenerator;
    private final BackupStrategy backupStrategy;
    private final Flattener flattener;

    FilePrinter(Builder builder) {
        folderPath = builder.folderPath;
        fileNameGenerator = builder.fileNameGenerator;
        backupStrategy = builder.backupStrategy;
        flattener = builder.flattener;
    }

    @Override
    public synchronized void println(int logLevel, String tag, String msg) {
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, fileNameGenerator.generateFileName(logLevel, System.currentTimeMillis()));
        if (file.exists() && backupStrategy.shouldBackup(file)) {
            File backup = new File(folder, file.getName() + BACKUP_SUFFIX);
            backup.delete();
            file.renameTo(backup);
        }
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(flattener.flatten(logLevel, tag, msg).toString());
            writer.write('\n');
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static class Builder {

        final String folderPath;
        FileNameGenerator fileNameGenerator = DefaultsFactory.createFileNameGenerator();
        BackupStrategy backupStrategy = DefaultsFactory.createBackupStrategy();
        Flattener flattener = DefaultsFactory.createFlattener();

        /**
         * @param folderPath the folder the log files go into; it is made when missing
         */
        public Builder(String folderPath) {
            this.folderPath = folderPath;
        }

        public Builder fileNameGenerator(FileNameGenerator fileNameGenerator) {
            this.fileNameGenerator = fileNameGenerator;
            return this;
        }

        public Builder backupStrategy(BackupStrategy backupStrategy) {
            this.backupStrategy = backupStrategy;
            return this;
        }

        public Builder logFlattener(Flattener flattener) {
            this.flattener = flattener;
            return this;
        }

        public FilePrinter build() {
            return new FilePrinter(this);
        }
    }
}
