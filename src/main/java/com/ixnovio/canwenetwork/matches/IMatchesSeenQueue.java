/*
 * Pages through previously seen matches in sets of NUM_MATCHES, starting from a database helper,
 * with a callback for when the first data is ready.
 */
package com.ixnovio.canwenetwork.matches;

import com.ixnovio.canwenetwork.db.UsersDBHelper;
import com.ixnovio.canwenetwork.model.User;

import java.util.List;

public interface IMatchesSeenQueue {

    public static final int NUM_MATCHES = 25;

    void init(UsersDBHelper helper);

    List<User> getNextSet();

    boolean hasMoreMatches();

    interface IInitializedCallback {
        void onInit();
    }

}
