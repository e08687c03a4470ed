package com.ixnovio.canwenetwork.utils;

import com.ixnovio.canwenetwork.model.Message;

import java.util.Comparator;

/*
    A small utility class for sorting the message by date/time
 */
public class MessagesComparator implements Comparator<Message> {

    @Override
    public int compare(Message m1,
                       Message m2) {
        // Orders messages oldest first; equal times give 0.
        if (m1.getCreatedDateObj().before(m2.getCreatedDateObj())) {
            return -1;
        }
        return m1.getCreatedDateObj().after(m2.getCreatedDateObj()) ? 1 : 0;
    }

}
