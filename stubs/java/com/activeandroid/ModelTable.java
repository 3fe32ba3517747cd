// Part of the ActiveAndroid stand-in (no class of the library): how a Model subclass is kept in its table.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The table of a Model subclass: named by its @Table (else the class name), an "Id" key and one
 * column per @Column field. Strings are TEXT; whole numbers, booleans (1/0) and references to
 * other models (their Id) are INTEGER; double and float are REAL; byte[] is a BLOB. Rows read
 * back bring the models they refer to with them.
 */
public final class ModelTable {

    private static final Map<Class<? extends Model>, ModelTable> TABLES = new ConcurrentHashMap<>();

    private final Class<? extends Model> type;
    private final String name;
    private final Map<String, Field> columns = new LinkedHashMap<>();

    private ModelTable(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        name = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    sqlType(field.getType());
                    field.setAccessible(true);
                    columns.putIfAbsent(column.name().isEmpty() ? field.getName() : column.name(), field);
                }
            }
        }
    }

    public static ModelTable of(Class<? extends Model> type) {
        return TABLES.computeIfAbsent(type, ModelTable::new);
    }

    /** Whether the open database has a model table of this name. */
    public static boolean exists(String name) {
        return ActiveAndroid.hasTable(name);
    }

    public String getName() {
        return name;
    }

    /** The database, with this table in it. */
    public SQLiteDatabase database() {
        return ActiveAndroid.getDatabase(this);
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            sql.append(", ").append(column.getKey()).append(' ').append(sqlType(column.getValue().getType()));
        }
        return sql.append(')').toString();
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class || Model.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        throw new IllegalArgumentException("No column type for " + t.getName());
    }

    ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            String key = column.getKey();
            Object value = get(column.getValue(), model);
            if (value instanceof Model) {
                value = ((Model) value).getId();
            }
            if (value == null) {
                values.putNull(key);
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value ? 1L : 0L);
            } else if (value instanceof Double || value instanceof Float) {
                values.put(key, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).longValue());
            } else if (value instanceof byte[]) {
                values.put(key, (byte[]) value);
            } else {
                values.put(key, value.toString());
            }
        }
        return values;
    }

    /** The rows matching the clause (all rows for a null clause), in the given order. */
    public <T extends Model> List<T> select(String where, Object[] args, String orderBy) {
        String sql = "SELECT * FROM " + name + (where != null ? " WHERE " + where : "")
                + (orderBy != null ? " ORDER BY " + orderBy : "");
        return query(sql, args, new HashMap<>());
    }

    /** Deletes the rows matching the clause (all rows for a null clause) and returns them. */
    public <T extends Model> List<T> delete(String where, Object[] args) {
        SQLiteDatabase db = database();
        db.beginTransaction();
        try {
            List<T> rows = select(where, args, null);
            try (SQLiteStatement statement = db.compileStatement(
                    "DELETE FROM " + name + (where != null ? " WHERE " + where : ""))) {
                bind(statement, args);
                statement.executeUpdateDelete();
            }
            db.setTransactionSuccessful();
            return rows;
        } finally {
            db.endTransaction();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> query(String sql, Object[] args, Map<String, Model> loaded) {
        List<T> models = new ArrayList<>();
        SQLiteDatabase.CursorFactory binder = (db, driver, editTable, query) -> {
            bind(query, args);
            return new SQLiteCursor(driver, editTable, query);
        };
        try (Cursor cursor = database().rawQueryWithFactory(binder, sql, null, name)) {
            while (cursor.moveToNext()) {
                models.add((T) read(cursor, loaded));
            }
        }
        return models;
    }

    /** Binds each value by its type: booleans as 1/0 and models as their Id. */
    private static void bind(SQLiteProgram program, Object[] args) {
        for (int i = 0; args != null && i < args.length; i++) {
            Object arg = args[i] instanceof Model ? ((Model) args[i]).getId() : args[i];
            if (arg == null) {
                program.bindNull(i + 1);
            } else if (arg instanceof Boolean) {
                program.bindLong(i + 1, (Boolean) arg ? 1 : 0);
            } else if (arg instanceof Double || arg instanceof Float) {
                program.bindDouble(i + 1, ((Number) arg).doubleValue());
            } else if (arg instanceof Number) {
                program.bindLong(i + 1, ((Number) arg).longValue());
            } else if (arg instanceof byte[]) {
                program.bindBlob(i + 1, (byte[]) arg);
            } else {
                program.bindString(i + 1, arg.toString());
            }
        }
    }

    private Model read(Cursor cursor, Map<String, Model> loaded) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        Model model = loaded.get(name + "#" + id);
        if (model != null) {
            return model;
        }
        try {
            java.lang.reflect.Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            model = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " needs a constructor without arguments", e);
        }
        model.setId(id);
        loaded.put(name + "#" + id, model);
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            Field field = column.getValue();
            int index = cursor.getColumnIndex(column.getKey());
            if (index < 0 || (cursor.isNull(index) && field.getType().isPrimitive())) {
                continue;
            }
            set(field, model, cursor.isNull(index) ? null : value(cursor, index, field.getType(), loaded));
        }
        return model;
    }

    @SuppressWarnings("unchecked")
    private static Object value(Cursor cursor, int index, Class<?> t, Map<String, Model> loaded) {
        if (t == String.class) {
            return cursor.getString(index);
        } else if (t == int.class || t == Integer.class) {
            return cursor.getInt(index);
        } else if (t == long.class || t == Long.class) {
            return cursor.getLong(index);
        } else if (t == short.class || t == Short.class) {
            return cursor.getShort(index);
        } else if (t == byte.class || t == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (t == boolean.class || t == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (t == double.class || t == Double.class) {
            return cursor.getDouble(index);
        } else if (t == float.class || t == Float.class) {
            return cursor.getFloat(index);
        } else if (t == byte[].class) {
            return cursor.getBlob(index);
        }
        ModelTable referred = of((Class<? extends Model>) t);
        List<Model> rows = referred.query("SELECT * FROM " + referred.name + " WHERE Id=?",
                new Object[]{cursor.getLong(index)}, loaded);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Object get(Field field, Model model) {
        try {
            return field.get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Model model, Object value) {
        try {
            field.set(model, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
