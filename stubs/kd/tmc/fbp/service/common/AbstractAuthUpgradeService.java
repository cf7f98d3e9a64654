// Stand-in for the treasury base module's permission upgrade base: hands the subclass's rows to
// the platform's permission service.
package kd.tmc.fbp.service.common;

import java.util.List;

import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public abstract class AbstractAuthUpgradeService implements IUpgradeService {

    protected abstract List<Object[]> getAppIdEntNumMapObjList();

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        StringBuilder info = new StringBuilder();
        PermResult permResult = PermissionServiceHelper.appendPermItemAuthUpgrade(getAppIdEntNumMapObjList(), info);
        result.setSuccess(permResult.isOk());
        result.setLog(info.toString());
        if (!permResult.isOk()) {
            result.setErrorInfo(info.toString());
        }
        return result;
    }
}
