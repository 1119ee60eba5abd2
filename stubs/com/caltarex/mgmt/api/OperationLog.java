/*
 * Stand-in for the management host's API: the operations of the operation log that the host calls.
 */
package com.caltarex.mgmt.api;

public abstract class OperationLog {

  public abstract int host(String hostName, int actionType);

  public abstract int application(String applicationVersion, int actionType);

  public abstract int instance(String instanceName, String applicationVersion, String hostName, int actionType);

  public abstract int command(String applicationVersion, String instanceName, String joinedCommand, String commandResult);

  public abstract int component(String applicationVersion, int actionType);

  public abstract int property(String key, int actionType, String instanceName, String applicationVersion, String hostName, String value);

  public abstract int alarm(String applicationVersion, int actionType, String hostName);

  public abstract int license(int actionType, String applicationVersion);

  public abstract String getLastErrorMsg();

  public abstract void setCurrentUserId(String loggedUserId);
}
