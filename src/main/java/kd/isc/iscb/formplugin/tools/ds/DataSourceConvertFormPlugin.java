/*
 * Drives a form that takes uploaded resource files through parsing, data-source conversion and
 * regeneration as .dts files. A string progress field decides, on each bind, which buttons and
 * panels are shown or enabled. Saving a READY bill moves it to PARSING. Parse and convert each
 * start a background job owned by the bill id, or reopen one that already exists, and refresh the
 * form when the job dialog closes. Generating reads the resource rows from the ISCB database and
 * hands them back as downloads: one file per attachment, or a single zip when there are more than
 * three.
 */
package kd.isc.iscb.formplugin.tools.ds;

import static java.util.Collections.singletonList;
import static kd.isc.iscb.util.dt.D.e;
import static kd.isc.iscb.util.dt.D.l;
import static kd.isc.iscb.util.dt.D.s;
import static kd.isc.iscb.util.dt.D.x;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.dts.replica.ConvertMode;
import kd.isc.iscb.platform.core.dts.route.DataSourceConvertJob;
import kd.isc.iscb.platform.core.dts.route.DtsFileResourceParseJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.platform.core.util.ZipUtils;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * Also listens for row clicks on the ref_resources grid, which remember the selected row in the
 * page cache, and for attachment uploads, which re-check whether saving is allowed.
 */
public class DataSourceConvertFormPlugin extends AbstractFormPlugin implements RowClickEventListener, UploadListener {
	private static Log logger = LogFactory.getLog(DataSourceConvertFormPlugin.class);
	private static final String RES_TYPE = "res_type";
	private static final String BILLNO = "billno";
	private static final String REF_RESOURCES = "ref_resources";
	private static final String BTN_REF_RES_DIFF_COMP = "btn_ref_res_diff_comp";
	private static final String BTN_REF_RES_STACKTRACE = "btn_ref_res_stacktrace";
	private static final String BTN_MAIN_RES_DIFF_COMP = "btn_main_res_diff_comp";
	private static final String PROGRESS = "progress";
	/**
	 * Progress values kept in the progress field; PARSED and CONVERTED are also passed as callback
	 * action ids to the job dialogs, which is how closedCallBack knows to refresh.
	 */
	public static final String READY = "READY";
	public static final String PARSED = "PARSED";
	public static final String CONVERTING = "CONVERTING";
	public static final String CONVERTED = "CONVERTED";

	private static final String PARSING = "PARSING";
	/**
	 * Per-resource table read by the diff, stack trace and file generation code; its rows are
	 * matched by fentryid or joined to the file table by fres_pk.
	 */
	public static final String T_ISCB_DTS_CONV_RRS_2 = "t_iscb_dts_conv_rrs2";

	/**
	 * Fills the mode combo for a new bill; beforeBindData fills it again, so reopened bills get
	 * the same item list.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setComboEdit();
	}

	/**
	 * 根据环境设置正确的下拉框值
	 */
	private void setComboEdit() {
		// reset_trace is offered only when the current tenant equals one of three fixed tenant
		// ids; every other tenant sees only cover and copy.
		String tenantId = RequestContext.get().getTenantId();
		boolean isDev = "tenant_devother_dev".equals(tenantId)
				|| "tenant_devother_test".equals(tenantId)
				|| "tenant_patchother_test".equals(tenantId);
		ComboEdit fieldCombo = this.getControl("mode");
		List<ComboItem> items = new ArrayList<>(2);
		String cover = ResManager.loadKDString("覆盖", "DataSourceConvertFormPlugin_14", "isc-iscb-ds-convert", new Object[0]);
		String copy = ResManager.loadKDString("复制", "DataSourceConvertFormPlugin_15", "isc-iscb-ds-convert", new Object[0]);
		items.add(new ComboItem(new LocaleString(cover), "cover"));
		items.add(new ComboItem(new LocaleString(copy), "copy"));
		if (isDev) {
			String reset_trace = ResManager.loadKDString("重置追溯信息", "DataSourceConvertFormPlugin_16", "isc-iscb-ds-convert", new Object[0]);
			ComboItem reset_trace_cm = new ComboItem(new LocaleString(reset_trace), "reset_trace");
			items.add(reset_trace_cm);
		}
		// Replaces the combo's items wholesale, so the list is exactly cover, copy and, for those
		// tenants, reset_trace.
		fieldCombo.setComboItems(items);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		setResType();
		setBillNo();
		// All button and panel states below derive from this single value, so a progress change
		// only shows up after the next bind, such as the refresh run from closedCallBack.
		String progress = s(getModel().getValue(PROGRESS));


		setButtonSave(progress);
		setButtonParse(progress);
		setButtonConvert(progress);
		setButtonGenerateFile(progress);
		setVisibleByState(progress);
		// Runs after setButtonSave, which only sets visibility; this decides whether the visible
		// save button is also enabled.
		setSaveByResIsEmpty();
		setComboEdit();
	}

