/*
 * Imports and exports integration resources as DTS text, and wraps failures in IscBizException
 * with a localized message. An import run with a user id of 0 is done under a new request context
 * built from the current account and tenant, and the original context is put back afterwards.
 * Exports load the dynamic objects, write them to an in-memory buffer and decode the bytes as
 * UTF-8.
 */
package kd.isc.iscb;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.imp.ImportResourceUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.service.IscResourceService;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class IscResourceServiceImpl implements IscResourceService {

	@Override
	public void importResource(String dtsFileContent) {
		importResourceWithPattern(dtsFileContent, false);
	}

	@Override
	public void importResourceWithPattern(String dts, boolean override) {
		// A user id of 0 means the request has no user, so the import is run under a fresh context
		// instead of the current one.
		RequestContext current = RequestContext.get();
		if (D.l(current.getUserId()) == 0) {
			executeWithContext(dts, override);
		} else {
			ImportDynamicObject.innerImport(dts, override);
		}
	}

	private void executeWithContext(String dts, boolean override) {
		RequestContext current = RequestContext.get();
		RequestContext newRc = ContextUtil.createRequestContext(current.getAccountId(), current.getTenantId());
		try {
			RequestContextCreator.restoreForMQ(newRc);
			ImportDynamicObject.innerImport(dts, override);
		} finally {
			// Runs in the finally block so the caller's context is put back even when the import
			// throws.
			RequestContextCreator.restoreForMQ(current);
		}
	}

	@Override
	public String exportResource(String entityNumber, String id) {
		DynamicObject object = BusinessDataServiceHelper.loadSingle(id, entityNumber);
		if (object == null) {
			@SuppressWarnings("deprecation")
			String s = ResManager.loadKDString("导出失败，原因：根据实体编码[%1$s]没有查询id为[%2$s]到集成资源",
					"IscResourceServiceImpl_1", "isc-api-msservice", new Object[0]) ;
			throw new IscBizException(String.format(s, entityNumber, id));
		}
		return dynamicObjectToDts(new DynamicObject[] { object });
	}

	@Override
	public String exportResourceByMultiId(String entityNumber, List<String> idList) {
		// At most 100 ids per call; a list of 101 ids is rejected before anything is loaded.
		if (idList.size() > 100) {
			@SuppressWarnings("deprecation")
			String s = ResManager.loadKDString("导出失败，导出的资源数量不能大于100",
					"IscResourceServiceImpl_2", "isc-api-msservice", new Object[0]) ;
			throw new IscBizException(s);
		}
		DynamicObject[] objects = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType(entityNumber));
		return dynamicObjectToDts(objects);
	}

	private static String dynamicObjectToDts(DynamicObject[] objects) {
		try {
			try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				ExportDynamicObject.export(output, objects, true);
				// Returns the exported bytes decoded as UTF-8; any failure while exporting is
				// wrapped with its chained message and the original cause.
				return new String(output.toByteArray(), "utf-8");
			}
		} catch (Exception e) {
			@SuppressWarnings("deprecation")
			String s = ResManager.loadKDString("导出失败，原因：%s",
					"IscResourceServiceImpl_0", "isc-api-msservice", new Object[0]) ;
			throw new IscBizException(String.format(s, StringUtil.getCascadeMessage(e)), e);
		}
	}

	@Override
	public List<Map<String, Object>> importResourceWithResponse(String dtsFileContent) {
		return ImportResourceUtil.doImport(dtsFileContent);
	}
}
