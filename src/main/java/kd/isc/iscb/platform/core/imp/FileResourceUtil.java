package kd.isc.iscb.platform.core.imp;

import kd.bos.servicehelper.MetadataServiceHelper;

public class FileResourceUtil {

    /**
     * The caption of the entity, as its metadata gives it.
     */
    public static String getEntityTitle(String entity) {
        return MetadataServiceHelper.getDataEntityType(entity).getCaption();
    }
}
