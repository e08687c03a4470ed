/*
 * Plain data holder for one group member. flexjson fills it from a response value in
 * NetworkGroupDetailsQueue, which then sets its group headline. Identity rests only on the user
 * id, so two items for the same user are equal whatever their other fields hold.
 */
package com.ixnovio.canwenetwork.groups.impl;

import com.ixnovio.canwenetwork.groups.INetworkGroupDetailsItem;

public class NetworkGroupDetailsItem implements INetworkGroupDetailsItem {
	private String mGroupHeadline;
	/**
	 * Boxed, so it stays null until setCwn_user_id runs; hashCode and equals treat null as a value
	 * of its own.
	 */
	private Long mCwnUserId;
	private String mFirstName;
	private String mLastName;
	private String mImage;
	private String mHeadline;
	private String mLinkedInId;
	private boolean mInvited;
	private boolean mCanInvite;

	@Override
	public void setFirst_name(String firstName) {
		mFirstName = firstName;
	}

	@Override
	public String getFirstName() {
		return mFirstName;
	}

	@Override
	public void setLast_name(String lastName) {
		mLastName = lastName;
	}

	@Override
	public String getLastName() {
		return mLastName;
	}

	@Override
	public void setHeadline(String headline) {
		mHeadline = headline;
	}

	@Override
	public String getHeadline() {
		return mHeadline;
	}

	@Override
	public void setInvited(boolean invited) {
		mInvited = invited;
	}

	@Override
	public boolean getInvited() {
		return mInvited;
	}

	@Override
	public void setCwn_user_id(long id) {
		mCwnUserId = id;
	}

	@Override
	public Long getCwnUserId() {
		return mCwnUserId;
	}

	@Override
	public void setCan_invite(boolean canInvite) {
		mCanInvite = canInvite;
	}

	@Override
	public boolean getCanInvite() {
		return mCanInvite;
	}

	@Override
	public void setGroupHeadline(String headline) {
		mGroupHeadline = headline;
	}

	@Override
	public String getGroupHeadline() {
		return mGroupHeadline;
	}

	@Override
	public String getFullName() {
		// A null part prints as the word null, e.g. first name "Ann" with no last name gives "Ann
		// null".
		return getFirstName() + " " + getLastName();
	}

	@Override
	public void setProfile_image(String image) {
		mImage = image;
	}

	@Override
	public String getImage() {
		return mImage;
	}

	@Override
	public void setLi_conn_id(String id) {
		mLinkedInId = id;
	}

	@Override
	public String getLinkedInId() {
		return mLinkedInId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the user id feeds the hash, matching equals; a null id hashes to 31 (31 * 1 + 0).
		result = prime * result + ((mCwnUserId == null) ? 0 : mCwnUserId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so another INetworkGroupDetailsItem implementation with
		// the same id is never equal.
		if (getClass() != obj.getClass())
			return false;
		NetworkGroupDetailsItem other = (NetworkGroupDetailsItem) obj;
		if (mCwnUserId == null) {
			if (other.mCwnUserId != null)
				return false;
		} else if (!mCwnUserId.equals(other.mCwnUserId))
			return false;
		return true;
	}


}
