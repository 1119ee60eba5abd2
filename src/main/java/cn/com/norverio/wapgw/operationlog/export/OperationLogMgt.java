/*
 * Exports operation-log rows from a database store into a text log file and uploads that file to
 * an FTP server. Settings are read once, in the static block, from a properties file on the class
 * path, and any failure there ends the process. main works out the local file name from the run's
 * time window, then process reads every row, sorts them, and keeps only those whose time falls in
 * a minute window before the run started. Each kept row is rewritten as one key="value" line and
 * appended to the local file in chunks; the file is then uploaded, optionally backed up, and
 * deleted. processWithRetry repeats process after a sleep until it succeeds or the retries run
 * out, and all settings are shared static fields, two of which command-line arguments can replace.
 */
package cn.com.norverio.wapgw.operationlog.export;

import com.caltarex.dbase.api.DbaseLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.net.ftp.FTPClient;

/**
 * 本程序用于从数据库中，提取操作日志
 */

public class OperationLogMgt {
    /**
     * Shared object used for the debug and error output, including output from the static block
     * below.
     */
    private static final OperationLogMgt instance = new OperationLogMgt();

    /**
     * Layout of the time field, which is the first ';'-separated token of each stored row; a time
     * in any other layout fails to parse.
     */
    private static final String ORGINAL_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss:S";
    /**
     * Layout used for exported times and for console timestamps; formatDate turns '/' into '-' and
     * the ':' before the milliseconds into ','.
     */
    private static final String TARGET_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,S";
    private static final String LOG_TIME_FORMAT = "yyyy_MM_dd_HH_mm_ss";
    private static final String COLON = ":";
    private static final String COMMA = ",";
    private static final String NEXT_LINE_DELIMITER = "\n";
    private static final String UTF8_ENCODING = "UTF-8";
    /**
     * Counted in characters, not bytes: once the collected output passes 1024 * 1024 = 1,048,576
     * characters, it is appended to the file early.
     */
    private static final long BUFFER_SIZE = 1024 * 1024;
    private static int DELAY_MINUTE = 0;
    private static int MINUTE_SPAN = 0;
    private static int RETRY_SPAN_MINUTE = 0;
    private static String FTP_HOST = "";
    /**
     * A value of 0 makes initFTPConnection connect on the FTP client's default port.
     */
    private static int FTP_PORT = 0;
    /**
     * Extra attempts after the first one, so a value of 2 gives at most three runs of process.
     */
    private static int RETRY_COUNTS = 0;
    private static String LOCAL_LOG_DIR = "";
    private static String REMOTE_LOG_DIR = "";
    private static String LOCAL_BACKUP_DIR = "";
    private static boolean ENABLE_BACKUP = false;
    private static String ftpLoginName = "";
    private static String ftpLoginPwd = "";
    private static String APPLY_RESOURCE_ID = "";
    /**
     * Operation types that getOpType passes through unchanged.
     */
    private static Set opTypeSet =  new HashSet();
    
    /**
     * Property operation types that getOpType maps to "View" and "Update".
     */
    private final String[] propertyStr = new String[]{"PROPERTY_VIEWED", "PROPERTY_SET"};
    
    /**
     * Every window and file name of a run is worked out from this start time, so rows read late in
     * the run and retries after the retry sleep keep the same window.
     */
    private final long runStartMillis = System.currentTimeMillis();
    
    static Properties properties = new Properties();;
    static InputStream is = OperationLogMgt.class.getClassLoader().getResourceAsStream("./operationLogExport.properties");
    
