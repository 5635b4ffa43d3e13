/*
 * Contract to start a table copy by number, then read its log or restart it by task id.
 */
package kd.isc.dbc.service;

import java.util.List;
import java.util.Map;

public interface IscTableCopyService {
    long start(String number);

    List<Map<String, Object>> queryLog(long taskId);

    boolean restart(long taskId);
}
