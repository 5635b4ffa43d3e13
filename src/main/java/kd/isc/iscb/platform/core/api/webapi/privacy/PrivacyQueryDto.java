/*
 * Read-only holder of the config id, field name and privacy number that
 * PrivacyService.convertValue receives.
 */
package kd.isc.iscb.platform.core.api.webapi.privacy;

public class PrivacyQueryDto {
    private Long cfgId;
    private String fieldName;
    private String privacyNum;

    public Long getCfgId() {
        return cfgId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getPrivacyNum() {
        return privacyNum;
    }
}
