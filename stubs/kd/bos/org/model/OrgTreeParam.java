/* Stand-in for the platform's organization tree query (kd.bos.org.model.OrgTreeParam): the view number. */
package kd.bos.org.model;

public class OrgTreeParam {

    private String orgViewNumber;

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }
}
