/*
 * Queue of candidate matches, started from a location or an address, that hands out one match at a
 * time and reports the seen ones.
 */
package com.ixnovio.canwenetwork.matches;

import android.location.Location;

import com.ixnovio.canwenetwork.model.User;

import java.util.ArrayList;
import java.util.LinkedList;

public interface IMatchQueue {

    void init(Location location);
    void init(String address);

    User getNextMatch();

    void sendMatchesSeen(ArrayList<User> users);

    LinkedList<User> getQueue();

}
