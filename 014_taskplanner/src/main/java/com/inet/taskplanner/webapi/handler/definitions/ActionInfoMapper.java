package com.inet.taskplanner.webapi.handler.definitions;

import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.LinkField;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Builds the example properties of a component from the fields of its information.
 */
class ActionInfoMapper {

    /**
     * Each field that holds a value gets its key with the field's default value, or an empty value if it has none.
     * Labels and links hold no value.
     *
     * @param info the information of the component
     * @return the example properties, in field order
     */
    @Nonnull
    static Map<String, String> createExampleProperties( @Nonnull AbstractInfo info ) {
        Map<String, String> properties = new LinkedHashMap<>();
        List<Field> fields = info.getFields();
        if( fields != null ) {
            for( Field field : fields ) {
                if( field.getKey() != null && !( field instanceof LabelField ) && !( field instanceof LinkField ) ) {
                    properties.put( field.getKey(), field.getValue() == null ? "" : field.getValue() );
                }
            }
        }
        return properties;
    }
}
