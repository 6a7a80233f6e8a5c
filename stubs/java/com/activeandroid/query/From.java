// Stand-in for ActiveAndroid (com.activeandroid): SELECT of one model table with a WHERE clause.
package com.activeandroid.query;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Database;
import com.activeandroid.Model;

import java.util.List;

public final class From<T extends Model> {

    private final Class<T> type;
    private String where;
    private String[] args = new String[0];

    From(Class<T> type) {
        this.type = type;
    }

    /** clause uses ? for each of args, which are bound as parameters (booleans as 1/0). */
    public From<T> where(String clause, Object... args) {
        this.where = clause;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            this.args[i] = arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg);
        }
        return this;
    }

    public List<T> execute() {
        return query(null);
    }

    /** The first matching row, or null. */
    public T executeSingle() {
        List<T> rows = query("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<T> query(String limit) {
        synchronized (Database.class) {
            SQLiteDatabase db = Database.open(type);
            // This stub always orders rows by Id and has no orderBy, limit or join, while
            // ActiveAndroid's From adds an order only when orderBy is called.
            return Database.load(type, db.query("\"" + Database.table(type) + "\"", null, where, args,
                    null, null, "Id", limit));
        }
    }
}
