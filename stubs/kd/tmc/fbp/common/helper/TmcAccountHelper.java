// Stand-in for the treasury base module's account helper.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public class TmcAccountHelper {

    /** Filter of the bd_accountbanks records of a company. */
    public static QFilter getAccountBankFilterByOrg(Long orgId) {
        return new QFilter("company", "=", orgId);
    }
}
