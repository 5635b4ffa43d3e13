/*
 * Stand-in for the host platform's cross-border control strategy: what is sent, from where to
 * where, and of which data class.
 */
package kd.bos.facade.coross;

public class ControlStrategy {
    private String appId;
    private String dataId;
    private String fieldName;
    private Boolean custom;
    private String sourcePoint;
    private String targetPoint;
    private String pipelineType;
    private String dataClassCode;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Boolean getCustom() {
        return custom;
    }

    public void setCustom(Boolean custom) {
        this.custom = custom;
    }

    public String getSourcePoint() {
        return sourcePoint;
    }

    public void setSourcePoint(String sourcePoint) {
        this.sourcePoint = sourcePoint;
    }

    public String getTargetPoint() {
        return targetPoint;
    }

    public void setTargetPoint(String targetPoint) {
        this.targetPoint = targetPoint;
    }

    public String getPipelineType() {
        return pipelineType;
    }

    public void setPipelineType(String pipelineType) {
        this.pipelineType = pipelineType;
    }

    public String getDataClassCode() {
        return dataClassCode;
    }

    public void setDataClassCode(String dataClassCode) {
        this.dataClassCode = dataClassCode;
    }
}
