#!/bin/sh
# Exports the logged operations of a time window to the log server; cron runs it with no arguments.
# Usage: ./operationLogExport.sh [delayMinute minuteSpan]
cd "$(dirname "$0")" || exit 1
mkdir -p "$(sed -n 's/^local_backup_dir=//p' operationLogExport.properties)"
exec java -cp "target/classes:target/lib/*:." cn.com.norverio.wapgw.operationlog.export.OperationLogMgt "$@"
