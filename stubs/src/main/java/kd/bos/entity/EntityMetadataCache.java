/*
 * Stand-in for the host platform's metadata cache: one JSON file per entity on the classpath,
 * metadata/<entity>.json, with caption, table, pk (long or string), fields, entries and form.
 * A field is a type name, or an object with type, column, base (basedata entity), refId and
 * typeProp, and a simple field's default; the column defaults to F plus the upper-case name.
 */
package kd.bos.entity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, EntityMetadataCache::read);
    }

    public static TreeSet<String> getEntityNames() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                File[] files = new File(dirs.nextElement().toURI()).listFiles((d, n) -> n.endsWith(".json"));
                for (File f : files == null ? new File[0] : files) {
                    names.add(f.getName().substring(0, f.getName().length() - 5));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType read(String entity) {
        Map<String, Object> meta;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata of entity " + entity);
            }
            meta = MAPPER.readValue(in, Map.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        MainEntityType type = new MainEntityType(entity, (String) meta.get("table"), pk("id", "FID", meta),
                (String) meta.get("caption"), (Map<String, Object>) meta.get("form"));
        addFields(type, (Map<String, Object>) meta.get("fields"));
        Map<String, Map<String, Object>> entries = (Map<String, Map<String, Object>>) meta.get("entries");
        if (entries != null) {
            entries.forEach((name, entry) -> {
                EntryType item = new EntryType(name, (String) entry.get("table"), pk("id", "FENTRYID", entry));
                item.addProperty(new DynamicProperty("seq", "FSEQ", "int"));
                addFields(item, (Map<String, Object>) entry.get("fields"));
                type.addProperty(new EntryProp(name, item));
            });
        }
        return type;
    }

    private static DynamicProperty pk(String name, String column, Map<String, Object> meta) {
        return "string".equals(meta.get("pk")) ? new DynamicProperty(name, column, "string") : new LongProp(name, column);
    }

    @SuppressWarnings("unchecked")
    private static void addFields(EntryType type, Map<String, Object> fields) {
        if (fields == null) {
            return;
        }
        fields.forEach((name, spec) -> {
            Map<String, Object> f = spec instanceof Map ? (Map<String, Object>) spec : Map.of("type", spec);
            String kind = (String) f.get("type");
            String column = (String) f.getOrDefault("column", "F" + name.toUpperCase());
            String refId = (String) f.getOrDefault("refId", name + "_id");
            switch (kind) {
                case "long":
                    type.addProperty(new LongProp(name, column));
                    break;
                case "basedata":
                    type.addProperty(new BasedataProp(name, column, (String) f.get("base"), refId));
                    break;
                case "itemclass":
                    type.addProperty(new ItemClassProp(name, column, refId, (String) f.get("typeProp")));
                    break;
                case "mulbasedata":
                    type.addProperty(new MulBasedataProp(name, column, (String) f.get("base")));
                    break;
                default:
                    DynamicProperty simple = new DynamicProperty(name, column, kind);
                    simple.setDefaultValue(f.get("default"));
                    type.addProperty(simple);
            }
        });
    }
}
