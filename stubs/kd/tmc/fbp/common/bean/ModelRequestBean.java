// Stand-in for the treasury base module's batch of balance requests.
package kd.tmc.fbp.common.bean;

import java.util.List;

public class ModelRequestBean {
    private List<BizBalanceModelBean> bizBeans;

    public List<BizBalanceModelBean> getBizBeans() {
        return bizBeans;
    }

    public void setBizBeans(List<BizBalanceModelBean> bizBeans) {
        this.bizBeans = bizBeans;
    }
}
