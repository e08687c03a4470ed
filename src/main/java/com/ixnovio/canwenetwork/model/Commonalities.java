/*
 * Parses a headline, a type and an array of entries from JSON into Commonality objects, handing
 * each entry the parsed type so that MUTUAL_CONNECTIONS entries read their extra person keys.
 */
package com.ixnovio.canwenetwork.model;

import com.ixnovio.canwenetwork.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Commonalities {
	private ArrayList<Commonality> mCommonalities = new ArrayList<Commonality>();
    public enum CommonalityType { DEFAULT, MUTUAL_CONNECTIONS }
    private CommonalityType type;
    
	private static final String KEY_HEADLINE = "headline";
	private static final String KEY_TYPE = "type";
	private static final String KEY_VALUES = "values";

	public Commonalities() {
		
	}
	
	public Commonalities(JSONObject obj) {
		try {
			// getString throws on a missing headline, so the catch then skips the type and every
			// entry, leaving the list empty.
			setHeadline(obj.getString(KEY_HEADLINE));
            String typeString = obj.optString(KEY_TYPE);
            if (typeString.length() > 0) {
                // Upper-cased first, so "mutual_connections" matches MUTUAL_CONNECTIONS; an
                // unknown name makes valueOf throw, leaving the type null and the list empty.
                this.setType(CommonalityType.valueOf(typeString.toUpperCase()));
            } else {
                this.setType(CommonalityType.DEFAULT);
            }

			JSONArray jsonArray = obj.getJSONArray(KEY_VALUES);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				// Relies on type being set above. If one element is not an object, getJSONObject
				// throws, and entries already added stay while later ones are skipped.
				mCommonalities.add(new Commonality(json, type));
			}
		}  catch (Exception e) {
			Logger.error("Commonalities", e);
		}
	}
	
	
    private String mHeadline;

	public void setHeadline(String headline) {
		mHeadline = headline;
	}

	public String getHeadline() {
		return mHeadline;
	}
	

	public void setValues(ArrayList<Commonality> values) {
		mCommonalities = values;
	}

	public ArrayList<Commonality> getValues() {
		return mCommonalities;
	}

    public CommonalityType getType() {
        return type;
    }

    public void setType(CommonalityType type) {
        this.type = type;
    }
}