    static {
    	opTypeSet.add("Login");
    	opTypeSet.add("Logout");
    	opTypeSet.add("AddPrivilege");
    	opTypeSet.add("DelPrivilege");
    	opTypeSet.add("UpdatePrivilege");
    	opTypeSet.add("View");
    	opTypeSet.add("Add");
    	opTypeSet.add("Update");
    	opTypeSet.add("Del");
    	
        // A missing resource, or a missing or non-numeric integer property (parseInt of null
        // throws), ends in the catch and exits with status 1; a missing enable_local_backup just
        // gives false.
        try {
            properties.load(is);
        	FTP_HOST = properties.getProperty("ftp_host");
            FTP_PORT = Integer.parseInt(properties.getProperty("ftp_port"));
            DELAY_MINUTE = Integer.parseInt(properties.getProperty("delay_minute"));
            MINUTE_SPAN = Integer.parseInt(properties.getProperty("minute_span"));
            ftpLoginName = properties.getProperty("ftp_login_name");
            ftpLoginPwd =  properties.getProperty("ftp_login_pwd");
            LOCAL_LOG_DIR = properties.getProperty("local_log_dir");
            REMOTE_LOG_DIR = properties.getProperty("ftp_log_dir");
            LOCAL_BACKUP_DIR = properties.getProperty("local_backup_dir");
            ENABLE_BACKUP = Boolean.valueOf(properties.getProperty("enable_local_backup"));
            RETRY_COUNTS = Integer.parseInt(properties.getProperty("retry_counts"));
            RETRY_SPAN_MINUTE = Integer.parseInt(properties.getProperty("retry_span_minutes"));
            APPLY_RESOURCE_ID = properties.getProperty("appy_resource_id");

            // mkdir creates only the last directory level, and its result is not checked.
            File logDir = new File(LOCAL_LOG_DIR);
            if (!logDir.exists()) {
            	logDir.mkdir();
            }
            
            StringBuffer buffer = new StringBuffer("-------Load Configuration Properties-->");
            buffer.append("\n ftp_host= " + FTP_HOST);
            buffer.append("\n ftp_port= " + FTP_PORT);
            buffer.append("\n ftp_login_name= " + ftpLoginName);
            buffer.append("\n ftp_login_pwd= ******");
            buffer.append("\n delay_minute= " + DELAY_MINUTE);
            buffer.append("\n minute_span= " + MINUTE_SPAN);
            buffer.append("\n local_log_dir=" + LOCAL_LOG_DIR);
            buffer.append("\n ftp_log_dir=" + REMOTE_LOG_DIR);
            buffer.append("\n enable_local_backup=" + ENABLE_BACKUP);
            buffer.append("\n local_backup_dir=" + LOCAL_BACKUP_DIR);
            buffer.append("\n retry_counts=" + RETRY_COUNTS);
            buffer.append("\n retry_span_minutes=" + RETRY_SPAN_MINUTE);
            buffer.append("\n appy_resource_id=" + APPLY_RESOURCE_ID);
            instance.debug(buffer.toString());
            
        } catch (Exception e) {
        	instance.error("Failed To Load Configuration Properties Or Read Properties From Configuration File-->" + e.toString());
        	System.exit(1);
        } finally {
            try {
                if (null != is) {
                    is.close();
                    is = null;
                }
            } catch (Exception e) {
            }

        }

    }
    
    
    /**
     * mgt is constructed here, so the window of this run is anchored at mgt's construction time.
     */
    public static void main(String[] args) {
        OperationLogMgt mgt = new OperationLogMgt();
        // Used only on the no-argument path; with arguments the name is recomputed from the new
        // delay.
        final String localLogFileLocation = mgt.getLocalLogFileLocation(DELAY_MINUTE);
        
        final int length = args.length;
        
        // No arguments: use the configured values and allow retries.
        if (length < 1) {
        	mgt.processWithRetry(DELAY_MINUTE, MINUTE_SPAN, RETRY_COUNTS, localLogFileLocation);
        } else {
            // Otherwise exactly two integers are required; they replace the static settings and
            // process runs once, with no retry, so a failed upload leaves the local file in place.
            if (length != 2) {
                System.err.println("======Usage: ./operationLogExport.sh delayMinute minuteSpan");
                return;
            }
            try {
                DELAY_MINUTE = Integer.parseInt(args[0]);
                MINUTE_SPAN = Integer.parseInt(args[1]);
                String localLogFile = mgt.getLocalLogFileLocation(DELAY_MINUTE);
                mgt.process(DELAY_MINUTE, MINUTE_SPAN, localLogFile);
            } catch (Exception e) {
                // Catches the NumberFormatException from bad arguments and also any runtime
                // exception thrown out of process.
                instance.error("Please provide delay minute,minute span,which belong to int type!");
            }
        }

    }
    
