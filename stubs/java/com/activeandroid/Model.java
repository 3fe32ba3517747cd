// Stand-in for ActiveAndroid's Model.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/** A row of the table its subclass maps to (see ModelTable); the Id is set once it is saved. */
public abstract class Model {

    private Long mId;

    public final Long getId() {
        return mId;
    }

    void setId(Long id) {
        mId = id;
    }

    /** Inserts the row, or updates it once it has an Id. */
    public final void save() {
        ModelTable table = ModelTable.of(getClass());
        SQLiteDatabase db = table.database();
        ContentValues values = table.values(this);
        if (mId != null && db.update(table.getName(), values, "Id=?", new String[]{mId.toString()}) > 0) {
            return;
        }
        if (mId != null) {
            values.put("Id", mId);
        }
        // ActiveAndroid's save returns this Id; this stub's save returns nothing.
        mId = db.insertOrThrow(table.getName(), null, values);
    }

    public final void delete() {
        if (mId != null) {
            delete(getClass(), mId);
        }
    }

    public static void delete(Class<? extends Model> type, long id) {
        ModelTable table = ModelTable.of(type);
        table.database().delete(table.getName(), "Id=?", new String[]{String.valueOf(id)});
    }
}
