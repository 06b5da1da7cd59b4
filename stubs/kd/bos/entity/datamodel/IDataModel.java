/* Stand-in for the platform's form data model (kd.bos.entity.datamodel.IDataModel). */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    DynamicObject getDataEntity();
}