	private void setResType() {
		// Only an unset res_type is filled, from the entity custom parameter the form was opened
		// with, so a saved bill keeps its stored type.
		Object resType = s(getModel().getValue(RES_TYPE));
		if (resType == null) {
			String entity = (String) this.getView().getFormShowParameter().getCustomParam("entity");
			getModel().setValue(RES_TYPE, entity);
		}
	}

	private void setBillNo() {
		Object billNo = s(getModel().getValue(BILLNO));
		if (billNo == null) {
			// The generated bill number is a hash of a random UUID; it later appears in job titles
			// and as the prefix of the zip file name.
			getModel().setValue(BILLNO, Hash.mur32(UUID.randomUUID().toString()));
		}

	}

	private void setButtonSave(String progress) {
		// READY marks a bill that has not been saved yet: only then is the save bar shown and the
		// resource panels hidden.
		boolean ready = READY.equals(progress);
		//新建开始时显示保存
		getView().setVisible(ready, "bar_save");

		//非新建状态时显示资源列表
		getView().setVisible(!ready, "data_source_entry_flex", "advconap2", "advconap", "out_attachment");

		// Checked after the general visibility above so it wins: in reset_trace mode the mapping
		// grid stays hidden whatever the progress, matching checkMapping, which skips the mapping
		// check for that mode.
		if (ConvertMode.reset_trace.name().equals(s(getModel().getValue("mode")))) {
			this.getView().setVisible(Boolean.FALSE, "data_source_entry_flex");
		}
	}

	/**
	 * 设置 解析按钮
	 * 设置调整目标追溯信息字段
	 */
	private void setButtonParse(String progress) {
		// Parse, mode and the trace fields are editable only while PARSING or PARSED; from
		// CONVERTING on, the mode is frozen.
		boolean isParseable = PARSING.equals(progress) || PARSED.equals(progress);
		getView().setEnable(isParseable,"btn_parse","mode", "isv", "protect_level", "source_tenant", "source_trace");

		// The four trace-reset fields are visible only in reset_trace mode; their values reach the
		// convert job through getResetInfo.
		boolean showTraceInfo = ConvertMode.reset_trace.name().equals(getModel().getValue("mode"));
		//调整追溯信息 字段，如果条件成立就显示
		getView().setVisible(showTraceInfo, "isv", "protect_level", "source_tenant", "source_trace");
	}

	/**
	 * 设置转换按钮
	 * 判断执行转换按钮，设置分录列表
	 */
	private void setButtonConvert(String progress) {
		// Convert stays enabled during CONVERTING; pressing it then finds the existing job by
		// owner id in startConvertResource and reopens it instead of starting another.
		boolean isConvertable = PARSED.equals(progress) || CONVERTING.equals(progress);
		getView().setEnable(isConvertable, "btn_convert");

		if(isConvertable){
			// Shown for 3000 ms on every bind while conversion is possible.
			String s = ResManager.loadKDString("请检查资源文件数据，确认后再点击“执行转换”。", "DataSourceConvertFormPlugin_13", "isc-iscb-ds-convert", new Object[0]);
			getView().showSuccessNotification(s,3000);
		}

		EntryGrid entryGrid = this.getControl("data_source_entry");
		// The listener captures isConvertable, so the operation column buttons in every
		// data_source_entry row are locked unless the bill is PARSED or CONVERTING.
		entryGrid.addPackageDataListener(new Consumer<PackageDataEvent>() {
			@Override
			public void accept(PackageDataEvent e) {
				if(e.getSource() instanceof OperationColumn){
					List<OperationColItem> operationColItems = (List<OperationColItem>)e.getFormatValue();
					for(final OperationColItem i:operationColItems) {
						i.setLocked(!isConvertable);
					}
				}
			}
		});
	}

