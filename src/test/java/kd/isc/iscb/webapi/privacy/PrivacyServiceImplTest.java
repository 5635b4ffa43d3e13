/*
 * Drives the privacy service through the host call bridge with JSON-encoded arguments. It checks
 * that a dto's data class code selects a cross-border strategy that masks a value for SG and
 * leaves it unchanged for CN, and that a dto without one reports an error.
 */
package kd.isc.iscb.webapi.privacy;

import static kd.isc.ServiceLookupTest.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PrivacyServiceImplTest {
    private static final String SERVICE = "kd.isc.iscb.webapi.privacy.PrivacyServiceImpl";

    @Test
    void valueIsConvertedByTheStrategyOfTheDto() {
        String dto = "{\"cfgId\":12,\"fieldName\":\"phone\",\"privacyNum\":\"PII\"}";
        assertEquals("{\"appId\":\"TV3/VDJ86RC\",\"dataId\":\"12\",\"fieldName\":\"phone\",\"custom\":false,\"sourcePoint\":\"CN\","
                + "\"targetPoint\":\"SG\",\"pipelineType\":\"IntegrationPlatform\",\"dataClassCode\":\"PII\"}",
                host("call", SERVICE, "findStrategy", dto, "\"SG\""));
        // For SG the eleven-digit number keeps only its first and last digit, with nine asterisks
        // between.
        assertEquals("\"1*********0\"", host("call", SERVICE, "convertValue", dto, "\"13800138000\"", "\"SG\""));
        // CN matches the strategy's sourcePoint, and the value is expected back unchanged.
        assertEquals("\"13800138000\"", host("call", SERVICE, "convertValue", dto, "\"13800138000\"", "\"CN\""));
    }

    @Test
    void refusedStrategySurfacesWithItsCause() {
        String dto = "{\"cfgId\":12,\"fieldName\":\"phone\"}";
        // The expected prefix says cross-border handling failed and gives the platform's detail,
        // here naming the field.
        assertTrue(host("call", SERVICE, "convertValue", dto, "\"13800138000\"", "\"SG\"")
                .startsWith("error: 跨境传输处理失败，跨境平台返回的详细错误信息为：strategy of field phone"));
    }
}
