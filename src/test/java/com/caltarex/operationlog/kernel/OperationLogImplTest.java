/*
 * Tests OperationLogImpl, which records each operation as a row in database 102 of the file-backed
 * FastCache stub, under a temporary dbase.dir per test. Retention days come from the setting that
 * setSaveDays writes into database 4, and each row gets an expiry that many days ahead. Rows are
 * read back through DbaseLib, which leaves out expired ones; each row is
 * time;user;level;kind;action;fields. Failures are expected as a -1 return with the reason in
 * getLastErrorMsg.
 */
package com.caltarex.operationlog.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarex.dbase.api.DbaseLib;
import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.api.OperationLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OperationLogImplTest {

  @TempDir
  Path store;

  /**
   * JUnit makes a new test instance per method, so the last error message does not carry over
   * between tests.
   */
  private final OperationLog log = new OperationLogImpl();

  @BeforeEach
  void useStore() {
    System.setProperty("dbase.dir", store.toString());
  }

  /** Sets the retention days as the management host does. */
  public static void setSaveDays(String days) throws Exception {
    // writeUTF puts a two-byte length before the text, so the stored value is in that form, not
    // the bare string.
    ByteArrayOutputStream value = new ByteArrayOutputStream();
    new DataOutputStream(value).writeUTF(days);
    new FastCache().put(4, "/Operation Log/tracer.operationlog.savedays".getBytes(), value.toByteArray());
  }

  private static List<String> storedRows() throws Exception {
    DbaseLib connection = new DbaseLib(102);
    connection.connect();
    List<String> rows = new ArrayList<>();
    // A null filter lists every unexpired key in the order Files.list gives, which is why the rows
    // are sorted before comparing.
    for (byte[] key : connection.list(null)) {
      rows.add(new String(connection.get(key)));
    }
    connection.disconnect();
    return rows;
  }

  @Test
  void recordsEachKindWithUserAndRetention() throws Exception {
    setSaveDays("2");
    log.setCurrentUserId("ops@mgmt/127.0.0.1");
    assertEquals(0, log.host("h1", 5));
    assertEquals(0, log.application("app-1.0", 3));
    assertEquals(0, log.instance("inst", "app-1.0", "h1", 8));
    assertEquals(0, log.command("app-1.0", "inst", "stop", null));
    assertEquals(0, log.component("app-1.0", 3));
    assertEquals(0, log.property("k", 1, "inst", "app-1.0", "h1", "v"));
    assertEquals(0, log.alarm("app-1.0", 0, "h1"));
    assertEquals(0, log.license(0, "app-1.0"));
    // Epoch seconds two days ahead, e.g. 1,000,000 now gives 1,172,800; each expiry file may
    // differ from it by up to five seconds.
    long expiry = System.currentTimeMillis() / 1000 + 2 * 86400;

    List<String> rows = new ArrayList<>();
    for (String row : storedRows()) {
      // Limit 2 keeps the semicolons of the rest; the time has unpadded milliseconds, hence one to
      // three digits.
      String[] dateAndRest = row.split(";", 2);
      assertTrue(dateAndRest[0].matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}:\\d{1,3}"), row);
      rows.add(dateAndRest[1]);
    }
    rows.sort(null);
    // The level follows the kind here: high for host, application, instance and command, medium
    // for property and alarm, low for component and license; a null command result leaves an empty
    // last field.
    assertEquals(List.of(
        "ops@mgmt/127.0.0.1;high;application;APPLICATION_PLUGIN_ACTIVATED;app-1.0",
        "ops@mgmt/127.0.0.1;high;command;doit;app-1.0;inst;stop;",
        "ops@mgmt/127.0.0.1;high;host;HOST_ALARMS_CLEARED;h1",
        "ops@mgmt/127.0.0.1;high;instance;INSTANCE_MOVED_TO_HOST;app-1.0;inst;h1",
        "ops@mgmt/127.0.0.1;low;component;COMPONENT_VIEW_INSTANCE;app-1.0",
        "ops@mgmt/127.0.0.1;low;license;LICENSE_VIEWED;app-1.0",
        "ops@mgmt/127.0.0.1;medium;alarm;ALARM_VIEWED;app-1.0;h1",
        "ops@mgmt/127.0.0.1;medium;property;PROPERTY_SET;k;inst;app-1.0;h1;v"), rows);

    // Each record's expiry file under folder 102 holds its epoch seconds.
    try (var expiries = Files.list(store.resolve("102")).filter(p -> p.toString().endsWith(".expiry"))) {
      for (Path file : (Iterable<Path>) expiries::iterator) {
        assertTrue(Math.abs(Long.parseLong(Files.readString(file)) - expiry) <= 5, file.toString());
      }
    }
  }

  @Test
  void zeroSaveDaysExpiresAtOnce() throws Exception {
    setSaveDays("0");
    // Recording still returns 0, but an expiry of now already counts as expired, so nothing is
    // listed.
    assertEquals(0, log.host("h1", 0));
    assertEquals(List.of(), storedRows());
  }

  @Test
  void refusesBadActionTypeAndRetention() throws Exception {
    // The fresh store has no retention setting, which is expected to fail with a
    // NullPointerException message.
    assertEquals(-1, log.host("h1", 0));
    assertTrue(log.getLastErrorMsg().contains("NullPointerException"), log.getLastErrorMsg());

    setSaveDays("thirty");
    assertEquals(-1, log.host("h1", 0));
    assertTrue(log.getLastErrorMsg().contains("NumberFormatException"), log.getLastErrorMsg());
    // A failed record leaves no row.
    assertEquals(List.of(), storedRows());

    setSaveDays("2");
    // Action 5 was accepted above; 6 is refused by host, and -1 by license.
    assertEquals(-1, log.host("h1", 6));
    assertEquals("Invalid host actionType [6]", log.getLastErrorMsg());
    assertEquals(-1, log.license(-1, "app-1.0"));
    assertEquals("Invalid license actionType [-1]", log.getLastErrorMsg());
  }
}