	private void setButtonGenerateFile(String progress) {
		// Regenerating files makes sense only once conversion is finished, so the button appears
		// only in CONVERTED.
		getView().setVisible(CONVERTED.equals(progress),"btn_generate_file");
	}


	private void setVisibleByState(String progress) {
		// Diff buttons appear once resources exist in parsed form, that is in PARSED, CONVERTING
		// or CONVERTED.
		getView().setVisible(PARSED.equals(progress) || CONVERTING.equals(progress)|| CONVERTED.equals(progress), BTN_REF_RES_DIFF_COMP, BTN_MAIN_RES_DIFF_COMP);
		getView().setVisible((!CONVERTING.equals(progress)) && !(CONVERTED.equals(progress)));
	}

	//无附件时，不能保存。
	private void setSaveByResIsEmpty() {
		// Save is enabled only while the attachment panel holds at least one file; afterUpload
		// calls this again after each upload.
		AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
		List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
		getView().setEnable(!list.isEmpty(), "bar_save");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operationKey = operate.getOperateKey();
		// Switching a READY bill to PARSING before the save runs means the stored record already
		// has the new state, and the next bind enables parsing and hides the save bar.
		if ("save".equals(operationKey) && READY.equals(s(getModel().getValue(PROGRESS)))) {
			getModel().setValue(PROGRESS, PARSING);
		}
		if ("convert".equals(operationKey)) {
			String mode = s(getModel().getValue("mode"));
			// A convert without a mode is cancelled with a tip before any mapping is checked.
			if (StringUtil.isEmpty(mode)) {
				String tips = ResManager.loadKDString("请选择转换模式", "DataSourceConvertFormPlugin_17", "isc-iscb-ds-convert", new Object[0]);
				getView().showTipNotification(tips);
				args.setCancel(true);
				return;
			}
			//复制模式下未配置映射时，以源数据源作为目标数据源后重新执行转换
			if (ConvertMode.copy == ConvertMode.valueOf(mode) && !dataSourceEmpty() && !dataSourceHasConfig()) {
				// Copy mode with entries but no target on any row: each source becomes its own
				// target, this run is cancelled and the operation invoked again; on that second
				// pass dataSourceHasConfig is true, so it goes to checkMapping, which then passes.
				// valueOf throws if mode is not a ConvertMode constant name.
				copyDataSourceSrcToTar();
				args.setCancel(true);
				getView().invokeOperation(operationKey);
			} else if (!dataSourceEmpty()) {
				// An empty mapping grid skips the check, so convert proceeds with nothing to map.
				checkMapping(args);
			}
		}
	}

	private void copyDataSourceSrcToTar() {
		DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("data_source_entry");
		for (DynamicObject obj : entries) {
			obj.set("tar_pk", obj.get("src_pk"));
			obj.set("tar_number", obj.get("src_number"));
			obj.set("tar_name", obj.get("src_name"));
		}
		// Values were set directly on the entry objects, so the grid is refreshed to show them.
		getView().updateView("data_source_entry");
	}

	/**
	 * True as soon as any row has a target pk; rows with targets null and 7 give true.
	 */
	private boolean dataSourceHasConfig() {
		DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("data_source_entry");
		for (DynamicObject obj : entries) {
			Object tarPk = obj.get("tar_pk");
			if(s(tarPk) !=null){
				return true;
			}
		}
		return false;
	}

	private boolean dataSourceEmpty() {
		DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("data_source_entry");
		return entries.isEmpty();
	}

	private void checkMapping(BeforeDoOperationEventArgs args) {
		//覆盖/清空追溯信息 模式下不需要配置数据源
		if(ConvertMode.reset_trace.name().equals(s(getModel().getValue("mode")))){
			// reset_trace needs no mapping, so the check is skipped.
			return;
		}
		// Passes as soon as one row has both source and target set; e.g. rows (src 1, tar none)
		// and (src 2, tar 7) pass because of the second row. Only when no row qualifies is the
		// operation cancelled with a tip.
		DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("data_source_entry");
		for (DynamicObject obj : entries) {
			Object srcPk = obj.get("src_pk");
			Object tarPk = obj.get("tar_pk");
			if (s(srcPk) != null && s(tarPk) != null) {
				return;
			}
		}

		String s = ResManager.loadKDString("没有配置数据源映射关系，无需转换。", "DataSourceConvertFormPlugin_12", "isc-iscb-ds-convert", new Object[0]);
		getView().showTipNotification(s);
		args.setCancel(true);
	}

