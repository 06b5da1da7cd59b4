/* Stand-in for the platform's entity collection (kd.bos.dataentity.entity.DynamicObjectCollection): the
 * rows of an entry, or plain query results. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}
