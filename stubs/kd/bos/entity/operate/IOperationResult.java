// Stand-in for the host platform's operation result seen by an operation plug-in.
package kd.bos.entity.operate;

public interface IOperationResult {

    void setMessage(String message);
}
