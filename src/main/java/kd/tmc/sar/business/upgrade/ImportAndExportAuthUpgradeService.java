/*
 * Upgrade step that runs after the upgrade SQL and extends permission grants for the debt type,
 * debt detail and debt match rule entities and for the fund-monitoring entities. It hands a fixed
 * table to PermissionServiceHelper.appendPermItemAuthUpgrade. The upgrade framework calls
 * afterExecuteSqlWithResult, which reports success, or the helper's collected messages, through an
 * UpgradeResult. Any exception thrown on the way becomes a KDBizException.
 */
package kd.tmc.sar.business.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @description: 导入、导出权限升级服务
 *
 */
public class ImportAndExportAuthUpgradeService extends PermUpgradeService implements IUpgradeService {

	private static Log logger = LogFactory.getLog(ImportAndExportAuthUpgradeService.class);

	/**
	 * Each non-empty row has five items: the entity number, an existing permission item id, the
	 * same entity number again, the permission item id to append, and an empty Long array. Every
	 * row is followed by an empty Object array, and the helper receives the list in this order.
	 * For most entities there are three rows: two source ids map to one target id and the third
	 * source id maps to a different one. sar_debt_matchrules has only that third row.
	 * Arrays.asList gives a fixed-size list, so rows cannot be added at runtime.
	 */
	private static List<Object[]> param = Arrays.asList(
			new Object[] { "sar_debttype", "47156aff000000ac", "sar_debttype",
					"4730fc9f000003ae", new Long[] {} },
			new Object[] {},
			new Object[] { "sar_debttype", "4715a0df000000ac", "sar_debttype",
					"4730fc9f000003ae", new Long[] {} },
			new Object[] {},
			new Object[] { "sar_debttype", "47150e89000000ac", "sar_debttype",
					"4730fc9f000004ae", new Long[] {} },
			new Object[] {},
			new Object[] { "sar_debtdetail", "47156aff000000ac", "sar_debtdetail",
					"4730fc9f000003ae", new Long[] {} },
			new Object[] {},
			new Object[] { "sar_debtdetail", "4715a0df000000ac", "sar_debtdetail",
					"4730fc9f000003ae", new Long[] {} },
			new Object[] {},
			new Object[] { "sar_debtdetail", "47150e89000000ac", "sar_debtdetail",
					"4730fc9f000004ae", new Long[] {} },
			new Object[] {},
			new Object[] { "sar_debt_matchrules", "47150e89000000ac", "sar_debt_matchrules",
					"4730fc9f000004ae", new Long[] {} },
			new Object[] {},
			new Object[] { "mon_reportfundorg", "47156aff000000ac", "mon_reportfundorg",
					"4730fc9f000003ae", new Long[] {} },
			new Object[] {},
			new Object[] { "mon_reportfundorg", "4715a0df000000ac", "mon_reportfundorg",
					"4730fc9f000003ae", new Long[] {} },
			new Object[] {},
			new Object[] { "mon_reportfundorg", "47150e89000000ac", "mon_reportfundorg",
					"4730fc9f000004ae", new Long[] {} },
			new Object[] {},
			new Object[] { "mon_matchrules", "47156aff000000ac", "mon_matchrules",
					"4730fc9f000003ae", new Long[] {} },
			new Object[] {},
			new Object[] { "mon_matchrules", "4715a0df000000ac", "mon_matchrules",
					"4730fc9f000003ae", new Long[] {} },
			new Object[] {},
			new Object[] { "mon_matchrules", "47150e89000000ac", "mon_matchrules",
					"4730fc9f000004ae", new Long[] {} },
			new Object[] {},
			new Object[] { "mon_largefunddetail", "47156aff000000ac", "mon_largefunddetail",
					"4730fc9f000003ae", new Long[] {} },
			new Object[] {},
			new Object[] { "mon_largefunddetail", "4715a0df000000ac", "mon_largefunddetail",
					"4730fc9f000003ae", new Long[] {} },
			new Object[] {},
			new Object[] { "mon_largefunddetail", "47150e89000000ac", "mon_largefunddetail",
					"4730fc9f000004ae", new Long[] {} },
			new Object[] {},
			new Object[] { "mon_funduse", "47156aff000000ac", "mon_funduse",
					"4730fc9f000003ae", new Long[] {} },
			new Object[] {},
			new Object[] { "mon_funduse", "4715a0df000000ac", "mon_funduse",
					"4730fc9f000003ae", new Long[] {} },
			new Object[] {},
			new Object[] { "mon_funduse", "47150e89000000ac", "mon_funduse",
					"4730fc9f000004ae", new Long[] {} },
			new Object[] {},
			new Object[] { "mon_fundsumbill", "47156aff000000ac", "mon_fundsumbill",
					"4730fc9f000003ae", new Long[] {} },
			new Object[] {},
			new Object[] { "mon_fundsumbill", "4715a0df000000ac", "mon_fundsumbill",
					"4730fc9f000003ae", new Long[] {} },
			new Object[] {},
			new Object[] { "mon_fundsumbill", "47150e89000000ac", "mon_fundsumbill",
					"4730fc9f000004ae", new Long[] {} },
			new Object[] {});


	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// The level is set to warning before any work is done, so it stays warning on both success
		// and failure.
		result.setEl("warning");// $NON-NLS-1$
		try {
			result.setLog("Process Start");

			// Collects the helper's progress messages, which are copied into the result only when
			// the helper reports failure.
			StringBuilder processInfo = new StringBuilder();
			PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(param, processInfo);
			if (upgradeResult.isOk()) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(processInfo.toString());
			}

			result.setLog("Process End");

			return result;
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
			String errorInfo = "Process Exception"; // $NON-NLS-1$
			logger.warn(errorInfo, e);
			throw new KDBizException(errorInfo + printMyStatckTrace(e));
		}
	}

}
