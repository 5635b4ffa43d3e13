/*
 * Converts a value for cross-border transfer by building a control strategy from a privacy query
 * and a target country, then handing the original data to the cross-border transfer helper. The
 * strategy combines fixed application and pipeline identifiers with the query's configuration id,
 * field name and privacy number. The running system's location is the source point. Any helper
 * failure becomes a business exception.
 */
package kd.isc.iscb.webapi.privacy;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.facade.coross.ControlStrategy;
import kd.bos.servicehelper.coross.CosmicCorossTransferHelper;
import kd.isc.iscb.platform.core.api.webapi.privacy.PrivacyQueryDto;
import kd.isc.iscb.platform.core.api.webapi.privacy.PrivacyService;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class PrivacyServiceImpl implements PrivacyService {

    private static final String ISCB_APP_ID = "TV3/VDJ86RC";
    private static final String PIPELINE_TYPE_ID = "IntegrationPlatform";

    @Override
    public Object convertValue(PrivacyQueryDto privacyQueryDto, Object originalData, String tarCountry) {
        ControlStrategy strategy = findStrategy(privacyQueryDto,tarCountry);
        try {
            // Whatever the helper returns is passed back unchanged as the converted value.
            return CosmicCorossTransferHelper.execute(strategy,originalData);
        } catch (Exception e) {
            // The cascaded message from the helper's exception goes into the localized text, and
            // the original exception is kept as the cause.
            throw new IscBizException(String.format(ResManager.loadKDString("跨境传输处理失败，跨境平台返回的详细错误信息为：%s", "PrivacyServiceImpl_0", "isc-iscb-webapi-privacy"), StringUtil.getCascadeMessage(e)), e);
        }
    }

    public static ControlStrategy findStrategy(PrivacyQueryDto privacyQueryDto, String tarCountry) {
        ControlStrategy strategy = new ControlStrategy();
        strategy.setAppId(ISCB_APP_ID);
        strategy.setDataId(D.s(privacyQueryDto.getCfgId()));
        strategy.setFieldName(privacyQueryDto.getFieldName());
        // The strategy is marked as not custom.
        strategy.setCustom(Boolean.FALSE);
        // The source is always this system's location, while the target is whatever country the
        // caller passes.
        strategy.setSourcePoint(getSourcePoint());
        strategy.setTargetPoint(tarCountry);
        strategy.setPipelineType(PIPELINE_TYPE_ID);
        strategy.setDataClassCode(privacyQueryDto.getPrivacyNum());
        return strategy;
    }

    public static String getSourcePoint() {
        return CosmicCorossTransferHelper.getSysLocation();
    }
}
