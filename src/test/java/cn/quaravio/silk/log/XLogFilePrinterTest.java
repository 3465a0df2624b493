/*
 * Configures XLog with an INFO level and a tag blacklist, writing to a date-named file in a
 * temporary folder. It then logs through AppLog and reads the file back. Four messages cover three
 * outcomes: written, dropped for being below the level, and dropped for a blacklisted tag. AppLog
 * is marked initialised after XLog.init and before any message is logged.
 */
package cn.quaravio.silk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.log.flattener.ClassicFlattener;
import cn.quaravio.silk.log.interceptor.BlacklistTagsFilterInterceptor;
import cn.quaravio.silk.log.printer.file.FilePrinter;
import cn.quaravio.silk.log.printer.file.backup.NeverBackupStrategy;
import cn.quaravio.silk.log.printer.file.naming.DateFileNameGenerator;

public class XLogFilePrinterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void filePrinterWritesLoggableLinesIntoTodaysFile() throws Exception {
        // TemporaryFolder gives each run an empty folder and removes it afterwards.
        String folder = tmp.getRoot() + "/Log/";
        // Set up as MainApplication.initXlog does.
        LogConfiguration configuration = new LogConfiguration.Builder()
                .logLevel(Log.INFO)
                .addInterceptor(new BlacklistTagsFilterInterceptor("blacklist1", "blacklist2"))
                .build();
        FilePrinter filePrinter = new FilePrinter.Builder(folder)
                .fileNameGenerator(new DateFileNameGenerator())
                .backupStrategy(new NeverBackupStrategy())
                .logFlattener(new ClassicFlattener())
                .build();
        XLog.init(configuration, null, filePrinter);
        AppLog.setInit(true);

        AppLog.LOG_I("Lock", "unlock ok");
        // DEBUG is below the INFO level, so this line is not written.
        AppLog.LOG_D("Lock", "below the level");
        // WARN passes the level, but the tag is blacklisted.
        AppLog.LOG_W("blacklist1", "blacklisted tag");
        AppLog.LOG_E("Lock", "unlock failed");

        // DateFileNameGenerator names the file after the current date in the yyyy-MM-dd form.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        File file = new File(folder, today);
        // Only one file exists in the folder, so every written line went to today's file.
        assertEquals(1, new File(folder).list().length);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Each line holds the date, the time with milliseconds, the level letter and tag, then the
        // text, which here starts with "Thread: ". On failure, the line itself is shown.
        assertTrue(lines.get(0), lines.get(0).matches(today + " \\d\\d:\\d\\d:\\d\\d\\.\\d{3} I/Lock: Thread: .*"));
        assertTrue(text, text.contains("unlock ok"));
        assertTrue(text, text.contains("E/Lock: "));
        assertTrue(text, text.contains("unlock failed"));
        // Neither filtered message reached the file.
        assertTrue(text, !text.contains("below the level") && !text.contains("blacklisted"));
    }
}
