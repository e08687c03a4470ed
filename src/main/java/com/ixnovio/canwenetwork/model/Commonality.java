/*
 * Holds one entry of a commonality list: an image and a label for every type, plus names, ids, a
 * headline, a photo and an invited flag filled only for MUTUAL_CONNECTIONS entries. The type comes
 * from the enclosing Commonalities and decides which keys the JSON constructor reads.
 */
package com.ixnovio.canwenetwork.model;

import com.ixnovio.canwenetwork.utils.Logger;

import org.json.JSONObject;

public class Commonality {
	private String mImage;
	private String mLabel;
	private String firstName;
	private String lastName;
	private String liId;
	private Long   cwnId;
    private String title;
    private Boolean invited;

	private static final String KEY_FIRST_NAME = "first_name";
	private static final String KEY_LAST_NAME = "last_name";
	private static final String KEY_LI_ID = "li_conn_id";
	private static final String KEY_CWN_USER_ID = "cwn_user_id";
	private static final String KEY_LABEL = "label";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_PROFILE_IMAGE = "profile_image";
    private static final String KEY_TITLE = "headline";
    private static final String KEY_INVITED = "invited";

	
	public Commonality() {
		
	}

    /**
     * image and label use getString, so a missing one throws and the catch skips every later key.
     * For MUTUAL_CONNECTIONS the image is then overwritten by profile_image, which optString turns
     * into an empty string when absent, so the image key's value is lost even then.
     */
    public Commonality(JSONObject obj, Commonalities.CommonalityType type) {
        try {
            setImage(obj.getString(KEY_IMAGE));
            setLabel(obj.getString(KEY_LABEL));

            if (type ==Commonalities.CommonalityType.MUTUAL_CONNECTIONS) {
                setFirstName(obj.optString(KEY_FIRST_NAME));
                setLastName(obj.optString(KEY_LAST_NAME));
                setLiId(obj.optString(KEY_LI_ID));
                // optLong gives 0 for a missing id, which autoboxes to a non-null Long that
                // isCwnUser reports as false.
                setCwnUserId(obj.optLong(KEY_CWN_USER_ID));
                setTitle(obj.optString(KEY_TITLE));
                setImage(obj.optString(KEY_PROFILE_IMAGE));
                setInvited(obj.optBoolean(KEY_INVITED));
            }
        }  catch (Exception e) {
            Logger.error("Commonality", e);
        }
    }
	
	public void setImage(String image) {
		mImage = image;
	}

	public String getImage() {
		return mImage;
	}
	
	public void setLabel(String label) {
		mLabel = label;
	}

	public String getLabel() {
		return mLabel;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public void setFirstName(final String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public void setLastName(final String lastName) {
		this.lastName = lastName;
	}

	public String getLiId() {
		return this.liId;
	}
	
	public void setLiId(final String liId) {
		this.liId = liId;
	}

	/**
	 * @return the cwnId
	 */
	
	public Long getCwnUserId() {
		return this.cwnId;
	}

	/**
	 * @param cwnId the cwnId to set
	 */
	public void setCwnUserId(final Long cwnId) {
		this.cwnId = cwnId;
	}
	
	/**
	 * Null, as for entries of other types, and 0 both give false; any other id gives true.
	 */
	public Boolean isCwnUser() {
		return this.cwnId != null && this.cwnId != 0;
	}

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * Stays null unless the entry was MUTUAL_CONNECTIONS or the setter was called, so unboxing the
     * result needs a null check.
     */
    public Boolean isInvited() {
        return invited;
    }

    public void setInvited(Boolean invited) {
        this.invited = invited;
    }
}
