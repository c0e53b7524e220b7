// Stand-in for the platform's date-time field.
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp() {
        super(Date.class, "timestamp");
    }

    public Date parse(DynamicObject dataEntity, String value) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        format.setLenient(false);
        return format.parse(value);
    }
}
