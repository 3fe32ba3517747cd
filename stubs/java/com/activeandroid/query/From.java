// Stand-in for ActiveAndroid's From (the table part of a query).
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.ModelTable;

import java.util.List;

/** The table, clause and order of a Select or Delete; the clause's values are bound as parameters. */
public final class From<T extends Model> {

    private final ModelTable table;
    private final boolean delete;
    private String where;
    private Object[] args;
    private String orderBy;

    From(Class<T> type, boolean delete) {
        this.table = ModelTable.of(type);
        this.delete = delete;
    }

    public From<T> where(String clause, Object... args) {
        this.where = clause;
        this.args = args;
        return this;
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** The models selected, or for a Delete the models it removed. */
    public List<T> execute() {
        // For a Delete ActiveAndroid returns null, not removed rows.
        return delete ? table.delete(where, args) : table.select(where, args, orderBy);
    }
}
