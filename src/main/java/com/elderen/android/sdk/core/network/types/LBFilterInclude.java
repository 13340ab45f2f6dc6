/*
 * Immutable pair of a relation name and an optional nested LBFilter. LBFilter.toJson writes it as
 * the bare name when the scope is null, and as a relation/scope object otherwise.
 */
package com.elderen.android.sdk.core.network.types;

/**
 * A relation that the server puts into each row it answers, with an optional filter of its own
 * (the relation's own includes).
 */
public class LBFilterInclude {
    private final String relation;
    private final LBFilter scope;

    public LBFilterInclude(String relation) {
        this(relation, null);
    }

    public LBFilterInclude(String relation, LBFilter scope) {
        this.relation = relation;
        this.scope = scope;
    }

    public String getRelation() {
        return relation;
    }

    public LBFilter getScope() {
        return scope;
    }
}
