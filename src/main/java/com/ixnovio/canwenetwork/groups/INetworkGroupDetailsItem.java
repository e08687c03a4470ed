/*
 * Describes one network member in a group's details list: name, headline, invite flags, user id,
 * image, connection id, and the headline of the group that listed them.
 */
package com.ixnovio.canwenetwork.groups;

public interface INetworkGroupDetailsItem {
	void setFirst_name(String firstName);
	String getFirstName();
	
	void setLast_name(String lastName);
	String getLastName();
	
	void setHeadline(String headline);
	String getHeadline();
	
	void setInvited(boolean invited);
	boolean getInvited();

	void setCwn_user_id(long id);
	Long getCwnUserId();
	
	void setCan_invite(boolean canInvite);
	boolean getCanInvite();
	
	/**
	 * Set by the queue from the headline of the result that held the member.
	 */
	void setGroupHeadline(String headline);
	String getGroupHeadline();
	
	String getFullName();
	String getImage();
	String getLinkedInId();
	void setProfile_image(String imageUrl);
	void setLi_conn_id(String id);
	
}
