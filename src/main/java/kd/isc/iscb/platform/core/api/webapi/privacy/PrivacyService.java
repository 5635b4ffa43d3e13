/*
 * Contract for turning a value into its privacy-converted form for a target country.
 */
package kd.isc.iscb.platform.core.api.webapi.privacy;

public interface PrivacyService {

    Object convertValue(PrivacyQueryDto privacyQueryDto, Object originalData, String tarCountry);
}
