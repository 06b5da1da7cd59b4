/* Stand-in for the platform's form opening parameters (kd.bos.form.FormShowParameter): the app id. */
package kd.bos.form;

public class FormShowParameter {

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
