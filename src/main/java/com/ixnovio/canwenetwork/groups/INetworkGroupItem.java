/*
 * Describes one group entry with an image, label, headline and URL.
 */
package com.ixnovio.canwenetwork.groups;

public interface INetworkGroupItem {
	void setImage(String image);
	String getImage();

	void setLabel(String label);
	String getLabel();
	
	void setHeadline(String headline);
	String getHeadline();
	
	void setUrl(String url);
	String getUrl();
}
