/*
 * Callbacks a matches screen implements to show its first matches, replace the match at a position
 * and show a user's details.
 */
package com.ixnovio.canwenetwork.matches;

import com.ixnovio.canwenetwork.model.User;

import java.util.ArrayList;

public interface IMatchView {

    void initializeMatchesView(ArrayList<User> newMatches);

    void swapMatchToSkip(int position, User newMatch);

    void finishSwap(int position, User newMatch);

    void showUserDetails(User user);
}
