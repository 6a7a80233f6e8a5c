// Stand-in for ActiveAndroid (com.activeandroid): a row of the table its subclass is annotated with.
package com.activeandroid;

import android.content.ContentValues;

public abstract class Model {

    /** Row id; null until the object is saved or when it was not loaded from the table. */
    private Long id;

    public Model() {
    }

    public final Long getId() {
        return id;
    }

    /** Inserts a new row, or updates this object's row once it has one. */
    public final void save() {
        // save returns nothing here, while ActiveAndroid's Model.save returns the row id.
        ContentValues values = Database.toValues(this);
        String table = Database.table(getClass());
        synchronized (Database.class) {
            if (id == null) {
                id = Database.open(getClass()).insertOrThrow(table, null, values);
            } else {
                Database.open(getClass()).update(table, values, "Id = ?", new String[]{String.valueOf(id)});
            }
        }
    }

    /** Removes this object's row; the object forgets its id. */
    public final void delete() {
        if (id == null) {
            return;
        }
        synchronized (Database.class) {
            Database.open(getClass()).delete(Database.table(getClass()), "Id = ?", new String[]{String.valueOf(id)});
        }
        id = null;
    }

    final void setId(long id) {
        this.id = id;
    }
}
