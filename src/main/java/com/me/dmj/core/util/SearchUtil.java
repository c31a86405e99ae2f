package com.me.dmj.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.me.dmj.core.annotations.SearchParam;

import java.lang.reflect.Field;

/**
 * Builds the criteria of a search model from its {@link SearchParam} fields.
 */
public class SearchUtil {

    /**
     * The AND of one criterion per SearchParam field (of the model's class and its superclasses) that
     * holds a value; null when none does.
     */
    public static Criteria setSearchCriteria(Object searchModel) throws IllegalAccessException {
        Criteria criteria = null;
        for (Class<?> type = searchModel.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                SearchParam searchParam = field.getAnnotation(SearchParam.class);
                if (searchParam == null) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(searchModel);
                if (value == null) {
                    continue;
                }
                Criteria fieldCriteria = new Criteria(Column.getColumn(searchParam.tableName(), searchParam.columnName()), value, searchParam.comparator());
                criteria = criteria == null ? fieldCriteria : criteria.and(fieldCriteria);
            }
        }
        return criteria;
    }
}
