/*
 * Converts a metadata schema record, using DefaultRoute's reference remapping without suffixing.
 * When something has changed, the new id is not generated at random: MetaSchemaUtil.getHashId
 * derives it from the schema type, the remapped group_id and the full name, and it is registered
 * as a route. When nothing has changed, no id is written back into the result.
 */
package kd.isc.iscb.platform.core.dts.replica;

import java.util.Map;

import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;

public class MetaSchemaRoute extends DefaultRoute {


    public MetaSchemaRoute(final Map<String, Object> data, final RouteMapping route, final String suffix) {
        super("isc_metadata_schema", data, route, suffix, false);
    }

    @Override
    protected void setBillId(final Map<String, Object> data) {
        if (this.changed) {
            final Long metaId = getHashId(data);
            setIds(data, metaId);

            this.route.addRoute(this._entity, this.srcId, metaId);
        }
    }

    /**
     * 获取元数据的hashId
     *
     * @param data
     *            新的元数据数据
     * @return hashId
     */
    private Long getHashId(final Map<String, Object> data) {
        // group_id is read from the converted map, so the id reflects the remapped data source,
        // while type and full_name come from the imported data.
        final long newDataSourceId = D.l(data.get("group_id"));
        final String type = D.s(this._data.get("type"));
        final String fullName = D.s(this._data.get("full_name"));
        return MetaSchemaUtil.getHashId(MetaType.valueOf(type), newDataSourceId, fullName);
    }

    @Override
    public void ensureUnique(final Map<String, Object> data) {
        // ignore
    }

}
