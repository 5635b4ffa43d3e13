/*
 * Stand-in for the host platform's cross-border data service. The system location is the setting
 * kd.bos.sys.location. A value that stays at its point passes as it is; text sent to another point
 * is masked. A strategy without target point or data class cannot be applied and is refused.
 */
package kd.bos.servicehelper.coross;

import kd.bos.facade.coross.ControlStrategy;

public class CosmicCorossTransferHelper {

    public static String getSysLocation() {
        return System.getProperty("kd.bos.sys.location", "CN");
    }

    public static Object execute(ControlStrategy strategy, Object value) {
        if (isBlank(strategy.getTargetPoint()) || isBlank(strategy.getDataClassCode())) {
            throw new IllegalStateException("strategy of field " + strategy.getFieldName()
                    + " has no target point or data class");
        }
        if (value == null || strategy.getTargetPoint().equals(strategy.getSourcePoint())) {
            return value;
        }
        String text = value.toString();
        StringBuilder masked = new StringBuilder(text);
        for (int i = 1; i < text.length() - 1; i++) {
            masked.setCharAt(i, '*');
        }
        return masked.toString();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
