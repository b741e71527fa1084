/*
 * Serializable holder for one subscription form's settings as strings: a title and display texts,
 * matching use_* and require_* strings for the same set of items, the present and survey lists,
 * link and image settings, and free-text settings. Every field is public and also has a
 * getter/setter pair. The accessors neither convert, validate nor copy values, so both routes read
 * and write the same state. The list elements are SubscriptionPresentData and
 * SubscriptionSurveyData, both Serializable, so a whole instance can be serialized while the lists
 * themselves are serializable implementations.
 */
package jp.co.drasato.mbcappli.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Java serialization matches fields by name, so renaming a field makes it come back at its default
 * when older serialized data is read.
 */
public class SubscriptionInfoData implements Serializable {

    /**
     * Fixed stream version id; changing it makes previously serialized instances fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -5405667881580492342L;
	/**
	 * Defaults to 0 and changes only through setId or a direct write.
	 */
	public int id = 0;

    /**
     * survey10 and survey2 through survey9 have no initializer, so unlike the other strings they
     * start as null and need a null check before String methods are called on them.
     */
    public String survey10;
    public String survey2;
    public String survey3;
    public String survey4;
    public String survey5;
    public String survey6;
    public String survey7;
    public String survey8;
    public String survey9;
    /**
     * From here on the strings start empty rather than null, so equals calls on a fresh instance
     * do not throw.
     */
    public String title = "";
    public String use_address = "";
    public String use_name = "";
    public String use_pic = "";
    public String use_furigana = "";
    public String use_nickname = "";
    public String use_age = "";
    public String use_sex = "";
    public String use_mailaddress = "";
    public String use_tel = "";
    public String use_blood = "";
    public String use_keyword = "";
    public String use_present = "";
    public String use_impression = "";
    public String use_survey = "";
    public String survey_title = "";
    /**
     * Each require_* string pairs by suffix with a use_* string above; this class stores both as
     * free-form strings and never links or checks them against each other.
     */
    public String require_address = "";
    public String require_name = "";
    public String require_pic = "";
    public String require_furigana = "";
    public String require_nickname = "";
    public String require_age = "";
    public String require_sex = "";
    public String require_mailaddress = "";
    public String require_tel = "";
    public String require_blood = "";
    public String require_keyword = "";
    public String require_present = "";
    public String require_impression = "";
    public String require_survey = "";
    public String viewtext = "";
    /**
     * present_name is a single string, separate from the present list and from each entry's own
     * present_name; nothing here keeps them in step.
     */
    public String present_name = "";
    /**
     * Starts as an empty mutable list, so callers can add SubscriptionPresentData entries through
     * the field or getPresent without calling the setter.
     */
    public List<SubscriptionPresentData> present = new ArrayList();
    public String impression_title = "";
    public String link_label = "";
    /**
     * link_label and link_url are stored as given; no URL format check happens here.
     */
    public String link_url = "";
    /**
     * Like present, an empty mutable list that any caller of getSurvey shares by reference.
     */
    public List<SubscriptionSurveyData> survey = new ArrayList();

    /**
     * use_koukoku, koukoku_timing and use_free_text default to the string "0" rather than empty,
     * so reading them before they are set yields "0".
     */
    public String use_koukoku = "0";
    public String koukoku_timing = "0";
    public String top_img = "";
    public String use_free_text = "0";
    public String free_text = "";

    public int getId() {
        return this.id;
    }

    /**
     * No range check; zero or negative ids are stored as given.
     */
    public void setId(int id) {
        this.id = id;
    }



    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The accessors below only return or assign the field, with no trimming, null check or
     * default, so a setter can replace an empty-string default with null.
     */
    public String getUse_address() {
        return this.use_address;
    }

    public void setUse_address(String use_address) {
        this.use_address = use_address;
    }

    public String getUse_name() {
        return this.use_name;
    }

    public void setUse_name(String use_name) {
        this.use_name = use_name;
    }

    public String getUse_pic() {
        return this.use_pic;
    }

