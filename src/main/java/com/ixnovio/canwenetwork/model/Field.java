/*
 * Holds one labeled profile value with an integer visibility, built from arguments, from JSON, or
 * empty and filled through setters.
 */
package com.ixnovio.canwenetwork.model;

import com.ixnovio.canwenetwork.utils.Logger;

import org.json.JSONObject;

public class Field {

    private int mVisibility;
    private String mValue;
    private String mLabel;

    public Field(int visibility, String value, String label) {
        this.setVisibility(visibility);
        this.setValue(value);
        this.setLabel(label);
	}

    /**
     * getInt and getString throw on a missing or mistyped key, and the catch keeps what was set
     * before: a missing label leaves visibility and value set and the label null. A null object is
     * logged the same way, leaving all defaults.
     */
    public Field(JSONObject obj) {
        try {
            this.setVisibility(obj.getInt("visibility"));
            this.setValue(obj.getString("value"));
            this.setLabel(obj.getString("label"));
        }  catch (Exception e) {
            Logger.error("Field", e);
        }
    }

    public Field() {
		
	}

    public int getVisibility() {
        return mVisibility;
    }

    public String getValue() {
        return mValue;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setVisibility(int visibility) {
        this.mVisibility = visibility;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }
}
