/*
 * Stand-in for the platform's shared report module (kd.tmc.fbp): marks filter fields of a report
 * view as must-input or not.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.report.IReportView;

public class TmcViewInputHelper {

    public static void registerMustInput(IReportView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            view.setMustInput(key, mustInput);
        }
    }
}