    public void setUse_pic(String use_pic) {
        this.use_pic = use_pic;
    }

    public String getUse_furigana() {
        return this.use_furigana;
    }

    public void setUse_furigana(String use_furigana) {
        this.use_furigana = use_furigana;
    }

    public String getUse_nickname() {
        return this.use_nickname;
    }

    public void setUse_nickname(String use_nickname) {
        this.use_nickname = use_nickname;
    }

    public String getUse_age() {
        return this.use_age;
    }

    public void setUse_age(String use_age) {
        this.use_age = use_age;
    }

    public String getUse_sex() {
        return this.use_sex;
    }

    public void setUse_sex(String use_sex) {
        this.use_sex = use_sex;
    }

    public String getUse_mailaddress() {
        return this.use_mailaddress;
    }

    public void setUse_mailaddress(String use_mailaddress) {
        this.use_mailaddress = use_mailaddress;
    }

    public String getUse_tel() {
        return this.use_tel;
    }

    public void setUse_tel(String use_tel) {
        this.use_tel = use_tel;
    }

    public String getUse_blood() {
        return this.use_blood;
    }

    public void setUse_blood(String use_blood) {
        this.use_blood = use_blood;
    }

    public String getUse_keyword() {
        return this.use_keyword;
    }

    public void setUse_keyword(String use_keyword) {
        this.use_keyword = use_keyword;
    }

    public String getUse_present() {
        return this.use_present;
    }

    public void setUse_present(String use_present) {
        this.use_present = use_present;
    }

    public String getUse_impression() {
        return this.use_impression;
    }

    public void setUse_impression(String use_impression) {
        this.use_impression = use_impression;
    }

    public String getUse_survey() {
        return this.use_survey;
    }

    public void setUse_survey(String use_survey) {
        this.use_survey = use_survey;
    }

    public String getSurvey_title() {
        return this.survey_title;
    }

    public void setSurvey_title(String survey_title) {
        this.survey_title = survey_title;
    }

    public String getRequire_address() {
        return this.require_address;
    }

    public void setRequire_address(String require_address) {
        this.require_address = require_address;
    }

    public String getRequire_name() {
        return this.require_name;
    }

    public void setRequire_name(String require_name) {
        this.require_name = require_name;
    }

    public String getRequire_pic() {
        return this.require_pic;
    }

    public void setRequire_pic(String require_pic) {
        this.require_pic = require_pic;
    }

    public String getRequire_furigana() {
        return this.require_furigana;
    }

    public void setRequire_furigana(String require_furigana) {
        this.require_furigana = require_furigana;
    }

    public String getRequire_nickname() {
        return this.require_nickname;
    }

    public void setRequire_nickname(String require_nickname) {
        this.require_nickname = require_nickname;
    }

    public String getRequire_age() {
        return this.require_age;
    }

    public void setRequire_age(String require_age) {
        this.require_age = require_age;
    }

    public String getRequire_sex() {
        return this.require_sex;
    }

    public void setRequire_sex(String require_sex) {
        this.require_sex = require_sex;
    }

    public String getRequire_mailaddress() {
        return this.require_mailaddress;
    }

    public void setRequire_mailaddress(String require_mailaddress) {
        this.require_mailaddress = require_mailaddress;
    }

    public String getRequire_tel() {
        return this.require_tel;
    }

    public void setRequire_tel(String require_tel) {
        this.require_tel = require_tel;
    }

    public String getRequire_blood() {
        return this.require_blood;
    }

    public void setRequire_blood(String require_blood) {
        this.require_blood = require_blood;
    }

    public String getRequire_keyword() {
        return this.require_keyword;
    }

    public void setRequire_keyword(String require_keyword) {
        this.require_keyword = require_keyword;
    }

    public String getRequire_present() {
        return this.require_present;
    }

    public void setRequire_present(String require_present) {
        this.require_present = require_present;
    }

    public String getRequire_impression() {
        return this.require_impression;
    }

    public void setRequire_impression(String require_impression) {
        this.require_impression = require_impression;
    }

