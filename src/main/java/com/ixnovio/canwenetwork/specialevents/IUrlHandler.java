/*
 * A single action to run for an intercepted web view URL.
 */
package com.ixnovio.canwenetwork.specialevents;

public interface IUrlHandler {
	void handleUrl();
}
