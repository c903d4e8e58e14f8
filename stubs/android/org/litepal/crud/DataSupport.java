// Stand-in for LitePal's org.litepal.crud.DataSupport: a small ORM on SQLite with a table per model class (its simple
// name), a column per field (String TEXT, float/double REAL, other primitives INTEGER) and the row id in column "id",
// mirrored in a field named id in any case (CommonContact's ID). Values go in as SQL parameters.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class DataSupport {
    private long baseObjId;

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, new String[0], null);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return db(modelClass).delete(modelClass.getSimpleName(), selection(conditions), args(conditions));
    }

    public static <T extends DataSupport> void saveAll(Collection<T> models) {
        for (T model : models) model.save();
    }

    /** Inserts a new row, or rewrites every column of the row this object was saved to or loaded from. */
    public boolean save() {
        String table = getClass().getSimpleName();
        ContentValues values = values(true);
        SQLiteDatabase db = db(getClass());
        if (baseObjId > 0 && db.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0) return true;
        long id = db.insert(table, null, values);
        if (id > 0) setId(this, id);
        return id > 0;
    }

    /** Writes the fields that hold other than their default value (null, 0, false) to row id. */
    public int update(long id) {
        ContentValues values = values(false);
        if (values.size() == 0) return 0;
        return db(getClass()).update(getClass().getSimpleName(), values, "id = ?", new String[]{String.valueOf(id)});
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, String limit) {
        List<T> list = new ArrayList<>();
        Cursor cursor = db(modelClass).query(modelClass.getSimpleName(), null, selection(conditions), args(conditions),
                null, null, null, limit);
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            List<Field> fields = fields(modelClass);
            while (cursor.moveToNext()) {
                T model = constructor.newInstance();
                for (Field f : fields) {
                    int i = cursor.getColumnIndex(f.getName());
                    if (i < 0 || cursor.isNull(i)) continue;
                    Class<?> t = f.getType();
                    f.set(model, t == String.class ? cursor.getString(i) : t == int.class ? cursor.getInt(i)
                            : t == long.class ? cursor.getLong(i) : t == boolean.class ? cursor.getInt(i) != 0
                            : t == float.class ? cursor.getFloat(i) : (Object) cursor.getDouble(i));
                }
                setId((DataSupport) model, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    private ContentValues values(boolean all) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(getClass())) {
                Object v = f.get(this);
                String name = f.getName();
                if (v == null || !all && (v.equals(false) || v instanceof Number && ((Number) v).doubleValue() == 0)) {
                    if (all) values.putNull(name);
                } else if (v instanceof String) values.put(name, (String) v);
                else if (v instanceof Boolean) values.put(name, (Boolean) v ? 1 : 0);
                else if (v instanceof Float || v instanceof Double) values.put(name, ((Number) v).doubleValue());
                else values.put(name, ((Number) v).longValue());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    private static void setId(DataSupport model, long id) {
        model.baseObjId = id;
        for (Class<?> c = model.getClass(); c != DataSupport.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.getName().equalsIgnoreCase("id")) continue;
                f.setAccessible(true);
                try {
                    if (f.getType() == long.class) f.setLong(model, id);
                    else if (f.getType() == int.class) f.setInt(model, (int) id);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** The model's stored fields: not static or transient, of a column type, not the id. */
    private static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Class<?> t = f.getType();
                // Only String and the five primitives listed become columns; LitePal also stores
                // boxed numbers and Date fields and maps fields of model types to associations,
                // all of which this stub skips without error.
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.getName().equalsIgnoreCase("id")
                        || !(t == String.class || t == int.class || t == long.class || t == boolean.class
                        || t == float.class || t == double.class)) continue;
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    private static SQLiteDatabase db(Class<?> modelClass) {
        // The table is built from the class's fields on first use, with no litepal.xml mapping
        // list or version; because of IF NOT EXISTS, a field added later gets no column in an
        // existing database file, where LitePal would upgrade the table on a version change.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(modelClass.getSimpleName())
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields(modelClass)) {
            Class<?> t = f.getType();
            sql.append(", ").append(f.getName())
                    .append(t == String.class ? " TEXT" : t == float.class || t == double.class ? " REAL" : " INTEGER");
        }
        return LitePal.getDatabase(modelClass.getSimpleName(), sql.append(")").toString());
    }

    private static String selection(String[] conditions) {
        return conditions.length > 0 ? conditions[0] : null;
    }

    private static String[] args(String[] conditions) {
        return conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }
}
