/*
 * Supplies the pieces FilePrinter.Builder starts with when a caller sets none: a pipe-separated
 * flattener, a file name generator bound to one name, and a backup strategy; each call returns a
 * new instance.
 */
package cn.quaravio.silk.log.internal;

import cn.quaravio.silk.log.flattener.DefaultFlattener;
import cn.quaravio.silk.log.flattener.Flattener;
import cn.quaravio.silk.log.printer.file.backup.BackupStrategy;
import cn.quaravio.silk.log.printer.file.backup.NeverBackupStrategy;
import cn.quaravio.silk.log.printer.file.naming.ChangelessFileNameGenerator;
import cn.quaravio.silk.log.printer.file.naming.FileNameGenerator;

/**
 * What the printers use when they are given nothing else.
 */
public class DefaultsFactory {

    /**
     * The only name handed to ChangelessFileNameGenerator, so with the defaults the printer's file
     * in its folder is built from this name.
     */
    private static final String DEFAULT_LOG_FILE_NAME = "log";

    public static Flattener createFlattener() {
        return new DefaultFlattener();
    }

    public static FileNameGenerator createFileNameGenerator() {
        return new ChangelessFileNameGenerator(DEFAULT_LOG_FILE_NAME);
    }

    public static BackupStrategy createBackupStrategy() {
        return new NeverBackupStrategy();
    }
}
