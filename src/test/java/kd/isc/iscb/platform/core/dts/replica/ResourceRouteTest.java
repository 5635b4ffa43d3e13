/*
 * Checks how ResourceRouteFactory handlers rewrite one exported record against a RouteMapping of
 * entity name to old and new ids; the record is given as a map carrying $entityname. The mode
 * argument selects copying, covering or trace reset, "S" is the suffix added to copied numbers and
 * names, and convert returns the rewritten data together with a changed flag. A RouteMapping is
 * shared state: converting one record can add routes that later records using the same mapping
 * pick up.
 */
package kd.isc.iscb.platform.core.dts.replica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.server.MetaType;

class ResourceRouteTest {

    /**
     * Keys and values alternate in kv, so an odd count throws; entry rows pass a null entity.
     */
    private static Map<String, Object> line(String entity, Object... kv) {
        Map<String, Object> data = new HashMap<>();
        data.put("$entityname", entity);
        for (int i = 0; i < kv.length; i += 2) {
            data.put((String) kv[i], kv[i + 1]);
        }
        return data;
    }

    /**
     * Data copy 100 refers to schemas 10 and 11 and has two mapping rows referring to conversion
     * rules 7 and 5.
     */
    private static Map<String, Object> dataCopy(String name) {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(line(null, "id", 1L, "src_field", "a", "value_conver_rule_id", 7L));
        rows.add(line(null, "id", 2L, "src_field", "b", "value_conver_rule_id", 5L));
        return line("isc_data_copy", "id", 100L, "number", "DC001", "name", name, "source_schema_id", 10L,
                "target_schema_id", 11L, "field_mapping", rows);
    }

