/* Stand-in for the platform's data entity base class (kd.bos.dataentity.entity.DataEntityBase). */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
