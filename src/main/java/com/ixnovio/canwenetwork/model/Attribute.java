/*
 * Holds one named attribute with a raw value, z-score, value and weight, filled from a JSON object
 * or through the setters.
 */
package com.ixnovio.canwenetwork.model;

import com.ixnovio.canwenetwork.utils.Logger;

import org.json.JSONObject;

public class Attribute {

	private double mRawValue;
	private double mZScore;
	private double mValue;
	private String mName;
	private double mWeight;

	public Attribute() {

	}

	/**
	 * Uses opt getters, so no missing key throws: an absent number becomes NaN and an absent name
	 * an empty string. A null object throws on the first read and is only logged, leaving every
	 * field at its default.
	 */
	public Attribute(JSONObject obj) {
		try {			
			this.setRawValue(obj.optDouble("raw_value"));
			this.setZScore(obj.optDouble("z_score"));
			this.setValue(obj.optDouble("value"));
			this.setName(obj.optString("name"));
			this.setWeight(obj.optDouble("weight"));
		} catch (Exception e) {
			Logger.error("Attribute", e);
		}

	}

	public void setRawValue(double rawValue) {
		mRawValue = rawValue;
	}
	
	public double getRawValue() {
		return mRawValue;
	}

	public void setZScore(double zScore) {
		mZScore = zScore;
	}
	
	public double getZScore() {
		return mZScore;
	}

	public void setValue(double value) {
		mValue = value;
	}
	
	public double getValue() {
		return mValue;
	}

	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}

	public void setWeight(double weight) {
		mWeight = weight;
	}
	
	public double getWeight() {
		return mWeight;
	}

}
