// Stand-in for ActiveAndroid's Delete query.
package com.activeandroid.query;

import com.activeandroid.Model;

/** new Delete().from(Type.class)[.where(...)].execute(): removes the matching rows. */
public final class Delete {

    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table, true);
    }
}
