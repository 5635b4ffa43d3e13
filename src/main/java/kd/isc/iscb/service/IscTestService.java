/*
 * Declares the calls a test service offers: city names, entity operations and schema import.
 */
package kd.isc.iscb.service;

public interface IscTestService {

	String getCityName(String fullName);

	void executeOperation(String entity, Object id, String operation);

	void importSchema(String url) throws Exception;
}
