/* Stand-in for the platform's report form plug-in base (kd.bos.report.plugin.AbstractReportFormPlugin):
 * the view and model, and the events the report host raises. */
package kd.bos.report.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.IReportView;

public abstract class AbstractReportFormPlugin {

    private IReportView view;

    public IReportView getView() {
        return view;
    }

    public void setView(IReportView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }
}
