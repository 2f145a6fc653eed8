package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import org.json.JSONObject;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

public class ContractFaceFilterTariffTreeNode
    extends TariffTreeNode<AbstractTariffRequest<ServiceCost>, TariffContext, TreeContext, ThreadContext>
{
    private String faceType = "fiz";

    public ContractFaceFilterTariffTreeNode(final int id, final ParameterMap parameterMap)
    {
        super(id, parameterMap);

        // Settings are read from the raw data string under the empty key, which must be JSON. A
        // missing faceType keeps the field default.
        this.faceType = new JSONObject(parameterMap.get("", "{}")).optString("faceType", this.faceType);
    }

    @Override
    protected int executeImpl(
            Long treeNodeId, Long parentTreeNodeId,
            AbstractTariffRequest<ServiceCost> req, TariffContext context, TreeContext treeContext, ThreadContext workerContext
            )
    {
        // Face type 0 matches "fiz" and 1 matches "ur". The return is 1 on a match and 0
        // otherwise.
        if (
                ("fiz".equals(faceType) && req.getFaceType() == 0)
                || 
                ("ur".equals(faceType) && req.getFaceType() == 1)
        )
            return 1;
        return 0;
    }
}
