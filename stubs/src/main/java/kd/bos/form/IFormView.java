/*
 * Stand-in for the host platform's form view, as the plug-ins use it.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    PageCache getPageCache();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showSuccessNotification(String message, int duration);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void invokeOperation(String operateKey);

    void updateView();

    void updateView(String key);

    void openUrl(String url);

    void showForm(FormShowParameter parameter);
}
