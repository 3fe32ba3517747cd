// Stand-in for ActiveAndroid's Select query.
package com.activeandroid.query;

import com.activeandroid.Model;

/** new Select().from(Type.class)[.where(...)][.orderBy(...)].execute(): the matching models. */
public final class Select {

    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table, false);
    }
}