	/**
	 * Dispatches on the operation key after it has run; change_ds opens a data source picker whose
	 * selection comes back to closedCallBack under change_ds_callback.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("parse".equals(e.getOperateKey())) {
			startParsingFiles();
		} else if ("change_ds".equals(e.getOperateKey())) {
			FormOpener.showF7(this, "isc_data_source", "change_ds_callback", false);
		} else if ("reset_ds".equals(e.getOperateKey())) {
			resetDataSourceMapping();
		} else if ("convert".equals(e.getOperateKey())) {
			startConvertResource();
		} else if ("view_ref_res_error".equals(e.getOperateKey())) {
			showStackTrace(REF_RESOURCES, T_ISCB_DTS_CONV_RRS_2);
		} else if ("ref_res_diff_comp".equals(e.getOperateKey())) {
			showDiffComp(REF_RESOURCES, T_ISCB_DTS_CONV_RRS_2);
		} else if ("generate_file".equals(e.getOperateKey())) {
			generateFile();
		}
	}

	/**
	 * Needs a row index stored by entryRowClick for this grid; a negative index is rejected with a
	 * business error.
	 */
	private void showDiffComp(String entryKey, String table) {
		int row = D.i(getPageCache().get(entryKey));
		if (row < 0) {
			String s = ResManager.loadKDString("请至少选择一行", "DataSourceConvertFormPlugin_9", "isc-iscb-ds-convert", new Object[0]);
			throw new IscBizException(s);
		}
		long entryId = l(getModel().getEntryRowEntity(entryKey, row).get("id"));
		// The table name comes from a constant; only the entry id is bound, as a BIGINT.
		String sql = "SELECT fcontent,fnew_content,ftype FROM " + table + " WHERE fentryid = ?";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			DataRow data = DbUtil.executeRow(cn, sql, singletonList(entryId), singletonList(Types.BIGINT));
			// Both columns hold JSON text, parsed into maps for the old/new side-by-side view;
			// ftype names the entity the viewer renders them as.
			Map<String, Object> res = (Map<String, Object>) Script.parseJson(data.get("fcontent"));
			Map<String, Object> newRes = (Map<String, Object>) Script.parseJson(data.get("fnew_content"));
			String entity = s(data.get("ftype"));
			String s = ResManager.loadKDString("原始资源（旧）", "DataSourceConvertFormPlugin_10", "isc-iscb-ds-convert", new Object[0]);
			String s1 = ResManager.loadKDString("转换资源（新）", "DataSourceConvertFormPlugin_11", "isc-iscb-ds-convert", new Object[0]);
			FormOpener.showDiffComp(this, entity, res, s, newRes, s1);
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * Reads the same cached row as showDiffComp; the stack trace button is made visible only for
	 * FAILED rows in entryRowClick.
	 */
	private void showStackTrace(String entryKey, String table) {
		int row = D.i(getPageCache().get(entryKey));
		long entryId = l(getModel().getEntryRowEntity(entryKey, row).get("id"));
		String sql = "SELECT fstack_trace FROM " + table + " WHERE fentryid = ?";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			String stacktrace = (String) DbUtil.executeScalar(cn, sql, singletonList(entryId), singletonList(Types.BIGINT));
			String s = ResManager.loadKDString("错误信息", "DataSourceConvertFormPlugin_8", "isc-iscb-ds-convert", new Object[0]);
			FormOpener.showInfo(this.getView(), stacktrace, s);
		} finally {
			DbUtil.close(cn);
		}

	}

	private void generateFile() {
		// Bills with status Z read their single file id and name from t_iscb_dts_conv_res_file;
		// every other status builds files from the uploaded attachments.
		String billstatus = s(getModel().getValue("billstatus"));
		if ("Z".equals(billstatus)) {
			generateFileFromDatabase();
		} else {
			generateFileFromAttachment();
		}
	}

