/*
 * Error kinds whose localized message templates are formatted into an IscBizException that keeps
 * the cause.
 */
package kd.isc.iscb.util.err;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

public enum CommonError {
    INVALID_CHARSET(ResManager.loadKDString("无效的字符集：%s", "CommonError_0", "isc-iscb-util"));

    private final String message;

    CommonError(String message) {
        this.message = message;
    }

    /**
     * args fill the %s placeholders in order; too few args make String.format throw.
     */
    public IscBizException create(Throwable cause, String[] args) {
        return new IscBizException(String.format(message, (Object[]) args), cause);
    }
}
