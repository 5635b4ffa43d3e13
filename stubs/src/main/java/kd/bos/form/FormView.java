/*
 * Part of the form runtime stand-in: opens a bill form or a list from its metadata (the "form"
 * part of metadata/<entity>.json: plugins, listPlugins, operations, listOperations, buttons,
 * combos, attachmentPanel, operationColumns), or a plain form that only carries its parameters.
 * It creates the plug-ins, fires their events in the host's order, runs operations (save writes
 * through the ORM, then save and refresh reload and bind again) and refuses a person's operation
 * whose button is disabled or hidden or whose operation column item is locked, keeps the stack of
 * open forms whose closing calls the opener's closedCallBack, and keeps what a person would see.
 */
package kd.bos.form;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private static final Deque<FormView> OPEN = new ArrayDeque<>();

    private final FormShowParameter parameter;
    private final MainEntityType type;
    private final Map<String, Object> form;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private DataModel model;
    private DynamicObject[] rows;

    @SuppressWarnings("unchecked")
    private FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        boolean known = parameter.getFormId() != null && EntityMetadataCache.getEntityNames().contains(parameter.getFormId());
        this.type = known ? EntityMetadataCache.getDataEntityType(parameter.getFormId()) : null;
        Map<String, Object> meta = type == null ? null : type.getForm();
        this.form = meta == null ? new LinkedHashMap<>() : meta;
    }

    public static FormView top() {
        return OPEN.peek();
    }

    public static void closeAll() {
        OPEN.clear();
    }

    @SuppressWarnings("unchecked")
    public static FormView open(FormShowParameter parameter) {
        FormView view = new FormView(parameter);
        boolean list = parameter instanceof ListShowParameter;
        if (list) {
            view.rows = BusinessDataServiceHelper.load(parameter.getFormId(), null, ((ListShowParameter) parameter).getFilters());
        } else if (view.type != null) {
            BillShowParameter bill = (BillShowParameter) parameter;
            view.load(bill.getStatus() == OperationStatus.ADDNEW ? null : bill.getPkId());
        }
        boolean lookUp = list && ((ListShowParameter) parameter).isLookUp();
        for (String plugin : (List<String>) view.form.getOrDefault(list ? "listPlugins" : "plugins", new ArrayList<>())) {
            if (!lookUp) {
                view.plugins.add(create(plugin, view));
            }
        }
        OPEN.push(view);
        EventObject e = new EventObject(view);
        view.plugins.forEach(p -> p.registerListener(e));
        if (view.model != null && ((BillShowParameter) parameter).getStatus() == OperationStatus.ADDNEW) {
            view.plugins.forEach(p -> p.afterCreateNewData(e));
        }
        view.bind();
        return view;
    }

    private static AbstractFormPlugin create(String className, FormView view) {
        try {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            plugin.setView(view);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    @SuppressWarnings("unchecked")
    private void load(Object pk) {
        DynamicObject entity = pk == null ? BusinessDataServiceHelper.newDynamicObject(type.getName())
                : BusinessDataServiceHelper.loadSingle(pk, type.getName());
        if (entity == null) {
            throw new IllegalArgumentException(type.getName() + " has no bill " + pk);
        }
        model = new DataModel(entity, args -> plugins.forEach(p -> p.propertyChanged(args)));
        if (!controls.isEmpty()) {
            return;
        }
        Map<String, List<String>> opColumns = (Map<String, List<String>>) form.getOrDefault("operationColumns", new LinkedHashMap<>());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                controls.put(p.getName(), new EntryGrid(p.getName(), opColumns.getOrDefault(p.getName(), new ArrayList<>())));
            }
        }
        for (String combo : (List<String>) form.getOrDefault("combos", new ArrayList<>())) {
            controls.put(combo, new ComboEdit(combo));
        }
        String panel = (String) form.get("attachmentPanel");
        if (panel != null) {
            controls.put(panel, new AttachmentPanel(panel, type.getName(), pk));
        }
    }

    private void bind() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(e));
        for (Control c : controls.values()) {
            if (c instanceof EntryGrid) {
                ((EntryGrid) c).pack(model.getDataEntity(true).getDynamicObjectCollection(c.getKey()).size());
            }
        }
    }

    /**
     * An operation a person starts: refused when its button is disabled or hidden, or its item
     * of the focused row's operation column is locked.
     */
    @SuppressWarnings("unchecked")
    public void operate(String key) {
        for (Map.Entry<String, String> button : ((Map<String, String>) form.getOrDefault("buttons", new LinkedHashMap<>())).entrySet()) {
            if (button.getValue().equals(key) && (Boolean.FALSE.equals(enable.get(button.getKey())) || Boolean.FALSE.equals(visible.get(button.getKey())))) {
                throw new IllegalStateException(button.getKey() + " is disabled or hidden");
            }
        }
        for (Control c : controls.values()) {
            int row = model.getFocus(c.getKey());
            if (c instanceof EntryGrid && ((EntryGrid) c).isLocked(row, key)) {
                throw new IllegalStateException(key + " is locked or missing on row " + row + " of " + c.getKey());
            }
        }
        run(key);
    }

    @SuppressWarnings("unchecked")
    private void run(String key) {
        Map<String, String> ops = (Map<String, String>) form.getOrDefault(rows != null ? "listOperations" : "operations", new LinkedHashMap<>());
        String opType = ops.get(key);
        if (opType == null) {
            throw new IllegalArgumentException(parameter.getFormId() + " has no operation " + key);
        }
        AbstractOperate operate = new AbstractOperate(key, opType);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        // Save here only writes the entity through the save helper, with no operation plug-ins or
        // validators, which the host's save operation runs.
        if ("save".equals(opType)) {
            DynamicObject entity = model.getDataEntity(true);
            SaveServiceHelper.save(new DynamicObject[]{entity});
            if (parameter instanceof BillShowParameter) {
                ((BillShowParameter) parameter).setStatus(OperationStatus.EDIT);
                ((BillShowParameter) parameter).setPkId(entity.getPkValue());
            }
            Control panel = controls.get(form.get("attachmentPanel"));
            if (panel != null) {
                ((AttachmentPanel) panel).save(entity.getPkValue());
            }
        }
        if ("refresh".equals(opType) && rows != null) {
            rows = BusinessDataServiceHelper.load(parameter.getFormId(), null, ((ListShowParameter) parameter).getFilters());
        } else if ("refresh".equals(opType) || "save".equals(opType)) {
            notifications.clear();
            load(model.getDataEntity(true).getPkValue());
            bind();
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key);
        plugins.forEach(p -> p.afterDoOperation(after));
    }

    public void setValue(String field, Object value, int row) {
        model.setValue(field, value, row);
    }

    public void rowClick(String entryKey, int row) {
        model.setFocus(entryKey, row);
        ((EntryGrid) getControl(entryKey)).click(row);
    }

    public void upload(String name, byte[] content) {
        ((AttachmentPanel) getControl((String) form.get("attachmentPanel"))).upload(name, content);
    }

    public void pick(List<String> pks) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (String pk : pks) {
            DynamicObject row = null;
            for (DynamicObject r : rows) {
                if (String.valueOf(r.getPkValue()).equals(pk)) {
                    row = r;
                    break;
                }
            }
            if (row == null) {
                throw new IllegalArgumentException("the list has no row " + pk);
            }
            selected.add(new ListSelectedRow(row.getPkValue(), row.getString("number"), row.getString("name")));
        }
        close(selected);
    }

    public void close(Object returnData) {
        OPEN.remove(this);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /**
     * What a person sees of the form: its fields and entries, list rows, combos, visibility and
     * enable changes, notifications, opened URLs and the forms open above the first.
     */
    public Map<String, Object> describe() {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("form", parameter.getFormId());
        d.put("caption", parameter.getCaption());
        d.put("params", parameter.getCustomParams());
        if (parameter instanceof BillShowParameter && type != null) {
            d.put("status", ((BillShowParameter) parameter).getStatus());
        }
        if (model != null) {
            d.put("fields", values(model.getDataEntity(true), type));
        }
        if (rows != null) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject r : rows) {
                list.add(r.getPkValue() + " " + r.getString("number") + " " + r.getString("name"));
            }
            d.put("rows", list);
        }
        Map<String, Object> controlState = new LinkedHashMap<>();
        for (Control c : controls.values()) {
            if (c instanceof ComboEdit) {
                controlState.put(c.getKey(), String.valueOf(((ComboEdit) c).getComboItems()));
            } else if (c instanceof EntryGrid && !((EntryGrid) c).getRowOperations().isEmpty()) {
                controlState.put(c.getKey(), String.valueOf(((EntryGrid) c).getRowOperations()));
            } else if (c instanceof AttachmentPanel) {
                controlState.put(c.getKey(), ((AttachmentPanel) c).getAttachmentData().size() + " files");
            }
        }
        d.put("controls", controlState);
        d.put("visible", visible);
        d.put("enable", enable);
        d.put("notifications", notifications);
        d.put("urls", urls);
        List<String> stack = new ArrayList<>();
        OPEN.descendingIterator().forEachRemaining(v -> stack.add(v.parameter.getFormId()));
        d.put("open", stack);
        return d;
    }

    private static Map<String, Object> values(DynamicObject obj, IDataEntityType type) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                List<Object> entryRows = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    entryRows.add(values(row, ((EntryProp) p).getItemType()));
                }
                values.put(p.getName(), entryRows);
            } else if (p instanceof BasedataProp) {
                values.put(p.getName(), obj.get(((BasedataProp) p).getRefIdPropName()));
            } else if (!(p instanceof MulBasedataProp)) {
                Object v = obj.get(p.getName());
                values.put(p.getName(), v instanceof String || v instanceof Number || v instanceof Boolean || v == null ? v : v.toString());
            }
        }
        return values;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys.length == 0 ? new String[]{""} : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    /**
     * The message is only recorded for describe and the duration is ignored, while the host shows
     * it on the client for that long.
     */
    @Override
    public void showSuccessNotification(String message, int duration) {
        notifications.add("success: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void invokeOperation(String operateKey) {
        run(operateKey);
    }

    /**
     * Does nothing here, unlike the host's view, which sends the model's current values to the
     * client so the page shows them.
     */
    @Override
    public void updateView() {
    }

    /**
     * Does nothing here, while the host refreshes the client display of the control with this key.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * The address is only recorded for describe, while the host opens it in the client.
     */
    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    /**
     * Opens the child at once in this process and ignores its open style, while the host uses the
     * show type to open it as a modal, a new tab or a non-modal window.
     */
    @Override
    public void showForm(FormShowParameter child) {
        open(child);
    }
}
