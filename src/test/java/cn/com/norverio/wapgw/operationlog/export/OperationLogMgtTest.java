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
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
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
    System.setProperty("dbase.dir", store.toString());
    Files.createDirectories(Paths.get("target/export-backup"));
  }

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
    OperationLogImplTest.setSaveDays("1");
    OperationLog log = new OperationLogImpl();
    log.setCurrentUserId("ops@mgmt/127.0.0.1");
    assertEquals(0, log.host("gw-host-1", 0));
    assertEquals(0, log.property("max.sessions", 0, "inst", "app-1.0", "gw-host-1", "500"));
    new FastCache().put(102, "old".getBytes(), "2000/01/01 00:00:00:0;old@mgmt/127.0.0.2;high;host;HOST_CREATED;old-host".getBytes());

    FakeFtpServer server = new FakeFtpServer();
    server.setServerControlPort(21121);
    server.addUserAccount(new UserAccount("oplog", "oplog", "/"));
    UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
    fileSystem.add(new DirectoryEntry("/logs"));
    server.setFileSystem(fileSystem);
    server.start();
    try {
      runMain("1", "3");
    } finally {
      server.stop();
    }

    List<String> names = fileSystem.listNames("/logs");
    assertEquals(1, names.size(), err.toString());
    String name = names.get(0);
    assertTrue(name.matches("oplog_\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_00\\.log"), name);
    byte[] uploaded = ((FileEntry) fileSystem.getEntry("/logs/" + name)).createInputStream().readAllBytes();
    String[] lines = new String(uploaded).split("\n");
    assertEquals(2, lines.length, new String(uploaded));
    for (String line : lines) {
      assertTrue(line.matches(ROW + "OpType=\"Other\",OpText=\"hostName=gw-host-1\"")
          || line.matches(ROW + "OpType=\"View\",OpText=\"module=max.sessions\""), line);
    }
    assertArrayEquals(uploaded, Files.readAllBytes(Paths.get("target/export-backup", name)));
    assertTrue(Files.notExists(Paths.get("target/export-log", name)));
  }

  @Test
  void retriesThenGivesUpWhileServerIsDown() {
    runMain();
    assertEquals(2, out.toString().split(" retry to export log").length - 1, out.toString());
    assertTrue(err.toString().contains("Failed To Retry To Transfer log file To Ftp Server"), err.toString());
  }

  @Test
  void wrongUsePrintsUsageOrNumberError() {
    runMain("5");
    assertTrue(err.toString().contains("Usage: ./operationLogExport.sh delayMinute minuteSpan"), err.toString());
    err.reset();
    runMain("five", "10");
    assertTrue(err.toString().contains("Please provide delay minute,minute span"), err.toString());
  }
}
