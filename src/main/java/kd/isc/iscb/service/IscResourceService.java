/*
 * Declares importing resource content given as a string, and exporting as a string the resources
 * picked by an entity number and one id or a list of ids.
 */
package kd.isc.iscb.service;

import java.util.List;
import java.util.Map;

public interface IscResourceService {

    /**
     * importResource returns nothing; only importResourceWithPattern takes an override flag.
     */
    public void importResource(String dtsFileContent);

    /**
     * Takes the same content as importResource but returns a list of maps to the caller.
     */
    public List<Map<String, Object>> importResourceWithResponse(String dtsFileContent);

    public void importResourceWithPattern(String dts, boolean override);

    public String exportResource(String entityNumber, String id);

    public String exportResourceByMultiId(String entityNumber, List<String> idList);
}
