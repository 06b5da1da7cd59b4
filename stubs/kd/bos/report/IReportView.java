/* Stand-in for the platform's report view (kd.bos.report.IReportView): the form parameters, the model,
 * tips, and (for the stand-ins) must-input marks. */
package kd.bos.report;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;

public interface IReportView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    void showTipNotification(String tip);

    void showTipNotification(String tip, int duration);

    /** Marks a field as one that must (or need not) be filled; called by TmcViewInputHelper. */
    void setMustInput(String key, boolean mustInput);
}
