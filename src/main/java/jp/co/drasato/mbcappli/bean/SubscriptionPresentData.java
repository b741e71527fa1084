/*
 * Serializable pair of present number and present name strings, both starting empty, used as the
 * elements of SubscriptionInfoData's present list.
 */
package jp.co.drasato.mbcappli.bean;

import java.io.Serializable;

public class SubscriptionPresentData implements Serializable

{
    /**
     * Fixed version id; changing it breaks reading previously serialized instances.
     */
    private static final long serialVersionUID = 7623899867591903473L;
    public String present_no;
    public String present_name;

    public SubscriptionPresentData() {

        this.present_no = "";
        this.present_name = "";

    }

    public String getPresentNo() {
        return present_no;
    }

    public void setPresentNo(String present_no) {
        this.present_no = present_no;
    }

    public String getPresentName() {
        return present_name;
    }

    public void setPresentName(String present_name) {
        this.present_name = present_name;
    }

}
