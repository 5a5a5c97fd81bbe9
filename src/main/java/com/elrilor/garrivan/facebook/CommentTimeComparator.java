/*
 * Orders Comment objects by time, larger values first. The raw Comparator casts both arguments, so
 * any other type throws ClassCastException.
 */
package com.elrilor.garrivan.facebook;

import java.util.Comparator;

class CommentTimeComparator implements Comparator
{
    final FacebookService service;
    
    CommentTimeComparator(FacebookService service)
    {
        this.service = service;
    }
    
    public int compareByTime(Comment c1, Comment c2)
    {
        // signum reduces the difference to -1, 0 or 1; c1.time 5 and c2.time 9 give 1, placing c2
        // first.
        return Long.signum(c2.time - c1.time);
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        return compareByTime((Comment) o1, (Comment) o2);
    }
}