    public String getRequire_survey() {
        return this.require_survey;
    }

    public void setRequire_survey(String require_survey) {
        this.require_survey = require_survey;
    }

    public String getViewtext() {
        return this.viewtext;
    }

    public void setViewtext(String viewtext) {
        this.viewtext = viewtext;
    }

    public String getPresent_name() {
        return this.present_name;
    }

    public void setPresent_name(String present_name) {
        this.present_name = present_name;
    }

    /**
     * Returns the live list rather than a copy, so the caller's changes show up in this object and
     * in anything it is serialized to afterwards.
     */
    public List<SubscriptionPresentData> getPresent() {
        return this.present;
    }

    /**
     * Keeps the given list by reference, so the caller's later changes alter this object; passing
     * null replaces the empty default with null.
     */
    public void setPresent(List<SubscriptionPresentData> present) {
        this.present = present;
    }

    public String getImpression_title() {
        return this.impression_title;
    }

    public void setImpression_title(String impression_title) {
        this.impression_title = impression_title;
    }

    public String getLink_label() {
        return this.link_label;
    }

    public void setLink_label(String link_label) {
        this.link_label = link_label;
    }

    public String getLink_url() {
        return this.link_url;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }

    /**
     * Live list, shared the same way as getPresent.
     */
    public List<SubscriptionSurveyData> getSurvey() {
        return this.survey;
    }

    /**
     * The list is kept by reference, and if its List implementation is not serializable,
     * serializing this object fails with NotSerializableException.
     */
    public void setSurvey(List<SubscriptionSurveyData> survey) {
        this.survey = survey;
    }

    /**
     * The survey2 to survey10 getters are spelled getsurveyN while their setters are setSurveyN,
     * so code that looks them up by name must use these exact spellings.
     */
    public String getsurvey2() {
        return this.survey2;
    }

    public void setSurvey2(String survey2) {
        this.survey2 = survey2;
    }

    public String getsurvey3() {
        return this.survey3;
    }

    public void setSurvey3(String survey3) {
        this.survey3 = survey3;
    }

    public String getsurvey4() {
        return this.survey4;
    }

    public void setSurvey4(String survey4) {
        this.survey4 = survey4;
    }

    public String getsurvey5() {
        return this.survey5;
    }

    public void setSurvey5(String survey5) {
        this.survey5 = survey5;
    }

    public String getsurvey6() {
        return this.survey6;
    }

    public void setSurvey6(String survey6) {
        this.survey6 = survey6;
    }

    public String getsurvey7() {
        return this.survey7;
    }

    public void setSurvey7(String survey7) {
        this.survey7 = survey7;
    }

    public String getsurvey8() {
        return this.survey8;
    }

    public void setSurvey8(String survey8) {
        this.survey8 = survey8;
    }

    public String getsurvey9() {
        return this.survey9;
    }

    public void setSurvey9(String survey9) {
        this.survey9 = survey9;
    }

    /**
     * survey10 is declared first among the fields, but field order has no effect on serialization
     * compatibility, which matches fields by name.
     */
    public String getsurvey10() {
        return this.survey10;
    }

    public void setSurvey10(String survey10) {
        this.survey10 = survey10;
    }

    /**
     * Compact accessors with the same behavior as the longer ones: no checks, so setting null
     * replaces the "0" or empty default.
     */
    public String getUse_koukoku() {return use_koukoku;}
    public void setUse_koukoku(String use_koukoku) {this.use_koukoku = use_koukoku;}

    public String getKoukoku_timing() {return koukoku_timing;}
    public void setKoukoku_timing(String koukoku_timing) {this.koukoku_timing = koukoku_timing;}

    public String getTop_img() {return top_img;}
    public void setTop_img(String top_img) {this.top_img = top_img;}

    public String getUse_free_text() {return use_free_text;}
    public void setUse_free_text(String use_free_text) {this.use_free_text = use_free_text;}

    public String getFree_text() {return free_text;}
    public void setFree_text(String free_text) {this.free_text = free_text;}



}
