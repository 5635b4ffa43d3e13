/*
 * Maps source data between named source and target systems: mapping takes one row and one mapping
 * id, and mappingX takes lists of rows and ids.
 */
package kd.isc.iscx.service;

import java.util.List;
import java.util.Map;

public interface IscDataTransferService {
	Map<String, Object> mapping(Map<String, Object> sourceData, long mappingId, String sourceSystem, String targetSystem);
	List<Map<String, Object>> mappingX(List<Map<String, Object>> sourceData, List<Long> mappingIds, String sourceSystem, String targetSystem);

}