    @Test
    @SuppressWarnings("unchecked")
    void defaultRouteReplacesMappedReferencesAndRenewsIds() {
        // Only schema 10 and rule 5 are routed; 11 and 7 must come through unchanged.
        RouteMapping route = new RouteMapping();
        route.addRoute("isc_metadata_schema", 10L, 20L);
        route.addRoute("isc_value_conver_rule", 5L, 6L);
        String longName = "n".repeat(50);
        ConvertResult result = ResourceRouteFactory.getHandler(dataCopy(longName), route, "copy", "S", null, true).convert();
        Map<String, Object> data = result.getData();
        assertTrue(result.isChanged());
        assertEquals(20L, data.get("source_schema_id"));
        assertEquals(11L, data.get("target_schema_id"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) data.get("field_mapping");
        assertEquals(7L, rows.get(0).get("value_conver_rule_id"));
        assertEquals(6L, rows.get(1).get("value_conver_rule_id"));
        for (Map<String, Object> row : rows) {
            assertNotEquals(1L, row.get("id"));
            assertNotEquals(2L, row.get("id"));
            // Each row gets a new id, and $id repeats it.
            assertEquals(row.get("id"), row.get("$id"));
        }
        assertNotEquals(100L, data.get("id"));
        // Copying records the new id of data copy 100 in the same mapping, for later records that
        // point at it.
        assertEquals(data.get("id"), route.getTargetValue("isc_data_copy", 100L));
        assertEquals("DC001_S", data.get("number"));
        // The 50-character name is cut to 45 before "_S" is added, giving 47 characters; the short
        // number just gets the suffix.
        assertEquals("n".repeat(45) + "_S", data.get("name"));

        Map<String, Object> comp = line("isc_data_comp", "id", 9L, "schemas", Arrays.asList(10, "12"));
        ConvertResult compResult = ResourceRouteFactory.getHandler(comp, route, "copy", null, null, false).convert();
        // The list holds an Integer 10 and a String "12"; both come back as Long, with 10 routed
        // to 20 and 12 kept.
        assertEquals(Arrays.asList(20L, 12L), compResult.getData().get("schemas"));
    }

    @Test
    void unmappedRecordKeepsItsIdAndCoverNeverSuffixes() {
        // With no routes nothing changes, not even the copy suffix or the id.
        ConvertResult unchanged = ResourceRouteFactory.getHandler(dataCopy("x"), new RouteMapping(), "copy", "S", null, true).convert();
        assertFalse(unchanged.isChanged());
        assertEquals(100L, unchanged.getData().get("id"));
        assertEquals("DC001", unchanged.getData().get("number"));

        RouteMapping route = new RouteMapping();
        route.addRoute("isc_metadata_schema", 11L, 21L);
        // Cover replaces the routed reference but keeps id and number, and adds no route for the
        // record itself.
        ConvertResult cover = ResourceRouteFactory.getHandler(dataCopy("x"), route, "cover", "S", null, true).convert();
        assertTrue(cover.isChanged());
        assertEquals(100L, cover.getData().get("id"));
        assertEquals(21L, cover.getData().get("target_schema_id"));
        assertEquals("DC001", cover.getData().get("number"));
        assertNull(route.getTargetValue("isc_data_copy", 100L));
    }

    @Test
    void mappedDataSourceIsReplacedByTheStoredTarget() {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject("isc_data_source");
        target.set("number", "DS_T");
        target.set("name", "目标数据源");
        SaveServiceHelper.save(new DynamicObject[]{target});
        RouteMapping route = new RouteMapping();
        route.addRoute("isc_data_source", 300L, target.getPkValue());

        // The record's id is the string "300", yet it matches the Long route key; the whole record
        // takes the stored target's number and id, while $isref and $entityname stay.
        ConvertResult result = ResourceRouteFactory.getHandler(line("isc_data_source", "id", "300", "number", "DS_S", "$isref", true),
                route, "copy", "S", null, true).convert();
        assertTrue(result.isChanged());
        assertEquals("DS_T", result.getData().get("number"));
        assertEquals(target.getPkValue(), result.getData().get("id"));
        assertEquals(true, result.getData().get("$isref"));
        assertEquals("isc_data_source", result.getData().get("$entityname"));

        // Data source 301 has no route, so it stays as it is.
        ConvertResult unmapped = ResourceRouteFactory.getHandler(line("isc_data_source", "id", 301L, "number", "DS_U"),
                route, "copy", "S", null, true).convert();
        assertFalse(unmapped.isChanged());
        assertEquals("DS_U", unmapped.getData().get("number"));
    }

    @Test
    void remappedMetaSchemaGetsItsHashIdAndRoutesLaterRecords() {
        RouteMapping route = new RouteMapping();
        route.addRoute("isc_data_source", 300L, 500L);
        // Its group 300 routes to 500, so the schema's new id becomes the hash of type, new group
        // and full_name, and the number stays.
        ConvertResult schema = ResourceRouteFactory.getHandler(line("isc_metadata_schema", "id", 10L, "group_id", 300L,
                "type", "Table", "full_name", "T_A", "number", "T_A"), route, "copy", "S", null, true).convert();
        long hashId = MetaSchemaUtil.getHashId(MetaType.Table, 500L, "T_A");
        assertEquals(hashId, schema.getData().get("id"));
        assertEquals(500L, schema.getData().get("group_id"));
        assertEquals("T_A", schema.getData().get("number"));

        // The schema conversion above added a route from 10 to hashId in the mapping, so this data
        // copy's source_schema_id follows it.
        ConvertResult copy = ResourceRouteFactory.getHandler(dataCopy("x"), route, "copy", "S", null, false).convert();
        assertEquals(hashId, copy.getData().get("source_schema_id"));
    }

    @Test
    void resetTraceOverwritesTraceFieldsAndKeepsTheId() {
        Map<String, Object> reset = new HashMap<>();
        reset.put("isv", "kd");
        reset.put("protect_level", "2");
        reset.put("source_tenant", "t1");
        // reset_trace copies every reset value onto the record and clears source_trace, which the
        // reset map leaves out; the id stays.
        ConvertResult result = ResourceRouteFactory.getHandler(line("isc_metadata_schema", "id", 10L, "isv", "old",
                "source_trace", "tr"), new RouteMapping(), "reset_trace", "S", reset, true).convert();
        assertTrue(result.isChanged());
        assertEquals(10L, result.getData().get("id"));
        assertEquals("kd", result.getData().get("isv"));
        assertEquals("2", result.getData().get("protect_level"));
        assertEquals("t1", result.getData().get("source_tenant"));
        assertNull(result.getData().get("source_trace"));
    }
}
