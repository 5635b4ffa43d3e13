/*
 * Rewrites one imported record so its references point at records already mapped in RouteMapping.
 * convert copies the map, and doConvert walks the entity's properties recursively through entries,
 * replacing single and multi base data ids found in the mapping and setting the shared changed
 * flag. setBillId and ensureUnique then finish the header. Once anything has changed, the record
 * and its entry rows get newly generated ids, the new header id is registered as a route for later
 * records, and with autoSuffix the number and name get a suffix.
 */
package kd.isc.iscb.platform.core.dts.replica;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Pair;

public class DefaultRoute implements ResourceRoute {


    protected final MainEntityType _entityType;

    protected final String _entity;

    protected final Map<String, Object> _data;

    protected final Object srcId;

    /**
     * Any remapped reference sets this flag and nothing resets it. Entry rows and the header read
     * it to decide whether they take new ids.
     */
    protected volatile boolean changed = false;

    protected final RouteMapping route;

    /**
     * 记录所有业务单据分录用到的所有主数据信息
     */
    protected final Map<String, Object> relyAllDataSource;

    /**
     * 当前处理的分录信息
     */
    protected CurrentEntryInfo currentEntry;

    /**
     * 未修改分录数据
     */
    protected List<Pair<Map<String, Object>, IDataEntityType>> noConvertEntryRow;

    /**
     * Fixed suffix for the unique fields; when it is null, each suffixed field draws its own
     * random value from generateRandValue.
     */
    private final String suffix;

    private final boolean autoSuffix;

    public DefaultRoute(final String entity, final Map<String, Object> data, final RouteMapping route,
            final String suffix,
            final boolean autoSuffix) {
        this._entity = entity;
        this._entityType = EntityMetadataCache.getDataEntityType(entity);
        this._data = data;
        this.route = route;
        // The id is removed from the caller's map itself, not from a copy, and kept in srcId for
        // setBillId and route registration.
        this.srcId = formatBillId(data.remove("id"));
        this.relyAllDataSource = new HashMap<>(16);
        this.currentEntry = new CurrentEntryInfo();
        this.noConvertEntryRow = new ArrayList<>();
        this.suffix = suffix;
        this.autoSuffix = autoSuffix;
    }

    @Override
    public ConvertResult convert() {
        // This is a shallow copy: header fields are replaced only in the copy, but entry lists and
        // their row maps are shared with _data, so changes to entries also appear in the original.
        final Map<String, Object> data = copyMap();
        doConvert(this._entityType, data);

        // Must run after doConvert, because changed is settled only once every reference has been
        // checked.
        setBillId(data);
        ensureUnique(data);
        return new ConvertResult(this.changed, data);
    }

    protected Map<String, Object> copyMap() {
        final Map<String, Object> data = new HashMap<>(this._data.size());
        data.putAll(this._data);
        return data;
    }

    protected void doConvert(final IDataEntityType entityType, final Map<String, Object> data) {
        for (final IDataEntityProperty p : entityType.getProperties()) {
            if (p instanceof MulBasedataProp) {
                convertMulBaseData(data, (MulBasedataProp) p);
            }
            else if (p instanceof BasedataProp) {
                convertBaseData(data, (BasedataProp) p);
            }
            else if (p instanceof EntryProp) {
                convertEntry(data, (EntryProp) p);
            }
        }
        // Runs at the end of every doConvert call, including the nested ones for entry rows, but
        // convertEntryId acts only at header level.
        convertEntryId();
    }

    private void convertMulBaseData(final Map<String, Object> data, final MulBasedataProp p) {
        final String name = p.getName();
        final Object value = data.get(name);
        if (value == null) {
            return;
        }

        final List<?> list = CollectionUtils.toList(value);
        final List<Object> values = new ArrayList<>(list.size());

        final String entity = p.getComplexType().getName();
        // Ids are formatted to the key type before lookup because RouteMapping compares keys with
        // equals, so a Long and a String form of the same id would not match.
        final boolean isLong = p.getComplexType().getPrimaryKey() instanceof LongProp;
        for (final Object v : list) {
            final Object src = formatId(isLong, v);
            final Object tar = this.route.getTargetValue(entity, src);
            if (tar != null) {
                this.changed = true;
                values.add(tar);
            }
            else {
                values.add(src);
            }

            // Every value is recorded whether it was mapped or not, and the target id is preferred
            // when there is one.
            recordRelyDatasourceId(p, p.getBaseEntityId(), src, tar);
        }
        data.put(name, values);
    }

