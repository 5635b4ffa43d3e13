/*
 * Drives a two-step import from a list view. When the import operation finishes, afterDoOperation
 * opens a picker of object types, limited to a fixed set of integration resource entities and
 * tagged with the action id select_res_type. closedCallBack receives the selection and takes the
 * primary key of the first chosen row as an entity name. openImportForm then opens the
 * isc_source_convert form modally in add-new status, with that entity passed as the custom
 * parameter entity.
 */
package kd.isc.iscb.formplugin.tools.ds;

import java.util.Arrays;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;

public class DataSourceConvertListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        // Only the import operation opens the picker; every other operation gets just the base
        // handling.
        if ("import".equals(arg.getOperateKey())) {
            final List<String> list = Arrays.asList("isc_data_copy", "isc_data_copy_trigger",
                    "isc_service_flow", "isc_data_source", "isc_value_conver_rule", "isc_metadata_schema",
                    "isc_custom_function",
                    "isc_apic_by_meta_schema", "isc_apic_by_dc_schema",
                    "isc_apic_by_dc_trigger", "isc_apic_by_vc", "isc_apic_by_sf",
                    "isc_apic_for_external_api", "isc_apic_script", "isc_apic_mservice",
                    "isc_mq_subscriber", "isc_mq_publisher", "isc_mq_bill_data_pub", "isc_mq_bill_data_sub",
                    "isc_call_api_by_evt", "isc_call_api_by_timer", "isc_call_api_by_mq", "isc_data_comp");
            // The object type ids are the entity names themselves, so this filter limits the
            // picker to exactly these resource types.
            final QFilter filter = new QFilter("id", "in", list);
            FormOpener.showF7(this, "bos_objecttype", new QFilter[]{filter}, "select_res_type", false);
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        final Object data = evt.getReturnData();
        final String actionId = evt.getActionId();
        // This guards the cast below: without an action id and return data there is nothing to
        // identify or read.
        if (actionId == null || data == null) {
            return;
        }
        if ("select_res_type".equals(actionId)) {
            final ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
            if (CollectionUtils.isEmpty(rows)) {
                return;
            }
            // Only the first selected row is used, and its primary key is the entity name that the
            // import form expects.
            final ListSelectedRow row = rows.get(0);
            openImportForm((String) row.getPrimaryKeyValue());
        }
    }

    public void openImportForm(final String entityName) {
        final BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("isc_source_convert");
        // The opened form reads the chosen entity from this custom parameter.
        showParameter.setCustomParam("entity", entityName);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        // closedCallBack acts only on select_res_type, so the return from this form goes through
        // the base handling alone.
        showParameter.setCloseCallBack(new CloseCallBack(this, "importschema"));
        // The loaded template has one %s placeholder, which the next line fills with the display
        // title of the chosen entity.
        String s = ResManager.loadKDString("导入：%s", "DataSourceConvertListPlugin_0", "isc-iscb-ds-convert", new Object[0]);
        s = String.format(s, FileResourceUtil.getEntityTitle(entityName));
        showParameter.setCaption(s);
        this.getView().showForm(showParameter);
    }
}
