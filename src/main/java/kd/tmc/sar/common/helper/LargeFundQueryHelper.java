/*
 * Reads the large-fund settings that the fund summary needs: the parameter record, the threshold
 * that applies to a report-fund-org setting, exchange rates, currency precisions and the group's
 * own bank account names.
 */
package kd.tmc.sar.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class LargeFundQueryHelper {

    /** The single large-fund parameter record (offinternal, otherunitsetentity.unittext). */
    public static DynamicObject getLargeParamSet() {
        return TmcDataServiceHelper.loadSingleFromCache("mon_largeparamset", "offinternal,otherunitsetentity.unittext", new QFilter[0]);
    }

    /**
     * The enabled threshold that lists the setting's org, else the enabled one that applies to all
     * orgs; its currency is read as an id.
     */
    public static DynamicObject getFundThresholdInfo(DynamicObject reportOrgSet) {
        Object orgId = reportOrgSet.getDynamicObject("org").getPkValue();
        QFilter enabled = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
        DynamicObjectCollection thresholds = QueryServiceHelper.query("mon_largethreshold", "id,currency",
                new QFilter[]{enabled, new QFilter("orgentity.o_org", "=", orgId)});
        if (thresholds.isEmpty()) {
            thresholds = QueryServiceHelper.query("mon_largethreshold", "id,currency",
                    new QFilter[]{enabled, new QFilter("applyall", "=", Boolean.TRUE)});
        }
        if (thresholds.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织“%1$s”没有已启用的大额资金阈值设置。", "LargeFundQueryHelper_1", "tmc-sar-common"),
                    reportOrgSet.getString("org.name")));
        }
        return thresholds.get(0);
    }

    /**
     * The rate from one currency to another: 1 for the same currency, else the newest bd_exrate
     * rate in force today.
     */
    public static BigDecimal getRate(Long fromCurrency, Long toCurrency, Long orgId) {
        if (fromCurrency.equals(toCurrency)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("cur", "=", fromCurrency).and("tocur", "=", toCurrency)
                .and("effectdate", "<=", DateUtils.getDataFormat(new Date(), false));
        DynamicObject newest = null;
        for (DynamicObject rate : QueryServiceHelper.query("bd_exrate", "effectdate,excval", filter.toArray())) {
            if (newest == null || ((Date) rate.get("effectdate")).after((Date) newest.get("effectdate"))) {
                newest = rate;
            }
        }
        if (newest == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到币别%1$s到币别%2$s的汇率。", "LargeFundQueryHelper_0", "tmc-sar-common"),
                    fromCurrency, toCurrency));
        }
        return newest.getBigDecimal("excval");
    }

    /** The amount precision of a bd_currency record. */
    public static int getAmtPrecision(Long currencyId) {
        return TmcDataServiceHelper.loadSingle(currencyId, "bd_currency").getInt("amtprecision");
    }

    /** The account names of all bd_accountbanks records: transfers between them are internal. */
    public static Set<String> getBankRoll() {
        Set<String> names = new HashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountbanks", "acctname", new QFilter[0])) {
            names.add(account.getString("acctname"));
        }
        return names;
    }
}
