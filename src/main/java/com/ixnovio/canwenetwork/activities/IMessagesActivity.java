/*
 * An empty class in the activities package, with no members.
 */
package com.ixnovio.canwenetwork.activities;

public class IMessagesActivity {
}
