/*
 * Serializable survey entry with number, name and type strings, each set to empty and exposed both
 * as public fields and through accessors; SubscriptionInfoData holds these in its survey list.
 */
package jp.co.drasato.mbcappli.bean;

import java.io.Serializable;

public class SubscriptionSurveyData
        implements Serializable
{
    /**
     * Fixed version id; changing it breaks reading previously serialized entries.
     */
    private static final long serialVersionUID = -7556289082536533805L;
    public String survey_no;
    public String survey_name;
    public String survey_type;
    public SubscriptionSurveyData()
    {
        this.survey_no = "";
        this.survey_name = "";
        this.survey_type = "";
    }
    public String getSurvey_no() {
        return this.survey_no; }

    /**
     * Setters store any value, null included, replacing the empty default.
     */
    public void setSurvey_no(String survey_no) { this.survey_no = survey_no; }

    public String getSurvey_name() { return this.survey_name; }

    public void setSurvey_name(String survey_name) {
        this.survey_name = survey_name; }

    public String getSurvey_type() {
        return this.survey_type; }

    public void setSurvey_type(String survey_type) {
        this.survey_type = survey_type; }
}
