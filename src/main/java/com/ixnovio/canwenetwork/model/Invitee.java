/*
 * Holds one person who can be invited, built either from a server JSON object or from a title
 * alone, and exposes plain getters and setters over the stored values. The JSON constructor reads
 * each key with org.json's opt methods, so absent keys yield empty strings, zero or false instead
 * of throwing.
 */
package com.ixnovio.canwenetwork.model;

import org.json.JSONObject;

public class Invitee {

    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_LI_ID = "li_conn_id";
    private static final String KEY_CWN_USER_ID = "cwn_user_id";
    private static final String KEY_TITLE = "headline";
    private static final String KEY_IMAGE = "profile_image";
    private static final String KEY_INVITED = "invited";

    private String firstName;
    private String lastName;
    private String liId;
    private Long cwnId;
    private String title;
    private String image;
    private Boolean invited;

    /**
     * Leaves every other field null, so isInvited and getCWNUserId return null for such an object
     * while isCwnUser returns false.
     */
    public Invitee(String title) {
        this.setTitle(title);
    }

    /**
     * Each missing key falls back to the opt default: for example an object without cwn_user_id
     * stores 0, which isCwnUser treats as having no user id.
     */
    public Invitee(JSONObject invitee) {
        this.setFirstName(invitee.optString(KEY_FIRST_NAME));
        this.setLastName(invitee.optString(KEY_LAST_NAME));
        this.setLiId(invitee.optString(KEY_LI_ID));
        this.setCwnUserId(invitee.optLong(KEY_CWN_USER_ID));
        this.setTitle(invitee.optString(KEY_TITLE));
        this.setImage(invitee.optString(KEY_IMAGE));
        this.setInvited(invitee.optBoolean(KEY_INVITED));
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLiId() {
        return liId;
    }

    public void setLiId(String liId) {
        this.liId = liId;
    }

    /**
     * Both null (title-only constructor) and 0 (missing JSON key) count as no id; any other value,
     * such as 17, returns true.
     */
    public Boolean isCwnUser() {
        return cwnId != null && cwnId != 0;
    }

    public void setCwnUserId(Long cwnId) {
        this.cwnId = cwnId;
    }

    public Long getCWNUserId() {
        return cwnId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Boolean isInvited() {
        return invited;
    }

    public void setInvited(Boolean invited) {
        this.invited = invited;
    }
}
