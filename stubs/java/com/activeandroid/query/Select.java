// Stand-in for ActiveAndroid (com.activeandroid): start of a SELECT query.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type);
    }
}