    private void convertBaseData(final Map<String, Object> data, final BasedataProp p) {
        final String bdEntity;
        if (p instanceof ItemClassProp) {
            final ItemClassProp itemClassProp = (ItemClassProp) p;
            // For item class fields the referenced entity is not fixed; it is read from the
            // companion type field of the same row.
            bdEntity = D.s(data.get(itemClassProp.getTypePropName()));
        }
        else {
            bdEntity = p.getBaseEntityId();
        }
        final String propIdName = p.getRefIdPropName();
        final Object originalId = data.get(propIdName);
        final boolean isLong = p.getRefIdProp() instanceof LongProp;
        final Object src = formatId(isLong, originalId);
        final Object tar = this.route.getTargetValue(bdEntity, src);
        if (tar != null) {
            this.changed = true;
            data.put(propIdName, tar);
            // The object field is overwritten only when the row already has it, so an absent field
            // is never added.
            if (data.containsKey(p.getName())) {
                data.put(p.getName(), tar);
            }
        }
        recordRelyDatasourceId(p, bdEntity, src, tar);
    }

    private void recordRelyDatasourceId(final IBasedataField p, final String entityNumber, final Object src,
            final Object tar) {
        // Only data source references are recorded. Inside an entry the key carries the row index,
        // so field ds in row 2 becomes ds[2] and the same field in different rows does not
        // collide.
        if ("isc_data_source".equals(entityNumber)) {
            final Object id = tar == null ? src : tar;
            if (this.currentEntry.isEntry()) {
                this.relyAllDataSource.put(p.getName() + "[" + this.currentEntry.getSeq() + "]", id);
            }
            else {
                this.relyAllDataSource.put(p.getName(), id);
            }
        }
    }

    /**
     * Walks each row of the entry with the row's own item type, so entries nested inside rows are
     * handled by the same recursion.
     */
    private void convertEntry(final Map<String, Object> data, final EntryProp p) {
        final String name = p.getName();
        final List<Map<String, Object>> list = (List<Map<String, Object>>) data.get(name);
        if (!CollectionUtils.isEmpty(list)) {
            for (int i = 0; i < list.size(); i++) {
                final Map<String, Object> map = list.get(i);
                this.currentEntry.putName(name, i);
                // 遍历分录
                final IDataEntityType type = p.getItemType();
                doConvert(type, map);
                // changed covers the whole record, so once any earlier reference was remapped this
                // row gets a new id even if nothing in it changed. Rows seen before the first
                // change are parked in noConvertEntryRow.
                if (this.changed) {
                    final Object id = generateNewId();
                    map.put("id", id);
                    map.put("$id", id);
                }
                else {
                    this.noConvertEntryRow.add(new Pair<>(map, type));
                }
            }

        }
        // Leaving the entry level means references found after this entry are recorded at header
        // level.
        this.currentEntry.popName();
    }

    private void convertEntryId() {
        // Parked rows still have their old ids; if the record changed later, they get new ids
        // here, so rows before and after the first change end up alike. Running only at header
        // level keeps nested calls from acting before the whole record has been walked.
        if (!this.currentEntry.isEntry() && !this.noConvertEntryRow.isEmpty() && this.changed) {
            for (final Pair<Map<String, Object>, IDataEntityType> pair : this.noConvertEntryRow) {
                final Map<String, Object> row = pair.getA();
                final Object id = generateNewId();
                row.put("id", id);
                row.put("$id", id);
            }
        }
    }

    protected Object generateEntryId(final Map<String, Object> row, final IDataEntityType type) {
        final List<String> keyList = new ArrayList<>(this.relyAllDataSource.size());
        for (final String key : this.relyAllDataSource.keySet()) {
            keyList.add(key);
        }
        Collections.sort(keyList);
        final StringBuilder hashString = new StringBuilder();
        for (final String key : keyList) {
            hashString.append(this.relyAllDataSource.get(key)).append('\n');
        }
        hashString.append(D.s(this.srcId)).append('\n');
        hashString.append(D.s(row.get("id")));
        final Long hashid = Math.abs(Hash.mur64(hashString.toString().getBytes(StandardCharsets.UTF_8)));
        return type.getPrimaryKey() instanceof LongProp ? hashid : D.s(hashid);
    }