    /**
     * success: process();
     * failed: retry
     * after retries, still failed: error
     */
    private void processWithRetry(int delayMinute, int minuteSpan, int retryTime, String localLogFile) {
        // retryTime drops by one per call; with retry_counts=2 the calls run with 2, 1 and 0, and
        // the call with -1 only reports failure.
        if (retryTime < 0) {
            instance.error("Failed To Retry To Transfer log file To Ftp Server. Please Manually Execute The Script");
            return;
        }
        instance.debug(" retry to export log ,which name is " + localLogFile);
        if (process(delayMinute, minuteSpan, localLogFile)) {
            return;
        } else {
            try {
            	instance.debug(" in retry..remove local file " + localLogFile);
                // persisteToFile appends, so without removing the partial file the next attempt
                // would write its rows after the old ones.
                removeLocalLogFile(localLogFile);
                // A failed sleep is logged and the retry still goes ahead; a retry span of 0 means
                // no wait.
                Thread.sleep(1000 * 60 * RETRY_SPAN_MINUTE);
            } catch (Exception e) {
            	instance.error("An error occurs when retrying.." + e.toString());
            }

            // Each attempt exports the time window of the run's start, under the file name
            // computed at startup.
            processWithRetry(delayMinute, minuteSpan, --retryTime, localLogFile);
        }
    }
    
    private void removeLocalLogFile(String localLogFile) {
        File file = new File(localLogFile);
        if (file.exists()) {
            file.delete();
        }
    }
    
    /**
     * Turns one row into one output line, or "" when the row lies outside the window. Fields are
     * read in order: time, user@source, one skipped field, module, operation type, then fields
     * that depend on the module. For example module "alarm" followed by h and a gives
     * OpText="hostName=h alarmId=a". A field left empty in the row arrives as a single space after
     * the placeholder step in process.
     */
    private String constructOutputLogRow(String rawRow, int delayMinute, int minuteSpan) {
    	StringBuffer output = new StringBuffer("");
    	
        StringTokenizer tokenizer = new StringTokenizer(rawRow, ";");
        
        instance.debug("incoming string .." + rawRow);
        
    	// Each missing token falls back to "", so short rows give empty fields instead of
    	// exceptions.
    	String logTime =  tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "";
    	if (null == tokenizer) {
    		instance.error("StringTokenizer is -->" + tokenizer);
    		return "";
    	}
    	// The window test uses the raw time string, before it is reformatted.
    	if (!specifiedTimeRange(logTime, delayMinute, minuteSpan)) {
    		tokenizer = null;
    		return "";
    	}
    	
    	logTime = formatDate(logTime);
    	String userField = tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "";
    	// Read only to move past the third field.
    	String reserved = tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "";
    	String opModule = tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "";
    	String operationType = tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "";

    	// Splits on '@' into name then source: "u@x/y" gives name u and source x/y, and
    	// getRemoteIP later turns x/y into y.
    	final StringTokenizer userTokenizer = null != userField ? new StringTokenizer(userField,"@") : null;
        final String userName = null != userTokenizer && userTokenizer.hasMoreElements() ? userTokenizer.nextElement().toString() : "";
        final String userSourceIP = null != userTokenizer && userTokenizer.hasMoreElements() ? userTokenizer.nextElement().toString() : "";
        
        final StringBuffer detail = new StringBuffer();
        
        String finalUserName = userName;
        // A literal "null" text stored in the row becomes an empty value.
        if(finalUserName.equals("null")) {
        	finalUserName = "";
        }
        
        String userSource = userSourceIP;
        if(userSource.equals("null")) {
        	userSource = "";
        }
        
        String appName = "";
        String appModule = "";
        // Each branch takes its own trailing tokens in a fixed order; a module not listed here
        // leaves the detail empty.
        if ("host".equals(opModule)) {
        	detail.append("hostName=");
        	detail.append(tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "");
        } else if("application".equals(opModule)) {
        	detail.append("applicationName=");
        	detail.append(tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "");
        } else if("instance".equals(opModule)) {
        	detail.append("hostName=");
        	detail.append(tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "");
        	detail.append(", componentName=");
        	appModule = tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "";
        	detail.append(appModule);
        	detail.append(", instanceName=");
        	appName = tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "";
        	detail.append(appName);
        	detail.append(", msg=");
        	// For instance rows the msg part is the operation type itself.
        	detail.append(operationType);
        } else if("command".equals(opModule)) {
        	detail.append("hostName=");
        	detail.append(tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "");
        	detail.append(", instanceName=");
        	appName = tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "";
        	detail.append(appName);
        	// Command rows repeat the instance name as the AppModule.
        	appModule = appName;
        	detail.append(", msg=");
        	detail.append(tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "");
        	// For command rows the operation type is the token after the message, and it replaces
        	// the value read earlier, so OpType comes from this later field.
        	operationType = tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "";
        } else if("component".equals(opModule)) {
        	// component operations carry no detail text
        } else if ("property".equals(opModule)) {
        	if(null != operationType) {
	        	// Viewed rows carry only a module; other property rows carry instance, property
	        	// name, title, new value and old value.
	        	if(operationType.equals("PROPERTY_VIEWED")){
	        		detail.append("module=");
	        		detail.append(tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "");
	        	} else {
	        		detail.append("instanceName=");
	        		appName = tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "";
	        		detail.append(appName);
	        		detail.append(" propertyName=");
	        		detail.append(tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "");
	        		detail.append(" title=");
	        		detail.append(tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "");
	        		detail.append(" new value=");
	        		// Double quotes become \" and CR and LF are removed, so the value stays on one
	        		// line inside the quoted OpText; a"b becomes a\"b.
	        		detail.append((tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "").replaceAll("\"", "\\\\\"").replaceAll("\n","").replaceAll("\r",""));
	        		detail.append(" old value=");
	        		detail.append((tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "").replaceAll("\"", "\\\\\"").replaceAll("\n","").replaceAll("\r",""));
	        	}
        	}
        } else if ("alarm".equals(opModule)) {
        	detail.append("hostName=");
        	detail.append(tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "");
        	detail.append(" alarmId=");
        	detail.append(tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "");
        } else if ("license".equals(opModule)) {
        	// operationType is "" rather than null when absent, so this equals cannot throw; only
        	// LICENSE_UPDATED rows get the fileName= label before the token.
        	if (operationType.equals("LICENSE_UPDATED")) {
        		detail.append("fileName=");
        	}
        	detail.append(tokenizer.hasMoreElements() ? tokenizer.nextElement().toString() : "");
        }
            
        String opText = detail.toString();
        String remoteIP = getRemoteIP(userSource);

        // Resulting line shape:
        // time:SubUser="u",App="",Sip="y",AppModule="",OpType="Login",OpText="" followed by \n.
        output.append(logTime).append(COLON);
        output.append("SubUser=").append("\"").append(finalUserName).append("\"").append(COMMA);
        output.append("App=").append("\"").append(appName).append("\"").append(COMMA);
        output.append("Sip=").append("\"").append(remoteIP).append("\"").append(COMMA);
        output.append("AppModule=").append("\"").append(appModule).append("\"").append(COMMA);
        
        instance.debug("action value .." + operationType);
        output.append("OpType=").append("\"").append(getOpType(operationType)).append("\"").append(COMMA);

        output.append("OpText=").append("\"").append(opText).append("\"").append(NEXT_LINE_DELIMITER);
        
        return output.toString();
    }
    
