// Stand-in for the host platform's start: runs one operation, or every upgrade service, on a
// data file and writes the store after the run.
package kd.bos.launcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Main {
    private static final String USAGE = "usage: <data in> <data out> <entity> <operation> <id,id,...> [name=value ...]\n"
            + "   or: <data in> <data out> upgrade";

    public static void main(String[] args) throws IOException {
        boolean upgrade = args.length == 3 && "upgrade".equals(args[2]);
        if (!upgrade && args.length < 5) {
            System.err.println(USAGE);
            System.exit(2);
        }
        DataStore.load(new File(args[0]));
        boolean success = true;
        if (upgrade) {
            for (Object service : OperationServiceHelper.plugins("upgrade")) {
                UpgradeResult result = ((IUpgradeService) service).afterExecuteSqlWithResult(null, null, null, null);
                System.out.println(service.getClass().getSimpleName() + ": success=" + result.isSuccess()
                        + ", log=" + result.getLog() + ", errorInfo=" + result.getErrorInfo());
                success &= result.isSuccess();
            }
        } else {
            List<Object> ids = new ArrayList<>();
            for (String id : args[4].split(",")) {
                ids.add(Long.valueOf(id.trim()));
            }
            OperateOption option = OperateOption.create();
            for (int i = 5; i < args.length; i++) {
                String[] variable = args[i].split("=", 2);
                option.setVariableValue(variable[0], variable.length > 1 ? variable[1] : "");
            }
            OperationResult result = OperationServiceHelper.executeOperate(args[3], args[2], ids.toArray(), option);
            System.out.println("success: " + result.isSuccess());
            System.out.println("message: " + result.getMessage());
            for (String error : result.getErrors()) {
                System.out.println("error: " + error);
            }
            success = result.isSuccess();
        }
        DataStore.save(new File(args[1]));
        System.exit(success ? 0 : 1);
    }
}