    /**
     * A changed record gets a new id and is registered as a route from its source id, so later
     * records that reference it are redirected. An unchanged record keeps its source id and
     * registers nothing.
     */
    protected void setBillId(final Map<String, Object> data) {
        if (this.changed) {
            final Object target = generateNewId();
            setIds(data, target);

            this.route.addRoute(this._entity, this.srcId, target);
        }
        else {
            data.put("id", this.srcId);
        }
    }

    protected Object generateHashId() {
        final List<String> keyList = new ArrayList<>(this.relyAllDataSource.size());
        for (final String key : this.relyAllDataSource.keySet()) {
            keyList.add(key);
        }
        Collections.sort(keyList);
        final StringBuilder hashString = new StringBuilder();
        for (final String key : keyList) {
            hashString.append(this.relyAllDataSource.get(key)).append('\n');
        }
        hashString.append(D.s(this.srcId));
        final Long hashid = Math.abs(Hash.mur64(hashString.toString().getBytes(StandardCharsets.UTF_8)));

        final boolean isLong = this._entityType.getProperty("id") instanceof LongProp;
        return isLong ? hashid : D.s(hashid);
    }

    public void setIds(final Map<String, Object> data, final Object target) {
        data.put("id", target);
        data.put("$id", target);
        // masterid follows id only when it is present, so records without it are not given one.
        if (data.containsKey("masterid")) {
            data.put("masterid", target);
        }
    }

    /**
     * Unchanged records keep their identity and need no suffix, and routes built with autoSuffix
     * set to false skip the suffix too.
     */
    protected void ensureUnique(final Map<String, Object> data) {
        if (!this.changed) {
            return;
        }
        if (!this.autoSuffix) {
            return;
        }
        final Set<String> fields = getUniqueFields();
        for (final String field : fields) {
            // Names in the unique set that the entity lacks give a null property and are skipped,
            // so subclasses may list fields that not every entity has.
            final DynamicProperty property = this._entityType.getProperty(field);
            if (property != null) {
                setFieldValue(data, property.getName());
            }
        }
    }

    protected Set<String> getUniqueFields() {
        final Set<String> set = new HashSet<>();
        set.add("number");
        set.add("name");
        return set;
    }

    @SuppressWarnings("unchecked")
    private void setFieldValue(final Map<String, Object> map, final String field) {
        final Object value = map.get(field);
        // With no fixed suffix, a random one is drawn on each call, so number and name get
        // different suffixes.
        final String suffix = this.suffix == null ? generateRandValue() : this.suffix;
        if (value instanceof Map) {
            final Map<String, Object> temp = (Map<String, Object>) value;
            // Every entry of a map value gets the suffix. Each part is first trimmed and cut to 45
            // characters, so " Sync job " with suffix x1 becomes "Sync job_x1".
            temp.replaceAll((k, v) -> trim(v, 45) + "_" + suffix);
        }
        else if (value != null) {
            map.put(field, trim(value, 45) + "_" + suffix);

        }
    }

    private String trim(final Object v, final int maxLength) {
        if (v == null) {
            // A null entry becomes empty, so it ends up as only the underscore and the suffix.
            return "";
        }
        String s = v.toString();
        s = s.trim();
        if (s.length() <= maxLength) {
            return s;
        }
        return s.substring(0, maxLength);
    }

    private String generateRandValue() {
        String name = Hash.mur16(UUID.randomUUID());
        final char c = name.charAt(0);
        // A first character below 'A' is shifted up by 23, so '0' becomes 'G' and '9' becomes 'P'.
        if (c < 'A') {
            name = (char) (c + 23) + name.substring(1);
        }
        return name;
    }

    private static Object formatId(final boolean isLong, final Object id) {
        return isLong ? D.l(id) : D.s(id);
    }

    private Object generateNewId() {
        final boolean isLong = this._entityType.getProperty("id") instanceof LongProp;
        return isLong ? ID.genLongId() : ID.genStringId();
    }

    private Object formatBillId(final Object id) {
        final boolean isLong = this._entityType.getProperty("id") instanceof LongProp;
        return isLong ? D.l(id) : D.s(id);
    }

}