    /**
     * Keeps the text after the first '/': "x/y" gives "y"; a value with no slash is returned
     * unchanged.
     */
    private String getRemoteIP(String userSourceIP) {
    	String ip = "";
        if (userSourceIP.indexOf("/") > -1) {
        	ip  = userSourceIP.split("/")[1];
        } else {
        	ip = userSourceIP;
        }
        return ip;
    }
    
    /**
     * Returns true only when the last file write and the upload both succeed. A database failure
     * returns false before the file is touched; an upload failure returns false and leaves the
     * local file for the caller to remove.
     */
    private boolean process(int delayMinute , int minuteSpan, String localLogFile) {
        boolean success = false;
        long startTime = 0;
        long endTime = 0;
        final DbaseLib connection = getConnecction();
        if (null == connection) {
        	instance.error("GetConnection-->" + connection);
            return success;
        }
        Vector vector = null;
        try {
            // Each element of the listed vector is used as a byte[] key for get below.
            vector = connection.list(null);
        } catch (Exception e) {
        	instance.error("Failed To Retrieve Data From DB!" + e.toString());
            closeConnection(connection);
            return success;
        }

        // Timing starts after the list call, so the logged duration leaves it out.
        startTime = System.currentTimeMillis();

        String[] data = new String[vector.size()];
        
        try {
            for (int i = 0; i < vector.size(); i++) {
                // Values are decoded with the platform default charset.
                data[i] = new String(connection.get((byte[]) vector.get(i)));
            }
        } catch (Exception e) {
        	instance.error("Failed To Retrieve Data From DB!" + e.toString());
            // The finally block below still closes the connection on this early return.
            return success;
        } finally {
            closeConnection(connection);
        }
        
        // Rows begin with a time that is zero-padded down to the second, so string order is time
        // order to the second.
        Arrays.sort(data);
        
        StringBuffer buffer = new StringBuffer("");
        String logs = "";
        // StringTokenizer drops empty tokens, so each ';' followed by another ';' becomes "; ",
        // which keeps every empty field in place and stops later fields from shifting left.
        for (int i = 0; i < data.length; i++) {
            // StringTokenizer drops empty tokens, so each ';' followed by another ';' becomes "; ",
            // which keeps every empty field in place and stops later fields from shifting left.
            logs = constructOutputLogRow(data[i].replaceAll(";(?=;)", "; "), delayMinute , minuteSpan);
            // An empty result means the row was outside the window.
            if (logs.length() < 1) {
                continue;
            }
            buffer.append(logs);

            // Buffer contents are appended to the file and the buffer is cleared, so the file
            // grows across flushes.
            if (buffer.length() > BUFFER_SIZE) {
            	persisteToFile(localLogFile, buffer.toString());
            	instance.debug("Before .." + buffer.toString());
                buffer.setLength(0);
                instance.debug("After .." + buffer.toString());
            }
        }

        instance.debug("at last .." + buffer.toString());
        // Written even when the buffer is empty, so an empty window still creates an empty file to
        // upload; the flag covers only this final write.
        boolean ifBeforWriteOk = persisteToFile(localLogFile, buffer.toString());
        boolean ifUploadOK = uploadLogFile(getRemoteFtpLogFileLocation(localLogFile),localLogFile);
        if (!ifUploadOK) {
            return success;
        }      

        endTime = System.currentTimeMillis();
        // Size is read before the file is removed below.
        long fileSize = new File(localLogFile).length();
        long consume = (endTime - startTime);
        
        boolean ifTransferAndBackupOK = ifBeforWriteOk && ifUploadOK;
        
        if (ifTransferAndBackupOK && ENABLE_BACKUP) {
        	instance.debug(" Log File is backuping now!! Please wait...");
            backupLogFile(localLogFile);
        }
        // Reached only after a successful upload; the local copy is deleted whether or not the
        // backup ran.
        removeLocalLogFile(localLogFile);
        instance.debug("Log File Size is " + fileSize + "\n-------Consumes -----" + consume + " millseconds about " + (consume/1000) + " seconds ");
        return ifTransferAndBackupOK;
    }
    
