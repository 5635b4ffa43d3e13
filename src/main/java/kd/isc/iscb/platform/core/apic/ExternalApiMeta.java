/*
 * Looks up a stored external API record by number and wraps it; getObject hands back the
 * underlying record for callers to read.
 */
package kd.isc.iscb.platform.core.apic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.Entities;

/**
 * A stored external API (isc_apic_for_external_api); null when none has the number.
 */
public class ExternalApiMeta {
    private final DynamicObject object;

    /**
     * The constructor is package-private, so code outside the package gets instances only from
     * getByNumber.
     */
    ExternalApiMeta(DynamicObject object) {
        this.object = object;
    }

    public static ExternalApiMeta getByNumber(String number) {
        DynamicObject object = Entities.byNumber("isc_apic_for_external_api", number);
        return object == null ? null : new ExternalApiMeta(object);
    }

    public DynamicObject getObject() {
        return object;
    }
}
