// Stand-in for the host platform's data entity base: the primary key of a record.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