    /**
     * Parses with the stored layout and formats with the output layout; a time that cannot be
     * parsed comes out as the current time.
     */
    public String formatDate(String sourceDateString) {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TARGET_DATE_FORMAT);
        return simpleDateFormat.format(getLogTimeDate(sourceDateString));
    }
    
    /**
     * Examples: "Login" stays "Login", "PROPERTY_SET" becomes "Update", "LICENSE_UPDATED" becomes
     * "Other".
     */
    private String getOpType(String operationType) {
    	instance.debug("OperationType :" + operationType + ":");
    	String opType;
    	if (opTypeSet.contains(operationType)) {
    		opType = operationType;
    	} else if (propertyStr[0].equals(operationType)){
    		opType = "View";
    	} else if (propertyStr[1].equals(operationType)){
    		opType = "Update";
    	} else {
    		opType = "Other";
    	}
		
		return opType;
	}

	/**
	 * The window is [start, end). With the run started at 10:37:25, delayMinute=15 and span=10,
	 * start is 10:22:00 and end is 10:32:00.
	 */
	public boolean specifiedTimeRange(String logTime, int delayMinute, int minuteSpan) {
        Date startDate = getQueryStartTime(delayMinute);
        Date endDate = getQueryEndTime(delayMinute, minuteSpan);

        // This formatter is used only for the debug line.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TARGET_DATE_FORMAT);
        // An unparseable time counts as the current moment, which can fall inside only when
        // minuteSpan exceeds delayMinute and the window end is still ahead.
        boolean ifAfterStartTime = getLogTimeDate(logTime).compareTo(startDate) >= 0;
        boolean ifBeforeEndTime = getLogTimeDate(logTime).compareTo(endDate) < 0;
        boolean ifExist = ifAfterStartTime && ifBeforeEndTime;

        instance.debug("Current Date:" + simpleDateFormat.format(new Date()) + "  "
                +"startDate: "+ simpleDateFormat.format(startDate)+
        " endDate: " + simpleDateFormat.format(endDate)
                +  " exist? " + ifExist);

        return ifExist;
    }

    private Date getQueryStartTime(int delayMinute) {
        return delayTime(delayMinute);
    }

    /**
     * The end lies delayMinute - minuteSpan minutes before the run start; a negative difference
     * puts it after the start.
     */
    private Date getQueryEndTime(int delayMinute, int minuteSpan) {
        return delayTime((delayMinute - minuteSpan));
    }

    private Date getLogTimeDate(String logTime) {
        // Returned unchanged, as the current time, when parsing fails.
        Date date = new Date();
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(ORGINAL_DATE_FORMAT);
            date = simpleDateFormat.parse(logTime);
        } catch (Exception e) {
        	instance.error(e.toString());
        }

        return date;
    }

    private Date delayTime(int delayMinutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(runStartMillis);
        // Calendar is lenient, so minutes roll into hours and days: 10:05:40 minus 15 gives minute
        // -10, which becomes 09:50:00 once seconds and milliseconds are zeroed.
        calendar.set(calendar.MINUTE, calendar.get(calendar.MINUTE) - delayMinutes);
        calendar.set(calendar.SECOND, 0);
        calendar.set(calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    private String convertNullToEmpty(String item) {
        if (item.equals("null")) {
            item = "";
        }
        return item;
    }
    
    private boolean persisteToFile(String fileName, String content) {
        boolean flag = false;
        OutputStreamWriter osw = null;
        try {
            // Opens in append mode with the platform default charset; each call opens and closes
            // its own stream.
            osw = new OutputStreamWriter(new FileOutputStream(fileName, true));
            osw.write(content.toCharArray());
            flag = true;
        } catch (Exception e) {
        	instance.error("Failed To Write Line To File" + e.toString());
        } finally {
            try {
                if (null != osw) {
                    osw.close();
                    osw = null;
                }
            } catch (Exception e) {
            }

        }
        return flag;
    }
    
    private String getRemoteFtpLogFileLocation(String localLogFile) {
        // Joined with the local File.separator to REMOTE_LOG_DIR.
        return REMOTE_LOG_DIR + File.separator + getFileName(localLogFile);
    }

    private String getLocalLogFileLocation(int delayMinute) {
        return LOCAL_LOG_DIR + File.separator + getLogFileName(delayMinute);
    }
    
    /**
     * A window starting at 09:50 gives a name ending in _09_50_00.log; the seconds are always 00
     * because delayTime zeroes them, and the same delay gives the same name throughout a run.
     */
    private String getLogFileName(int delayMinute) {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(LOG_TIME_FORMAT);
        final String timeExtName = simpleDateFormat.format(delayTime(delayMinute));
        return APPLY_RESOURCE_ID + "_" + timeExtName+".log";
    }
    
    /**
     * @link getRemoteFtpLogFileLocation
     * @link backupLogFile
     */
    private String getFileName(String fileName) {
        // Only '/' is recognised; a path without it gives "".
        int index = fileName.lastIndexOf("/");
        String str = "";
        if (index > -1) {
            str = fileName.substring(index+1);
        }
        return str;
    }
    
    /**
     * Copies the local file line by line into LOCAL_BACKUP_DIR under the same name, replacing any
     * earlier copy; each line ends in \n. Errors are logged and not passed on.
     */
    private void backupLogFile(String localLogFileLocation) {
        BufferedReader bufferedReader = null;;
        Writer writer = null;
        try {
            final String fileName = getFileName(localLogFileLocation);
            final String target = LOCAL_BACKUP_DIR + File.separator + fileName;
            instance.debug("fileName .." + fileName + " backup file " + target);
            final File desFile = new File(target);
            if (desFile.exists()) {
                desFile.delete();
            }
            bufferedReader =  new BufferedReader(new FileReader(localLogFileLocation));
            writer = new OutputStreamWriter(new FileOutputStream(desFile, true));
            
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line).append(NEXT_LINE_DELIMITER);
                // Writes out pending text once it passes 528384 characters.
                if (buffer.length() > 528384) {
                    writer.write(buffer.toString().toCharArray());
                    buffer.setLength(0);
                }
            }
            
            writer.write(buffer.toString().toCharArray());
            
        } catch (Exception e) {
        	instance.error(" Failed To Backup Log File ==" + e.toString());
        } finally {
            try {
                if (null != bufferedReader) {
                    bufferedReader.close();
                    bufferedReader = null;
                }
                if (null != writer) {
                    writer.close();
                    writer = null;
                }
            } catch (Exception e) {
            }
        }
    }

	/**
	 * Returns the result of storeFile; once the client is open, the FTP connection is closed on
	 * every path and the input stream by try-with-resources.
	 */
	private boolean uploadLogFile(String destLocation, String localLogFile) {
        boolean flag = false;
        instance.debug("Initilizing the FTP connection...Please Wait..");
        FTPClient ftpClient = initFTPConnection();
        if (null == ftpClient) {
            instance.error("Failed to initilize the FTP connection, please check ftp configuration information");
            return flag;
        }
        try (InputStream input = new FileInputStream(new File(localLogFile))) {
        	flag = ftpClient.storeFile(destLocation, input);
        	instance.debug("====Upload log file to specified FTP Server: Success(?)==== " + flag);
            if (flag) {
                return true;
            } 
        } catch (Exception e) {
        	instance.error("Failed to upload datafile to specified FTP: " + e.getMessage());
        } finally {
        	instance.debug("closing the FTP connection ..");
            if (ftpClient != null) {
                closeFTPConnection(ftpClient);
            }
        }
        return flag;
    }
    
    
    /**
     * Connects, logs in, and sets binary type so the file bytes are sent unchanged; a socket or IO
     * failure is logged and gives null, which uploadLogFile treats as failure.
     */
    private FTPClient initFTPConnection() {
        FTPClient ftpClient = null;
        try {
            ftpClient = new FTPClient();
            if (0 == FTP_PORT) {
                ftpClient.connect(FTP_HOST);
            } else {
                ftpClient.connect(FTP_HOST, FTP_PORT);
            }
            ftpClient.setControlEncoding(UTF8_ENCODING);
            ftpClient.login(ftpLoginName, ftpLoginPwd);
            ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);

            return ftpClient;
        } catch (SocketException e) {
        	instance.error("SocketException while connect to FTP Server " + FTP_HOST + ":" + FTP_PORT + e);
        } catch (IOException e) {
        	instance.error("IOException while connect to FTP Server " + FTP_HOST + ":" + FTP_PORT + " " + e);
        }
        return null;
    }
    
    /**
     * Logs out and disconnects only while still connected; an IO error is only logged.
     */
    private void closeFTPConnection(FTPClient ftpClient) {
        try {
            if (null != ftpClient && ftpClient.isConnected()) {
                ftpClient.logout();
                ftpClient.disconnect();
            }
        } catch (IOException e) {
        	instance.error("IOException while release the connection to FTP Server " + FTP_HOST + ":" + FTP_PORT + " " + e);
        }
    }
    
    private void closeConnection(DbaseLib connection) {
        try {
            if (null != connection) {
                connection.disconnect();
            }
        } catch (Exception e) {
        	instance.error("Failed To Close A connection!");
        }
    }
    
    /**
     * Gives null on any failure, which process treats as a failed attempt.
     */
    private DbaseLib getConnecction() {
        DbaseLib connection = null;
        try {
            connection = new DbaseLib(102);
            connection.connect();
        } catch (Exception e) {
        	instance.error("Failed To Get A connection!" + e.toString());
        	connection = null;
        }
        return connection;
    }
    
	/**
	 * Debug lines go to standard output, error lines to standard error, each with a timestamp in
	 * the output layout.
	 */
	private void debug(String message) {
		System.out.println("[DEBUG:] "+getCurrentTimestamp() + " " + message);
	}

	private void error(String message) {
		System.err.println("[ERROR:] "+getCurrentTimestamp() + " " + message);
	}

	/**
	 * A new formatter on each call, so no formatter state is shared between calls.
	 */
	private String getCurrentTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat(TARGET_DATE_FORMAT);
		return sdf.format(new Date());
	}
}
