/*
 * Example of the management host's part: sets the retention days of the operation log, then
 * records one operation of each kind through the kernel and prints each return code. Run it from
 * the project's folder after the build:
 *   java -cp target/classes example/RecordOperations.java <savedays> <name@host/ip>
 */
import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.api.OperationLog;
import com.caltarex.operationlog.kernel.OperationLogImpl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class RecordOperations {

  public static void main(String[] args) throws Exception {
    ByteArrayOutputStream saveDays = new ByteArrayOutputStream();
    new DataOutputStream(saveDays).writeUTF(args[0]);
    new FastCache().put(4, "/Operation Log/tracer.operationlog.savedays".getBytes(), saveDays.toByteArray());

    OperationLog log = new OperationLogImpl();
    log.setCurrentUserId(args[1]);
    report(log, "host", log.host("gw-host-1", 0));
    report(log, "application", log.application("gateway-2.1", 0));
    report(log, "instance", log.instance("gateway-a", "gateway-2.1", "gw-host-1", 4));
    report(log, "command", log.command("gateway-2.1", "gateway-a", "reload", "done"));
    report(log, "component", log.component("gateway-2.1", 3));
    report(log, "property", log.property("max.sessions", 0, "gateway-a", "gateway-2.1", "gw-host-1", "500"));
    report(log, "alarm", log.alarm("gateway-2.1", 2, "gw-host-1"));
    report(log, "license", log.license(1, "gateway-2.1"));
  }

  private static void report(OperationLog log, String kind, int code) {
    System.out.println(kind + ": " + code + (code == -1 ? " " + log.getLastErrorMsg() : ""));
  }
}
