/*
 * Every form here opens modally over the given view. The filtered lookup list and the job progress
 * form pass the caller's action id in a close callback, so the plug-in receives the result when
 * the form closes. startJob submits the job before showing its progress, and the progress form
 * finds its job through the jobId custom parameter. The diff and info forms get their data only
 * through custom parameters and report nothing back.
 */
package kd.isc.iscb.formplugin.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;

/**
 * Opens the forms the tools use: pickers, the job progress dialog, and forms that show a text or
 * two resources side by side.
 */
public class FormOpener {

    public static void showF7(AbstractFormPlugin plugin, String entity, String actionId, boolean multi) {
        // An empty filter array means the lookup list is not narrowed.
        showF7(plugin, entity, new QFilter[0], actionId, multi);
    }

    public static void showF7(AbstractFormPlugin plugin, String entity, QFilter[] filters, String actionId, boolean multi) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entity);
        parameter.setFilters(filters);
        // Opens the list in lookup mode; multi decides whether more than one row can be picked.
        parameter.setLookUp(true);
        parameter.setMultiSelect(multi);
        show(plugin.getView(), parameter, new CloseCallBack(plugin, actionId));
    }

    public static void showDiffComp(AbstractFormPlugin plugin, String entity, Map<String, Object> left, String leftTitle,
            Map<String, Object> right, String rightTitle) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("isc_diff_comp");
        // The entity name and the two maps with their titles reach the diff form only as custom
        // parameters.
        parameter.setCustomParam("entity", entity);
        parameter.setCustomParam("left_title", leftTitle);
        parameter.setCustomParam("left", left);
        parameter.setCustomParam("right_title", rightTitle);
        parameter.setCustomParam("right", right);
        show(plugin.getView(), parameter, null);
    }

    public static void showInfo(IFormView view, String info, String title) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("isc_show_info");
        parameter.setCaption(title);
        parameter.setCustomParam("info", info);
        show(view, parameter, null);
    }

    public static void startJob(AbstractFormPlugin plugin, Job job, String actionId) {
        // The job is submitted first, so it has already started by the time its progress form
        // opens.
        JobEngine.submit(job);
        reopenJob(plugin, job.getId(), job.getTitle(), actionId);
    }

    public static void reopenJob(AbstractFormPlugin plugin, long jobId, String title, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("isc_job_progress");
        parameter.setCaption(title);
        // Other code reads the id back from the jobId custom parameter, for example Host.job.
        parameter.setCustomParam("jobId", jobId);
        show(plugin.getView(), parameter, new CloseCallBack(plugin, actionId));
    }

    private static void show(IFormView view, FormShowParameter parameter, CloseCallBack callBack) {
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // A null callback, as showDiffComp and showInfo pass, means the opening plug-in gets no
        // close notice.
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }
}
