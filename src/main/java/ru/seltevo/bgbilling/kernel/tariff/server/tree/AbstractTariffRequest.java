package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;

/**
 * Запрос тарификации договора, который проходит по дереву тарифа
 * ({@link TariffTreeNodeHolder#execute}): лицо договора, по которому выбирают ветку фильтры
 * дерева, и стоимости услуг, которые насчитывают узлы дерева. Модули дополняют запрос своими
 * данными в наследниках.
 *
 * @param <S> стоимость услуги
 */
public class AbstractTariffRequest<S extends ServiceCost>
{
    /** Лицо договора: 0 - физическое, 1 - юридическое (contract.fc). */
    private final int faceType;
    /**
     * One list shared by every node the request passes through. Nodes append to it, and there is
     * no per-node copy.
     */
    private final List<S> costs = new ArrayList<>();

    public AbstractTariffRequest( Contract contract )
    {
        // Read once here, so later changes to the contract object do not reach the request.
        this.faceType = contract.getPersonType();
    }

    public int getFaceType()
    {
        return faceType;
    }

    /**
     * Стоимости, насчитанные узлами; список изменяемый, узлы дополняют его.
     */
    public List<S> getCosts()
    {
        return costs;
    }
}
