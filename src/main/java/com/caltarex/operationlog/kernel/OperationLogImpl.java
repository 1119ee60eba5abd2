package com.caltarex.operationlog.kernel;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.api.OperationLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each public method checks its action code, builds a semicolon-separated record of level,
 * category, action name and arguments, and passes it to logOp; every method returns 0 on success
 * or -1 with the reason kept in lastErrMsg.
 */
public class OperationLogImpl extends OperationLog {

  /**
   * Holds only the most recent failure; successful calls leave it unchanged.
   */
  private String lastErrMsg = null;
  private String userId = null;

	/**
	 * Passed to getKey as the target store, together with the key size of 8 below.
	 */
	private static final int OPERATION_LOG_DB_ID = 102;
	/**
	 * Shared by all instances and created on the first logOp call; if construction fails, it stays
	 * null and the next call tries again.
	 */
	private static FastCache dbLink = null;
	private static final int OPERATION_LOG_MAX_KEY_SIZE = 8;
  private static final int SECONDS_PER_DAY = 86400;
	private static final String SAVE_TIME = "/Operation Log/tracer.operationlog.savedays";

	/**
	 * Indexed directly by actionType, so each method accepts 0 to the array length minus one, for
	 * example 0..5 for these six host actions.
	 */
	private static final String hostStr[] = {
    "HOST_CREATED",
    "HOST_DELETED",
    "HOST_STARTED",
    "HOST_STOPPED",
    "HOST_UPGRADED",
    "HOST_ALARMS_CLEARED",
  };

	private static final String applicationStr[] =
	{
		"APPLICATION_INSTALLED",
		"APPLICATION_REMOVED",
		"APPLICATION_UPGRADED",
		"APPLICATION_PLUGIN_ACTIVATED"
	};

	private static final String instanceStr[] =
	{
		"INSTANCE_CREATED",
		"INSTANCE_DELETED",
		"INSTANCE_UPGRADED",
		"INSTANCE_RENAMED",
		"INSTANCE_STARTED",
		"INSTANCE_STOPPED",
		"INSTANCE_DISABLE_AUTOSTART",
		"INSTANCE_ENABLE_AUTOSTART",
		"INSTANCE_MOVED_TO_HOST"
	};

	private static final String[] componentStr =
	{
		"COMPONENT_DEPLOYED",
		"COMPONENT_DELETED",
		"COMPONENT_UPGRADED",
		"COMPONENT_VIEW_INSTANCE",
		"COMPONENT_SET_DEFAULT_PROPERTIES"
	};

	/**
	 * Indexed by the level each method picks: 0 is low, 1 is medium, 2 is high.
	 */
	private static final String levelStr[] = {
    "low",
    "medium",
    "high"
  };

	private static final String[] propertyStr = {
    "PROPERTY_VIEWED",
    "PROPERTY_SET"
  };

	private static final String alarmStr[] = {
    "ALARM_VIEWED",
    "ALARM_AKNOWLEDGED",
    "ALARM_CLEARED"
  };

	private static final String[] licenseStr = {
    "LICENSE_VIEWED",
    "LICENSE_UPDATED"
  };

	/**
	 * The millisecond field S is not zero-padded, so the width of the timestamp prefix can vary.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:S");

	/**
	 * Prefixes the record with the current timestamp and user id, giving for example
	 * "<timestamp>;admin;high;host;HOST_STARTED;h1"; a user id that was never set appears as
	 * "null".
	 */
	private int logOp(String obj)
	{
		if (dbLink == null)
		{
			try
			{
				dbLink = new FastCache();
			}
			catch (Exception e)
			{
				lastErrMsg = e.toString();
				return -1;
			}
		}
		try
		{
      // Any failure reading or parsing the retention setting goes to the catch below, so nothing
      // is stored.
      final int day = getTime(dbLink);
      // expiry time in seconds: now plus the configured number of days to keep
      long time = (System.currentTimeMillis() / 1000) + (day * SECONDS_PER_DAY);
      // With 30 days kept, 30 * 86400 = 2,592,000 seconds are added to the current time before the
      // sum is narrowed to int.
      dbLink.getKey(OPERATION_LOG_DB_ID, OPERATION_LOG_MAX_KEY_SIZE, (dateFormat.format(new Date()) + ";" + getCurrentUserId() + ";" + obj).getBytes(), (int) time);
			return 0;
		}
		catch (Exception e)
		{
			lastErrMsg = e.toString();
			return -1;
		}
	}

	/**
	 * Reads the retention value from store 4 and decodes it with readUTF as a length-prefixed
	 * modified UTF-8 string, which must hold a decimal day count; a missing or malformed value
	 * throws.
	 */
	public int getTime(FastCache dbLink) throws Exception
	{
		byte[] data = dbLink.get(4, SAVE_TIME.getBytes());
		return Integer.parseInt(new DataInputStream(new ByteArrayInputStream(data)).readUTF());
	}

