// Stand-in for the treasury base module's balance model service, reached through the platform's
// DispatchServiceHelper as ("tmc", "fbp", "balanceModelService"); balances come from the store.
package kd.tmc.fbp.service;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;
import kd.tmc.fbp.common.bean.ModelRequestBean;
import kd.tmc.fbp.common.enums.BalanceTypeEnum;

public class BalanceModelService {

    /**
     * Fills each request's amount: the book type sums debit minus credit of the account's bank
     * journal in that currency; other types take the newest bank balance; no rows leave no amount.
     */
    public ModelRequestBean getRunningBalanceBatch(String requestJson) {
        ModelRequestBean request = SerializationUtils.fromJsonString(requestJson, ModelRequestBean.class);
        for (BizBalanceModelBean bean : request.getBizBeans()) {
            QFilter filter = new QFilter("accountbank", "=", bean.getAccountId()).and("currency", "=", bean.getCurrencyId());
            boolean book = BalanceTypeEnum.BOOK.getValue().equals(bean.getBalanceType());
            BigDecimal amount = null;
            Date newest = null;
            for (DynamicObject row : DataStore.find(book ? "cas_bankjournal" : "bei_bankbalance", filter.toArray())) {
                if (book) {
                    amount = (amount == null ? BigDecimal.ZERO : amount)
                            .add(row.getBigDecimal("debitamount")).subtract(row.getBigDecimal("creditamount"));
                } else if (newest == null || ((Date) row.get("bizdate")).after(newest)) {
                    newest = (Date) row.get("bizdate");
                    amount = row.getBigDecimal("amount");
                }
            }
            bean.setAmount(amount);
        }
        return request;
    }
}
