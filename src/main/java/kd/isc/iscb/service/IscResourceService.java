package kd.isc.iscb.service;

import java.util.List;
import java.util.Map;

public interface IscResourceService {

    /**
     * importResource returns nothing; only importResourceWithPattern takes a recover flag.
     */
    public void importResource(String path);

    public List<Map<String, Object>> importResourceWithResponse(String path);

    public void importResourceWithPattern(String path, boolean recover);

    public String exportResource(String appId, String number);

    public String exportResourceByMultiId(String exportType, List<String> ids);
}
