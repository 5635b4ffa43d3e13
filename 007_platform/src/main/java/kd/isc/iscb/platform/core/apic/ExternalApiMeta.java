package kd.isc.iscb.platform.core.apic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A stored external API (isc_apic_for_external_api); null when none has the number.
 */
public class ExternalApiMeta {
    private final DynamicObject object;

    ExternalApiMeta(DynamicObject object) {
        this.object = object;
    }

    public static ExternalApiMeta getByNumber(String number) {
        DynamicObject object = load("isc_apic_for_external_api", number);
        return object == null ? null : new ExternalApiMeta(object);
    }

    static DynamicObject load(String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("number", "=", number)});
    }

    public DynamicObject getObject() {
        return object;
    }
}
