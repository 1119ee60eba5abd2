/*
 * Tests the export command OperationLogMgt.main against an in-process fake FTP server, with the
 * key-value store stubbed as files under a fresh temporary folder per test. Each test seeds rows
 * into database 102, either through OperationLogImpl or directly with FastCache. It then runs main
 * with stdout and stderr captured, and checks what landed in the server's /logs folder, the local
 * backup folder and the captured messages. The tests that pass no arguments rely on the properties
 * file for a delay of one minute and a span of three.
 */
package cn.com.norverio.wapgw.operationlog.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.api.OperationLog;
import com.caltarex.operationlog.kernel.OperationLogImpl;
import com.caltarex.operationlog.kernel.OperationLogImplTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.command.CommandNames;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.command.StorCommandHandler;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/** Runs the export as cron does, with src/test/resources/operationLogExport.properties. */
class OperationLogMgtTest {

  private static final String ROW = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2},\\d{1,3}:SubUser=\"ops\",App=\"\",Sip=\"127.0.0.1\",AppModule=\"\",";

  @TempDir
  Path store;

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  @BeforeEach
  void useStore() throws Exception {
    // FastCache reads this property on every call, so records written from here on go to this
    // test's own empty folder.
    System.setProperty("dbase.dir", store.toString());
    // The first test compares the upload with its copy in this folder.
    Files.createDirectories(Paths.get("target/export-backup"));
  }

  /**
   * Fake server on port 21121 with account oplog/oplog rooted at /; /logs exists before start, and
   * the tests expect uploads to land there.
   */
  private FakeFtpServer newServer(UnixFakeFileSystem fileSystem) {
    FakeFtpServer server = new FakeFtpServer();
    server.setServerControlPort(21121);
    server.addUserAccount(new UserAccount("oplog", "oplog", "/"));
    fileSystem.add(new DirectoryEntry("/logs"));
    server.setFileSystem(fileSystem);
    return server;
  }

  /**
   * Runs the export with both streams sent to the buffers, and restores the real ones in finally
   * even if main throws; the buffers keep the text of every run in the test until reset.
   */
  private void runMain(String... args) {
    PrintStream stdout = System.out;
    PrintStream stderr = System.err;
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
    try {
      OperationLogMgt.main(args);
    } finally {
      System.setOut(stdout);
      System.setErr(stderr);
    }
  }

  @Test
  void exportsWindowToFtpServerAndBackup() throws Exception {
    // Without a retention setting, OperationLogImplTest shows that recording fails with -1, so one
    // day is set first.
    OperationLogImplTest.setSaveDays("1");
    OperationLog log = new OperationLogImpl();
    log.setCurrentUserId("ops@mgmt/127.0.0.1");
    assertEquals(0, log.host("gw-host-1", 0));
    assertEquals(0, log.property("max.sessions", 0, "inst", "app-1.0", "gw-host-1", "500"));
    // A row dated 2000/01/01 with no expiry, in the stored form time;user;level;kind;action;name;
    // it lies outside any recent window and must not be exported.
    new FastCache().put(102, "old".getBytes(), "2000/01/01 00:00:00:0;old@mgmt/127.0.0.2;high;host;HOST_CREATED;old-host".getBytes());

    UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
    FakeFtpServer server = newServer(fileSystem);
    server.start();
    try {
      // Delay of one minute and span of three minutes, in the order the usage message gives.
      runMain("1", "3");
    } finally {
      server.stop();
    }

    List<String> names = fileSystem.listNames("/logs");
    // The captured error output is the failure message, so a failed upload shows why.
    assertEquals(1, names.size(), err.toString());
    String name = names.get(0);
    assertTrue(name.matches("oplog_\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_00\\.log"), name);
    byte[] uploaded = ((FileEntry) fileSystem.getEntry("/logs/" + name)).createInputStream().readAllBytes();
    String[] lines = new String(uploaded).split("\n");
    assertEquals(2, lines.length, new String(uploaded));
    // Host action 0 is expected as OpType Other and property action 0 as View; the order of the
    // two lines is not checked.
    for (String line : lines) {
      assertTrue(line.matches(ROW + "OpType=\"Other\",OpText=\"hostName=gw-host-1\"")
          || line.matches(ROW + "OpType=\"View\",OpText=\"module=max.sessions\""), line);
    }
    assertArrayEquals(uploaded, Files.readAllBytes(Paths.get("target/export-backup", name)));
    // After a successful upload nothing is expected to remain in target/export-log.
    assertTrue(Files.notExists(Paths.get("target/export-log", name)));
  }

  @Test
  void retriesThenGivesUpWhileServerIsDown() {
    // No server is started, so each upload fails to connect: two retries are expected on stdout,
    // then the give-up message on stderr.
    runMain();
    assertEquals(2, out.toString().split(" retry to export log").length - 1, out.toString());
    assertTrue(err.toString().contains("Failed To Retry To Transfer log file To Ftp Server"), err.toString());
  }

  @Test
  void retryExportsTheWindowOfTheRunStart() throws Exception {
    long minute = 60_000;
    // In the last five seconds of a minute, waits for the next one so that windowStart below and
    // the start of main fall in the same minute.
    if (System.currentTimeMillis() % minute > minute - 5_000) {
      Thread.sleep(minute - System.currentTimeMillis() % minute);
    }
    // With delay_minute=1 and minute_span=3, the run's window is [windowStart, windowStart + 3 minutes).
    long windowStart = System.currentTimeMillis() / minute * minute - minute;
    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:S");
    // Rows in the stored time format: first sits at the window's start and next at its exclusive
    // end, so a window taken from the run's start holds only first.
    new FastCache().put(102, "first".getBytes(), (format.format(new Date(windowStart)) + ";ops@mgmt/127.0.0.1;high;host;HOST_CREATED;in-window").getBytes());
    new FastCache().put(102, "next".getBytes(), (format.format(new Date(windowStart + 3 * minute)) + ";ops@mgmt/127.0.0.1;high;host;HOST_CREATED;next-window").getBytes());

    UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
    FakeFtpServer server = newServer(fileSystem);
    // The first upload is refused once the clock has passed into the next minute, so the retry
    // runs a minute later than the run's start.
    server.setCommandHandler(CommandNames.STOR, new StorCommandHandler() {
      // Only the first STOR is refused; later ones go to the default handler, which stores the
      // file.
      private boolean refused;

      @Override
      protected void handle(Command command, Session session) {
        if (refused) {
          super.handle(command, session);
          return;
        }
        refused = true;
        try {
          // Sleeps until 100 ms into the second minute after windowStart, 10:08:00.1 in the
          // example above; a retry that built a new window then would hold next-window and not
          // in-window.
          Thread.sleep(windowStart + 2 * minute + 100 - System.currentTimeMillis());
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
        // 451 is the FTP reply for an action aborted by a local error, which the export is
        // expected to treat as a failed upload and retry.
        session.sendReply(451, "busy");
      }
    });
    server.start();
    try {
      runMain();
    } finally {
      server.stop();
    }

    List<String> names = fileSystem.listNames("/logs");
    assertEquals(1, names.size(), err.toString());
    String uploaded = new String(((FileEntry) fileSystem.getEntry("/logs/" + names.get(0))).createInputStream().readAllBytes());
    // Exactly one row and one trailing newline: in-window, not next-window.
    assertTrue(uploaded.matches(ROW + "OpType=\"Other\",OpText=\"hostName=in-window\"\n"), uploaded);
  }

  @Test
  void wrongUsePrintsUsageOrNumberError() {
    // A single argument is expected to print the usage line.
    runMain("5");
    assertTrue(err.toString().contains("Usage: ./operationLogExport.sh delayMinute minuteSpan"), err.toString());
    // Cleared so the next check sees only the second run's errors.
    err.reset();
    // A non-numeric delay is expected to print the number error.
    runMain("five", "10");
    assertTrue(err.toString().contains("Please provide delay minute,minute span"), err.toString());
  }
}
