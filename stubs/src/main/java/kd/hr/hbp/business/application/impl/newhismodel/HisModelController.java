// Stand-in for the platform's history-model controller (no entity here is a history model).
package kd.hr.hbp.business.application.impl.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.HisInitReturnBo;

public class HisModelController {
    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    public HisInitReturnBo buildImportFilter(String entityCode, String fieldName, String entityType) {
        return new HisInitReturnBo(null);
    }
}
