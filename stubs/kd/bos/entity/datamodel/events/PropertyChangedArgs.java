/* Stand-in for the platform's field change event (kd.bos.entity.datamodel.events.PropertyChangedArgs):
 * the changed property. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {

    private final IDataEntityProperty property;

    public PropertyChangedArgs(String propertyName) {
        this.property = () -> propertyName;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }
}
