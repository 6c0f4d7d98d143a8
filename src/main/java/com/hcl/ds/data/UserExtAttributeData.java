/*
 * Serializable holder for a user's extended attributes: home page and browsable query strings with
 * their assignments, plus a list of last-viewed report entries.
 */
package com.hcl.ds.data;

import com.torlavex.cs.report.LastViewed;

import java.io.Serializable;
import java.util.List;

public class UserExtAttributeData implements Serializable {

    private static final long serialVersionUID = 7109678788479251452L;

    public String                   homePages;
    public String                   homePagesAssignments;
    public String                   browsableQueries;
    public String                   browsableQueryAssignments;
    public List<LastViewed>         lastViewedList;
}
