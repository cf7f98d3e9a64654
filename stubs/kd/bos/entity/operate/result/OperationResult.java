// Stand-in for the host platform's operation result: success, message and the errors by record.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;

public class OperationResult implements IOperationResult {
    private boolean success = true;
    private String message;
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    /** Each error as "record: text". */
    public List<String> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return "success=" + success + ", message=" + message + ", errors=" + errors;
    }
}