	private void generateFileFromDatabase() {
		String sql = "select ffile, ffileid from t_iscb_dts_conv_res_file WHERE fid=?";
		List<Object> values = Collections.singletonList(getModel().getValue("id"));
		List<Integer> types = Collections.singletonList(Types.BIGINT);
		Connection cn = TX.getConnection("ISCB", true);
		String fileId = "";
		String filename = "";
		try {
			// Only the first matching row is used; no rows raises a business error that passes
			// through the catch block.
			List<DataRow> dataRows = DbUtil.executeList(cn, sql, values, types);
			if (dataRows.isEmpty()) {
				String s = ResManager.loadKDString("数据错误，没有找到资源对应的文件信息", "DataSourceConvertFormPlugin_7", "isc-iscb-ds-convert", new Object[0]);
				throw new IscBizException(s);
			}
			fileId = s(dataRows.get(0).get("ffileid"));
			filename = s(dataRows.get(0).get("ffile"));
		} catch (Exception e) {
			throw e(e);
		} finally {
			DbUtil.close(cn);
		}
		// Runs after the lookup connection is closed; doGenerate opens its own connections.
		doGenerate(filename, fileId);
	}

	private void generateFileFromAttachment() {
		Object id = getModel().getValue("id");
		List<Map<String, Object>> files = AttachmentUtil.getAttachmentList("isc_source_convert", id);
		if (files.isEmpty()) {
			String s = ResManager.loadKDString("上传的附件为空，无法获取文件名生成文件。", "DataSourceConvertFormPlugin_5", "isc-iscb-ds-convert", new Object[0]);
			getView().showErrorNotification(s);
		}
		// Up to three attachments each open their own download URL; four or more are written to
		// temp files and sent as one zip.
		if (files.size() <= 3) {
			download(files);
		} else {
			downloadZip(files);
		}
	}