	public String getLastErrorMsg()
	{
		return lastErrMsg;
	}

  /**
   * Set this before logging so that records carry a user; the value stays for later calls on this
   * instance.
   */
  public void setCurrentUserId(String loggedUserId) {
    userId = loggedUserId;
  }

  private String getCurrentUserId() {
    return userId;
  }


	public int host(String hostName, int actionType)
	{
		if ((actionType < 0) || (actionType > 5))
		{
			lastErrMsg = "Invalid host actionType [" + actionType + "]";
			return -1;
		}
		// Host and application records write "high" directly instead of using levelStr.
		String obj = new StringBuffer()
    .append("high")
    .append(";host;")
    .append(hostStr[actionType])
    .append(";").append(hostName).toString();
		return logOp(obj);
	}

	public int application(String applicationVersion, int actionType)
	{
		if ((actionType < 0) || (actionType > 3))
		{
			lastErrMsg = "Invalid application actionType [" + actionType + "]";
			return -1;
		}
		String obj = new StringBuffer().append("high").append(";application;").append(applicationStr[actionType]).append(";")
				.append(applicationVersion).toString();
		return logOp(obj);
	}

	public int instance(String instanceName, String applicationVersion, String hostName, int actionType)
	{
		if ((actionType < 0) || (actionType > 8))
		{
			lastErrMsg = "Invalid instance actionType [" + actionType + "]";
			return -1;
		}
		String obj = new StringBuffer().append("high").append(";instance;").append(instanceStr[actionType]).append(";")
				.append(applicationVersion).append(";").append(instanceName).append(";").append(hostName).toString();
		return logOp(obj);
	}

	/**
	 * Takes no action code, so there is no range check; records always use level "high" and the
	 * fixed action "doit".
	 */
	public int command(String applicationVersion, String instanceName, String joinedCommand, String commandResult)
	{
		// Keeps a null result from appearing as the text "null" in the last field.
		if (commandResult == null)
			commandResult = "";
		String obj = new StringBuffer().append("high").append(";command;").append("doit;").append(applicationVersion)
				.append(";").append(instanceName).append(";").append(joinedCommand).append(";").append(commandResult).toString();
		return logOp(obj);
	}

	public int component(String applicationVersion, int actionType)
	{
		if ((actionType < 0) || (actionType > 4))
		{
			lastErrMsg = "Invalid component actionType [" + actionType + "]";
			return -1;
		}
		// viewing an instance is "low", everything else "high"
		int level = (actionType == 3) ? 0 : 2;
		String obj = new StringBuffer().append(levelStr[level]).append(";component;").append(componentStr[actionType]).append(";")
				.append(applicationVersion).toString();
		return logOp(obj);
	}

	/**
	 * The record order differs from the parameter order: key, instanceName, applicationVersion,
	 * hostName, then value.
	 */
	public int property(String key, int actionType, String instanceName, String applicationVersion, String hostName, String value)
	{
		if ((actionType < 0) || (actionType > 1))
		{
			lastErrMsg = "Invalid property actionType [" + actionType + "]";
			return -1;
		}
		// viewing is "low", setting is "medium"
		int level = (actionType == 0) ? 0 : 1;
		String obj = new StringBuffer().append(levelStr[level]).append(";property;").append(propertyStr[actionType]).append(";")
				.append(key).append(";").append(instanceName).append(";").append(applicationVersion).append(";").append(hostName)
				.append(";").append(value).toString();
		return logOp(obj);
	}

	/**
	 * In the record, hostName comes after applicationVersion, for example
	 * "high;alarm;ALARM_CLEARED;<version>;<host>" for code 2.
	 */
	public int alarm(String applicationVersion, int actionType, String hostName)
	{
		if ((actionType < 0) || (actionType > 2))
		{
			lastErrMsg = "Invalid alarm actionType [" + actionType + "]";
			return -1;
		}
		// viewing is "medium", everything else "high"
		int level = (actionType == 0) ? 1 : 2;
		String obj = new StringBuffer().append(levelStr[level]).append(";alarm;").append(alarmStr[actionType]).append(";")
				.append(applicationVersion).append(";").append(hostName).toString();
		return logOp(obj);
	}

	/**
	 * Only codes 0 and 1 are accepted; code 1 gives "high;license;LICENSE_UPDATED;<version>".
	 */
	public int license(int actionType, String applicationVersion)
	{
		if ((actionType < 0) || (actionType > 1))
		{
			lastErrMsg = "Invalid license actionType [" + actionType + "]";
			return -1;
		}
		// viewing is "low", updating is "high"
		int level = (actionType == 0) ? 0 : 2;
		String obj = new StringBuffer().append(levelStr[level]).append(";license;").append(licenseStr[actionType]).append(";")
				.append(applicationVersion).toString();
		return logOp(obj);
	}
}