	private void downloadZip(List<Map<String, Object>> files) {
		// The zip is built under downloads/temp in the server process's user home directory.
		String zipPath = System.getProperty("user.home") + File.separator + "downloads" + File.separator + "temp";
		List<String> filesTemp = new ArrayList<>(files.size());
		for (Map<String, Object> file : files) {
			String oldFileName = s(file.get("name"));
			// The localized pattern takes the original name and the .dts suffix; with the default
			// text, an attachment named orders becomes 新_orders.dts.
			String prefix = ResManager.loadKDString("新_%1$s%2$s", "DataSourceConvertFormPlugin_6", "isc-iscb-ds-convert", new Object[0]);
			String newFileName = String.format(prefix, oldFileName, ".dts");
			// srcAttachId is the value matched against ffileid in the resource and file tables.
			String fileId = s(file.get("srcAttachId"));
			String tempFilePath = FileUtil.getLocalPath(newFileName, "");
			doGenerateWriteTempFile(tempFilePath, fileId);
			filesTemp.add(tempFilePath);
		}
		InputStream in = null;
		String path = null;
		try {
			path = ZipUtils.compressFile(filesTemp, zipPath, zipFileName());
			FileUtil.checkFilePath(path);
			in = new FileInputStream(path);
			// The download name is the zip's file name after the last separator, and the cached
			// URL lasts 30 minutes, i.e. 1800 seconds.
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(path.substring(path.lastIndexOf(File.separator) + 1), in, (int) TimeUnit.MINUTES.toSeconds(30));
			this.getView().openUrl(url);
		} catch (Exception e) {
			logger.error("数据源切换，生成压缩zip文件失败，原因：", e);
			String s = ResManager.loadKDString("导出失败，原因：%s", "DataSourceConvertFormPlugin_4", "isc-iscb-ds-convert", new Object[0]);
			throw new IscBizException(String.format(s, StringUtil.getCascadeMessage(e)), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error("数据源切换，关闭文件输入流失败，原因：", e);
				}
			}
			// Temp .dts files and the zip are deleted in finally, whether or not the export
			// succeeded.
			filesTemp.forEach(FileUtil::delete);
			FileUtil.delete(path);
		}
	}

	private void download(List<Map<String, Object>> files) {
		for (Map<String, Object> file : files) {
			String oldFileName = s(file.get("name"));
			String prefix = ResManager.loadKDString("新_%1$s%2$s", "DataSourceConvertFormPlugin_6", "isc-iscb-ds-convert", new Object[0]);
			String newFileName = String.format(prefix, oldFileName, ".dts");
			String fileId = s(file.get("srcAttachId"));
			doGenerate(newFileName, fileId);
		}
	}

	private String zipFileName() {
		// The name is the bill number, an underscore and the current local time as
		// yyyyMMdd-HHmmss, so repeated exports a second or more apart get distinct names.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
		String date = df.format(new Date());
		return s(getModel().getValue(BILLNO)) + '_' + date;
	}

	private void doGenerate(String filename, String fileId) {
		// Must run before writeResources: it marks redundant data source resources
		// fis_need='false', which writeResources' query then excludes.
		checkDatasourceAndFixIt(fileId);
		// The whole file is built in memory, then handed to the temp file cache with a 30-minute
		// lifetime and opened as a URL.
		try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			writeResources(output, fileId);
			try (InputStream input = new ByteArrayInputStream(output.toByteArray())) {
				String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(filename, input, (int) TimeUnit.MINUTES.toSeconds(30));
				this.getView().openUrl(urls);
			}
		} catch (Exception e) {
			String s = ResManager.loadKDString("导出失败，原因：%s", "DataSourceConvertFormPlugin_4", "isc-iscb-ds-convert", new Object[0]);
			s = String.format(s, StringUtil.getCascadeMessage(e));
			throw new IscBizException(s, e);
		}
	}

	/**
	 * Same steps as doGenerate but writes to a local temp file for later zipping.
	 */
	private void doGenerateWriteTempFile(String tempFilePath, String fileId) {
		checkDatasourceAndFixIt(fileId);
		FileUtil.checkFilePath(tempFilePath);
		// 1 << 19 gives a 524288-byte (512 KiB) output buffer.
		try (final OutputStream output = new BufferedOutputStream(new FileOutputStream(tempFilePath), (1 << 19))) {
			writeResources(output, fileId);
		} catch (Exception e) {
			String s = ResManager.loadKDString("导出失败，原因：%s", "DataSourceConvertFormPlugin_4", "isc-iscb-ds-convert", new Object[0]);
			s = String.format(s, StringUtil.getCascadeMessage(e));
			throw new IscBizException(s, e);
		}
	}

	private void writeResources(OutputStream output, String fileId) {
		long id = l(getModel().getValue("id"));
		// Joins resources to the file table by fres_pk, keeps only rows still marked
		// fis_need='true' for this bill and file id, and orders by fseq so resources come out in
		// the file's order.
		String sql = "SELECT res.ftype, res.fcontent, res.fnew_content, res.fstate, f.fisref FROM " +
				"t_iscb_dts_conv_rrs2 res, t_iscb_dts_conv_res_file f " +
				"where res.fres_pk = f.fres_pk and f.fis_need='true' and res.fid = ? and f.ffileid = ? order by f.fseq";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			List<Object> values = Arrays.asList(id, fileId);
			List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR);
			List<DataRow> dataRows = DbUtil.executeList(cn, sql, values, types);
			// Adds $isref to each row's content in place before anything is written.
			checkIsrefAndFixIt(dataRows);
			for (DataRow row : dataRows) {
				String state = s(row.get("fstate"));
				String s;
				// SUCCESS rows contribute their converted content and any other state the
				// original; each resource becomes one UTF-8 line ending in a newline.
				if ("SUCCESS".equals(state)) {
					s = s(row.get("fnew_content"));
				} else {
					s = s(row.get("fcontent"));
				}
				output.write(s.getBytes(StandardCharsets.UTF_8));
				output.write('\n');
			}
		} catch (Exception e) {
			throw e(e);
		} finally {
			DbUtil.close(cn);
		}
	}

	//将fisref写入资源内容的$isref
	private void checkIsrefAndFixIt(List<DataRow> dataRows) {
		// Picks the same column writeResources will later write, by the same SUCCESS rule, so the
		// written content always carries $isref taken from the file table's fisref.
		for (DataRow row : dataRows) {
			String state = s(row.get("fstate"));
			String content = "SUCCESS".equals(state) ? s(row.get("fnew_content")) : s(row.get("fcontent"));
			Map<String, Object> contentData = Json.toObject(content);
			contentData.put("$isref", x(row.get("fisref")));
			content = Json.toString(contentData);
			if ("SUCCESS".equals(state)) {
				row.setValue(row.getFieldIndex("fnew_content"), content);
			} else {
				row.setValue(row.getFieldIndex("fcontent"), content);
			}
		}
	}

	/**
	 * Considers only isc_data_source resources of this bill that belong to the given file id.
	 */
	private void checkDatasourceAndFixIt(String fileId) {
		long id = l(getModel().getValue("id"));
		String sql = "select f.fentryid, res.fres_pk, res.fnew_res_pk, res.fstate from t_iscb_dts_conv_rrs2 res, t_iscb_dts_conv_res_file f " +
				"where f.fres_pk=res.fres_pk and f.ftype='isc_data_source' and f.ffileid=? and res.fid=?";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			List<Object> values = Arrays.asList(fileId, id);
			List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT);
			List<DataRow> dataRows = DbUtil.executeList(cn, sql, values, types);
			List<Long> successResPk = new ArrayList<>();
			List<DataRow> omittedRes = new ArrayList<>();

			classify(dataRows, successResPk, omittedRes);

			List<Long> omittedEntryIds = new ArrayList<>(16);
			for (DataRow row : omittedRes) {
				// An OMITTED data source is dropped when its own pk equals the new pk produced by
				// a SUCCESS conversion in the same file; e.g. source 10 converted to new pk 20,
				// plus an omitted row with pk 20, flags the omitted row's entry so the file holds
				// one copy.
				if (successResPk.contains(l(row.get("fres_pk")))) {
					omittedEntryIds.add(l(row.get("fentryid")));
				}
			}
			if (!omittedEntryIds.isEmpty()) {
				omitFileRes(omittedEntryIds);
			}
		} catch (Exception e) {
			throw e(e);
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * Fills the two caller-supplied lists; rows in any state other than SUCCESS or OMITTED are
	 * ignored.
	 */
	private void classify(List<DataRow> dataRows, List<Long> successResPk, List<DataRow> omittedRes) {
		for (DataRow row : dataRows) {
			String state = s(row.get("fstate"));
			if (state.equals("SUCCESS")) {
				successResPk.add(l(row.get("fnew_res_pk")));
			} else if (state.equals("OMITTED")) {
				omittedRes.add(row);
			}
		}
	}

	private void omitFileRes(List<Long> omittedEntryIds) {
		// One bound ? per id; three ids give IN (?,?,?), every value typed BIGINT.
		List<String> placeholders = new ArrayList<>(omittedEntryIds.size());
		List<Object> values = new ArrayList<>(omittedEntryIds.size());
		List<Integer> types = new ArrayList<>(omittedEntryIds.size());
		for (Long entryid : omittedEntryIds) {
			placeholders.add("?");
			values.add(entryid);
			types.add(Types.BIGINT);
		}
		String placeholder = String.join(",", placeholders);
		String sql = "UPDATE t_iscb_dts_conv_res_file SET fis_need='false' WHERE fentryid in (" + placeholder + ')';
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		((EntryGrid) this.getView().getControl(REF_RESOURCES)).addRowClickListener(this);
		// Upload events let setSaveByResIsEmpty re-enable save as soon as a file arrives.
		AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
		attachmentPanel.addUploadListener(this);
	}

	/**
	 * Row clicks come only from the ref_resources grid registered in registerListener.
	 */
	@Override
	public void entryRowClick(RowClickEvent e) {
		EntryGrid entryGrid = (EntryGrid) e.getSource();
		int row = e.getRow();
		String entryKey = entryGrid.getKey();
		// Stored as text under the grid key so showDiffComp and showStackTrace, run later by
		// separate operations, can read the selected row back.
		getPageCache().put(entryKey, String.valueOf(row));
		getView().setVisible(isFailed(entryKey, row), BTN_REF_RES_STACKTRACE);
		getView().setVisible(isConverted(entryKey, row), BTN_REF_RES_DIFF_COMP);
	}

	private Boolean isConverted(String entryKey, int row) {
		// Row -1 counts as converted, so the diff button stays visible; other rows need state
		// SUCCESS or FAILED.
		if (row == -1) return Boolean.TRUE;
		String state = s(getModel().getValue("ref_state", row));
		return "SUCCESS".equals(state) || "FAILED".equals(state);
	}

	/**
	 * Compares the raw ref_state value; only FAILED rows show the stack trace button.
	 */
	private boolean isFailed(String entryKey, int row) {
		return "FAILED".equals(getModel().getValue("ref_state", row));
	}

	/**
	 * Clears only the target side of the mapping; the source fields stay as parsed.
	 */
	private void resetDataSourceMapping() {
		getModel().setValue("tar_pk", null);
		getModel().setValue("tar_number", null);
		getModel().setValue("tar_name", null);
	}

	private void startParsingFiles() {
		IDataModel m = getModel();
		long id = l(m.getValue("id"));
		// A job already owned by this bill id is reopened rather than started twice; either way
		// PARSED comes back as the close action and triggers a refresh.
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(id);
		if (jobs.isEmpty()) {
			String s = ResManager.loadKDString("资源解析，批号：%s", "DataSourceConvertFormPlugin_3", "isc-iscb-ds-convert", new Object[0]);
			s = String.format(s, m.getValue(BILLNO));
			Job job = new DtsFileResourceParseJob(id, s);
			FormOpener.startJob(this, job, PARSED);
		} else {
			JobInfo jobInfo = jobs.get(0);
			FormOpener.reopenJob(this, jobInfo.getId(), jobInfo.getTitle(), PARSED);
		}
		// Mode is locked once parsing is launched.
		getView().setEnable(Boolean.FALSE, "mode");
	}

	private void startConvertResource() {
		IDataModel m = getModel();
		long id = l(m.getValue("id"));
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(id);
		if (jobs.isEmpty()) {
			// Job input is serialized to JSON: bill id, mode, the trace-reset values and the
			// auto_suffix flag.
			Map<String, Object> paramMap = new HashMap<>(4);
			paramMap.put("id", id);
			paramMap.put("mode", m.getValue("mode"));
			paramMap.put("resetInfo", getResetInfo());
			//自动重命名
			paramMap.put("autoSuffix", x(m.getValue("auto_suffix")));
			String s = ResManager.loadKDString("资源转换，批号：%s", "DataSourceConvertFormPlugin_2", "isc-iscb-ds-convert", new Object[0]);
			s = String.format(s, m.getValue(BILLNO));
			Job job = new DataSourceConvertJob(Json.toString(paramMap), s);
			FormOpener.startJob(this, job, CONVERTED);
		} else {
			JobInfo jobInfo = jobs.get(0);
			FormOpener.reopenJob(this, jobInfo.getId(), jobInfo.getTitle(), CONVERTED);
		}
	}

	/**
	 * The values are always collected, even outside reset_trace mode, where those fields are
	 * hidden.
	 */
	private Map<String, Object> getResetInfo() {
		Map<String, Object> paramMap = new HashMap<>(2);
		paramMap.put("isv", getModel().getValue("isv"));
		paramMap.put("protect_level", getModel().getValue("protect_level"));
		paramMap.put("source_tenant", getModel().getValue("source_tenant"));
		paramMap.put("source_trace", getModel().getValue("source_trace"));
		return paramMap;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if ("change_ds_callback".equals(action)) {
			setDataSourceMapping(evt);
		} else if (PARSED.equals(action)
				|| CONVERTED.equals(action)) {
			// Refresh reloads the bill, so beforeBindData recomputes every button from the
			// progress the job left behind.
			getView().invokeOperation("refresh");
		}
	}

	private void setDataSourceMapping(ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();
		// Null when the picker is closed without a selection; nothing changes then.
		ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
		if (rows == null) {
			return;
		}
		if (rows.size() == 1) {
			ListSelectedRow row = rows.get(0);
			String pk = s(row.getPrimaryKeyValue());
			// Picking the row's own source shows a tip and leaves the target unchanged; otherwise
			// pk, number and name fill the target fields.
			if (Objects.equals(pk, getModel().getValue("src_pk"))) {
				String s = ResManager.loadKDString("数据源未发生变化。", "DataSourceConvertFormPlugin_1", "isc-iscb-ds-convert", new Object[0]);
				getView().showTipNotification(s);
			} else {
				getModel().setValue("tar_pk", pk);
				getModel().setValue("tar_number", s(row.getNumber()));
				getModel().setValue("tar_name", s(row.getName()));
			}
		} else {
			// Selecting several data sources is rejected with an error notification.
			String s = ResManager.loadKDString("仅能选择一行数据源进行切换", "DataSourceConvertFormPlugin_0", "isc-iscb-ds-convert", new Object[0]);
			getView().showErrorNotification(s);
		}
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		setSaveByResIsEmpty();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if ("mode".equals(e.getProperty().getName())) {
			// Hides the mapping grid for reset_trace and shows it for any other mode, mirroring
			// setButtonSave, then redraws the whole view.
			if (ConvertMode.reset_trace.name().equals(e.getChangeSet()[0].getNewValue())) {
				this.getView().setVisible(Boolean.FALSE, "data_source_entry_flex");
			} else {
				this.getView().setVisible(Boolean.TRUE, "data_source_entry_flex");
			}
			getView().updateView();
		}
	}
}
